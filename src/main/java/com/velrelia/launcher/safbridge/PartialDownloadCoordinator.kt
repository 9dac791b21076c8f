package com.velrelia.launcher.safbridge

/**
 * Tracks the running downloads by transfer id. While [stopping], no download may begin; [resume]
 * lets them begin again.
 */
class PartialDownloadCoordinator {
    private val lock = Any()
    private val active = HashMap<String, ActiveDownload>()

    @Volatile var stopping = false
        private set

    @Throws(TransferCancelledException::class)
    fun begin(id: String): ActiveDownload = synchronized(lock) {
        if (stopping) throw TransferCancelledException()
        check(!active.containsKey(id)) { "Transfer $id is already running" }
        ActiveDownload().also { active[id] = it }
    }

    /** Forgets [download] if it is still the one tracked under [id], and signals its end. */
    fun end(id: String, download: ActiveDownload) {
        synchronized(lock) {
            if (active[id] === download) active.remove(id)
        }
        download.finished.countDown()
    }

    fun get(id: String): ActiveDownload? = synchronized(lock) { active[id] }

    /** Whether a running download holds [uri] as its incomplete file. */
    fun owns(uri: String): Boolean = synchronized(lock) { active.values.any { it.partialUri == uri } }

    /**
     * Refuses new downloads and cancels the running ones. Returns those that hold an incomplete
     * file, so the caller can wait on their [ActiveDownload.finished].
     */
    fun stopAll(): List<ActiveDownload> = synchronized(lock) {
        stopping = true
        active.values.forEach { it.cancel() }
        active.values.filter { it.partialUri != null }
    }

    fun resume() {
        stopping = false
    }
}
