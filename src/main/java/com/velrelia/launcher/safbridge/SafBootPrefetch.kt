package com.velrelia.launcher.safbridge

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.getcapacitor.JSObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide boot data. The boot folders and landing live in preferences. The boot prefetch
 * probes the saved boot folders (from start, and again when the folders or the folder grants
 * change), and its deferred stage pre-reads the saved cache partitions (startDeferred), all on one
 * background thread. Peeks and takePartition
 * only hand over finished results, so they never block the WebView's request thread or a cache
 * read.
 *
 * Lock order: this object's lock is taken inside PayloadCache's cache lock (invalidatePartitions,
 * the partition reads) and never the other way round.
 */
internal object SafBootPrefetch {
    private const val PREFS_NAME = "saf_boot"
    private const val FOLDERS_KEY = "boot_folders"
    private const val LANDING_KEY = "boot_landing"

    private val started = AtomicBoolean(false)
    private val lock = Any()
    // Each invalidation moves the epoch, so a run that began earlier publishes nothing.
    private var probeEpoch = 0L
    private var partitionEpoch = 0L
    private val readyProbes = LinkedHashMap<Documents.ProbeKey, JSObject>()
    private val readyPartitions =
        HashMap<PayloadCache.PartitionPrefetchKey, CompletableFuture<Result<JSObject>>>()
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "saf-boot-prefetch").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isStarted(): Boolean = started.get()

    /** Probes the saved boot folders; only the first call in a process starts anything. */
    fun start(context: Context) {
        if (!started.compareAndSet(false, true)) return
        scheduleProbes(context.applicationContext)
    }

    /** The deferred library stage: pre-reads the saved cache partitions not already held. */
    fun startDeferred(context: Context) {
        val app = context.applicationContext
        val launchedEpoch = synchronized(lock) { partitionEpoch }
        worker.execute {
            for (key in PayloadCache.readSavedPartitionKeys(app)) {
                if (synchronized(lock) { partitionEpoch != launchedEpoch || key in readyPartitions }) continue
                val result = PayloadCache.withCacheLock {
                    if (synchronized(lock) { partitionEpoch != launchedEpoch }) {
                        null
                    } else {
                        // A read failure is kept as the result, so the later read rejects with it.
                        runCatching {
                            PayloadCache.executeReadCachePartition(app, key.namespace, key.version, key.partition)
                        }
                    }
                } ?: return@execute
                synchronized(lock) {
                    if (partitionEpoch != launchedEpoch) return@execute
                    readyPartitions[key] = CompletableFuture.completedFuture(result)
                }
            }
        }
    }

    /** The saved folders are probed again, for instance after a new folder grant. */
    fun refreshProbes(context: Context) {
        synchronized(lock) {
            probeEpoch++
            readyProbes.clear()
        }
        if (started.get()) scheduleProbes(context.applicationContext)
    }

    private fun scheduleProbes(app: Context) {
        val launchedEpoch = synchronized(lock) { probeEpoch }
        worker.execute {
            for (key in bootProbeKeys(app)) {
                val probe = try {
                    Documents.probeDirectory(app, key)
                } catch (e: Exception) {
                    Log.w("SafBridge", "Boot probe failed for ${key.uri}", e)
                    continue
                }
                synchronized(lock) {
                    if (probeEpoch != launchedEpoch) return@execute
                    readyProbes[key] = probe
                }
            }
        }
    }

    /** The assets folder first, then the ROM folders, each once. */
    private fun bootProbeKeys(app: Context): List<Documents.ProbeKey> {
        val folders = readBootFoldersJson(app)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyList()
        val uris = LinkedHashSet<String>()
        folders.optString("assetsFolderUri", "").takeIf { it.isNotEmpty() }?.let(uris::add)
        val roms = folders.optJSONArray("romFolderPaths") ?: JSONArray()
        for (index in 0 until roms.length()) {
            // An entry is a folder URI, or an object with one under "uri" (as pickDirectory gives).
            val entry = roms.opt(index)
            val uri = (entry as? JSONObject)?.optString("uri", "") ?: entry as? String
            if (!uri.isNullOrEmpty() && uri.startsWith("content://")) uris.add(uri)
        }
        return uris.map { Documents.ProbeKey(it, null) }
    }

    fun setBootFoldersAsync(context: Context, foldersJson: String) {
        // apply() updates the in-memory preferences at once and writes the file in the background.
        preferences(context).edit().putString(FOLDERS_KEY, foldersJson).apply()
        // The ready probes belong to the folders saved before, so the new ones are probed.
        refreshProbes(context)
    }

    fun setBootLandingAsync(context: Context, landing: String?) {
        val editor = preferences(context).edit()
        if (landing == null) editor.remove(LANDING_KEY) else editor.putString(LANDING_KEY, landing)
        editor.apply()
    }

    fun readBootLanding(context: Context): String? = preferences(context).getString(LANDING_KEY, null)

    fun readBootFoldersJson(context: Context): String? = preferences(context).getString(FOLDERS_KEY, null)

    /** Finished probes in folder order, or null while none has finished. */
    fun peekReadyBootProbes(): JSONArray? = synchronized(lock) {
        if (readyProbes.isEmpty()) null else JSONArray().apply { readyProbes.values.forEach { put(JSObject(it.toString())) } }
    }

    fun peekReadyBootProbe(): JSObject? = synchronized(lock) {
        readyProbes.values.firstOrNull()?.let { JSObject(it.toString()) }
    }

    /** Called under PayloadCache's cache lock when cached partitions change. */
    fun invalidatePartitions() {
        synchronized(lock) {
            partitionEpoch++
            readyPartitions.clear()
        }
    }

    /** Hands over a finished partition read once. */
    fun takePartition(key: PayloadCache.PartitionPrefetchKey): CompletableFuture<Result<JSObject>>? =
        synchronized(lock) { readyPartitions.remove(key) }
}
