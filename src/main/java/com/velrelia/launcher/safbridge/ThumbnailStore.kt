package com.velrelia.launcher.safbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Process
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.Log
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the disk image cache: resolving and storing cached copies, enforcing the two-pool size budget,
 * and tracking which external volume backs the cache.
 */
internal class ThumbnailStore(
    private val context: Context,
    private val onStorageEvent: ((Intent) -> Unit),
) {
    /** The volume the cache currently lives on, so `thumbnailCacheDir` need not stat volumes per request. */
    data class HeldThumbnailRoot(val root: File, val generation: Int)

    private var volumeReceiver: BroadcastReceiver? = null
    private val receiverLock = Any()
    private var stopped = false

    private val volumeGeneration = AtomicInteger(0)

    /**
     * Volatile so the unlocked fast path sees a fully built HeldThumbnailRoot published by another
     * thread.
     */
    @Volatile
    private var heldThumbnailRoot: HeldThumbnailRoot? = null

    /** Serialises resolving the cache root so concurrent first calls do not run the volume query twice. */
    private val rootLock = Any()

    /** Set once a trim has been scheduled, so the initial trim runs at most once. */
    private val initialTrimScheduled = AtomicBoolean(false)

    /** Walks the cache on the low-priority maintenance executor. */
    private fun enqueueThumbnailTrim() {
        // The single-thread executor runs trims one after another, so two walks never overlap.
        thumbnailMaintenance.execute {
            try {
                trimThumbnailCache()
            } catch (e: Throwable) {
                // A failed trim is retried once enough further writes have happened.
                Log.e("SafBridge", "Could not trim the image cache", e)
            }
        }
    }

    /** True when the cache lives on internal storage, which gets the smaller budgets. */
    private fun isInternalThumbnailCache(cacheDir: File): Boolean {
        return cacheDir.absolutePath.startsWith(context.filesDir.absolutePath)
    }

    /**
     * A thumbnail cached for a 512px or smaller grid tile, as opposed to a larger panel copy. Files are
     * `<sha256 hex>-<dimension>[-trimmed].(jpg|webp)`, so the dimension is the digits after the first dash.
     */
    private fun isTileCopy(name: String): Boolean {
        // "<hex>-512.jpg" yields 512 and is a tile; "<hex>-1024-trimmed.webp" yields 1024 and is a
        // panel copy. A name with no dash, or too many digits for an Int, goes to the panel pool.
        val separator = name.indexOf('-')
        val rest = if (separator == -1) "" else name.substring(separator + 1)
        val digits = rest.takeWhile { it.isDigit() }
        return digits.toIntOrNull() != null && digits.toInt() <= THUMBNAIL_TILE_MAX_EDGE
    }

    /** Drops the cached root when the volume set changes, so the next lookup resolves it again. */
    fun forgetThumbnailCacheRoot() {
        // The held root is not cleared; bumping the generation makes its stamp stale, which
        // thumbnailCacheRoot treats as a miss.
        volumeGeneration.incrementAndGet()
    }

    /** Whether `root` is the final fallback, the app's internal files directory. */
    fun isLastThumbnailRoot(root: File): Boolean {
        // This is an exact path match, unlike the prefix check used to pick budgets.
        return root.absolutePath == context.filesDir.absolutePath
    }

    /**
     * Resolves the call with an already-cached copy, refreshing its timestamp once it is older than
     * [THUMBNAIL_RECENCY_STEP_MS].
     */
    fun resolveStoredThumbnail(call: PluginCall, stored: StoredCopy) {
        val now = System.currentTimeMillis()
        val ageMs = now - stored.modifiedMs
        // Only entries older than a day are re-stamped, so most hits do no disk write while trims,
        // which evict by modification time, still see used entries as recent.
        if (ageMs > THUMBNAIL_RECENCY_STEP_MS) {
            stored.file.setLastModified(now)
        }
        val outcome = JSObject()
        outcome.put("path", stored.file.absolutePath)
        outcome.put("created", false)
        call.resolve(outcome)
    }

    /** Schedules the first trim, once. */
    fun runInitialTrimOnce() {
        // compareAndSet lets only one of several concurrent callers enqueue.
        if (initialTrimScheduled.compareAndSet(false, true)) {
            enqueueThumbnailTrim()
        }
    }

    /** Re-walks the cache once every [THUMBNAIL_TRIM_EVERY_WRITES] writes. */
    fun scheduleThumbnailTrim() {
        val writes = thumbnailWritesSinceTrim.incrementAndGet()
        if (writes >= THUMBNAIL_TRIM_EVERY_WRITES) {
            // The count restarts at zero, so the 32nd write after a trim triggers the next one;
            // marking the initial trim as scheduled stops a later first call from queuing another.
            thumbnailWritesSinceTrim.set(0)
            initialTrimScheduled.set(true)
            enqueueThumbnailTrim()
        }
    }

    /** Reacts to external volumes appearing and going away. */
    fun start() {
        synchronized(receiverLock) {
            // Once stopped, start never registers again.
            if (stopped || volumeReceiver != null) {
                return
            }
            val receiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // The root is forgotten before forwarding, so the callback already sees the
                    // new volume set.
                    forgetThumbnailCacheRoot()
                    intent?.let { onStorageEvent(it) }
                }
            }
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            filter.addAction(Intent.ACTION_MEDIA_EJECT)
            filter.addAction(Intent.ACTION_MEDIA_REMOVED)
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            // Media intents carry a file: data URI, and a filter without a data scheme matches
            // only intents with no data, so without this none of these actions would be received.
            filter.addDataScheme("file")
            // The media actions are protected broadcasts that only the system sends, so the
            // receiver is exported without exposing it to other apps.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            volumeReceiver = receiver
        }
    }

    fun stop() {
        val receiver: BroadcastReceiver
        synchronized(receiverLock) {
            stopped = true
            receiver = volumeReceiver ?: return
            volumeReceiver = null
        }
        // Unregistering happens outside the lock; a stop without a prior start returns above with
        // nothing to unregister.
        context.unregisterReceiver(receiver)
    }

    /** Stores an already-encoded image as `cacheName`, writing a scratch file first and renaming it into place. */
    @Throws(Exception::class)
    fun storeThumbnail(root: File, cacheName: String, encoded: ByteArray): File {
        val cacheDir = File(root, THUMBNAIL_CACHE_DIR)
        val shard = thumbnailShard(cacheDir, cacheName)
        if (!shard.exists()) {
            shard.mkdirs()
        }
        val target = File(shard, cacheName)
        // The scratch name starts with cacheName and ends in ".part", so a trim running at the
        // same time skips it instead of counting or deleting it mid-write.
        val scratch = File.createTempFile("$cacheName.", ".part", shard)
        try {
            FileOutputStream(scratch).use { out -> out.write(encoded) }
            try {
                // The rename replaces any existing target in one step, so a reader sees either the
                // old file or the complete new one, never a partly written file.
                Os.rename(scratch.absolutePath, target.absolutePath)
            } catch (e: ErrnoException) {
                throw Exception("Could not store the image: ${e.message}", e)
            }
        } finally {
            // After a successful rename the scratch path no longer exists and this delete does
            // nothing; after a failed write or rename it removes the leftover.
            scratch.delete()
        }
        return target
    }

    /** Returns a previously stored, non-empty copy under whichever of the known extensions it was saved. */
    @Throws(ErrnoException::class)
    fun storedThumbnail(cacheDir: File, baseName: String): StoredCopy? {
        val shard = thumbnailShard(cacheDir, baseName)
        for (ext in THUMBNAIL_EXTENSIONS) {
            val name = "$baseName$ext"
            val candidate = File(shard, name)
            val info = statIfPresent(candidate) ?: continue
            // A directory or an empty file under the same name is not a usable copy, so the next
            // extension is tried.
            if (!OsConstants.S_ISREG(info.st_mode) || info.st_size <= 0L) {
                continue
            }
            // st_mtime is in whole seconds, so 1000 becomes 1000000 ms and any sub-second part is
            // lost.
            return StoredCopy(candidate, info.st_mtime * 1000L)
        }
        return null
    }

    /** Keys a cached thumbnail by source, version, and thumbnailDimension, marking trimmed copies. */
    @Throws(NoSuchAlgorithmException::class)
    fun thumbnailBaseName(sourceUrl: String, thumbnailDimension: Int, version: String, trim: Boolean): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((sourceUrl + "|" + version).toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        for (byte in digest) {
            // A negative Byte is formatted as its unsigned value, so -1 gives "ff" and every byte
            // adds exactly two characters, 64 in all.
            hex.append(String.format("%02x", byte))
        }
        return StringBuilder().append(hex)
            .append("-").append(thumbnailDimension)
            .append(if (trim) "-trimmed" else "")
            .toString()
    }

    /** The first two characters of the name form a shard directory, so one directory never holds the whole cache. */
    private fun thumbnailShard(thumbnailCacheDir: File, name: String): File =
        File(thumbnailCacheDir, name.substring(0, 2))

    /**
     * The directory cached copies are written to.
     *
     * Resolved per call rather than stored, so a volume that appears or disappears between two calls
     * is followed, and the decision is cached against the volume set so it is not repeated on every
     * thumbnail.
     */
    fun thumbnailCacheDir(): File = File(thumbnailCacheRoot(), THUMBNAIL_CACHE_DIR)

    /**
     * Returns the root for the current volume set, resolving it only when the set has changed.
     *
     * Readers of a current held root do not lock; otherwise the generation is read again under the lock
     * before a new root is resolved and held.
     */
    fun thumbnailCacheRoot(): File {
        val generation = volumeGeneration.get()
        val held = heldThumbnailRoot
        if (held != null && held.generation == generation) {
            return held.root
        }
        synchronized(rootLock) {
            // The generation is read before resolving, so a volume event that lands during
            // resolution leaves the new held root already stale, and the next call resolves again.
            val current = volumeGeneration.get()
            val reheld = heldThumbnailRoot
            if (reheld != null && reheld.generation == current) {
                return reheld.root
            }
            val root = resolveThumbnailCacheRoot()
            heldThumbnailRoot = HeldThumbnailRoot(root, current)
            return root
        }
    }

    /**
     * Chooses where the image cache lives: the last listed external volume that is mounted, not
     * removable and not refused, else internal storage.
     */
    private fun resolveThumbnailCacheRoot(): File {
        // Entries can be null for a volume that is not currently available.
        val externalFilesDirs = context.getExternalFilesDirs(null)

        // Walk in reverse so the last listed volume that qualifies is chosen.
        val volumes = externalFilesDirs.reversed()
        for (volume in volumes) {
            if (volume == null) {
                continue
            }
            if (Environment.getExternalStorageState(volume) != Environment.MEDIA_MOUNTED) {
                continue
            }
            // Removable volumes are never chosen, even when mounted.
            if (!Environment.isExternalStorageRemovable(volume) && !refusedThumbnailRoots.contains(volume.absolutePath)) {
                return volume
            }
        }
        return context.filesDir
    }

    /** Stats a file, returning null when it does not exist. */
    @Throws(ErrnoException::class)
    private fun statIfPresent(file: File): StructStat? {
        try {
            return Os.stat(file.absolutePath)
        } catch (e: ErrnoException) {
            // Only a missing file counts as absent; any other error propagates and aborts the
            // lookup or trim.
            if (e.errno == OsConstants.ENOENT) {
                return null
            }
            throw e
        }
    }

    /** Enforces both size budgets on the cache directory. */
    @Throws(ErrnoException::class)
    private fun trimThumbnailCache() {
        val cacheDir = thumbnailCacheDir()
        val internal = isInternalThumbnailCache(cacheDir)
        val panels = ArrayList<EvictableCopy>()
        val tiles = ArrayList<EvictableCopy>()
        // A cache directory that does not exist yet leaves nothing to trim.
        val children = cacheDir.listFiles() ?: return
        for (child in children) {
            val stat = statIfPresent(child) ?: continue
            // Files directly under the cache directory are collected as well; shard directories are
            // walked one level down.
            if (!OsConstants.S_ISDIR(stat.st_mode)) {
                collectEvictable(panels, tiles, child, stat)
                continue
            }
            val shard = child.listFiles() ?: continue
            for (file in shard) {
                val fileStat = statIfPresent(file) ?: continue
                collectEvictable(panels, tiles, file, fileStat)
            }
        }
        // Each pool is trimmed only against its own budget: 40 MiB tiles plus 24 MiB panels
        // internally, 192 MiB each externally.
        trimPool(tiles, if (internal) THUMBNAIL_TILE_BYTES_INTERNAL else THUMBNAIL_TILE_BYTES_EXTERNAL)
        trimPool(panels, if (internal) THUMBNAIL_PANEL_BYTES_INTERNAL else THUMBNAIL_PANEL_BYTES_EXTERNAL)
    }

    /** Sorts one entry into its pool, skipping unfinished scratch files. */
    private fun collectEvictable(
        panels: ArrayList<EvictableCopy>,
        tiles: ArrayList<EvictableCopy>,
        file: File,
        stat: StructStat,
    ) {
        val name = file.name
        if (name.endsWith(EXTENSION_PARTIAL)) {
            return
        }
        val entry = EvictableCopy(file, stat.st_size, stat.st_mtime)
        if (isTileCopy(name)) {
            tiles.add(entry)
        } else {
            panels.add(entry)
        }
    }

    /** Evicts the oldest entries until the pool fits its budget. */
    private fun trimPool(pool: MutableList<EvictableCopy>, maxBytes: Long) {
        // For example, a 50 MiB tile pool with a 40 MiB budget loses its oldest files until 40 MiB
        // or less remains.
        var total = 0L
        for (copy in pool) {
            total += copy.bytes
        }
        if (total <= maxBytes) {
            return
        }
        // Ordering has one-second resolution, and entries with equal times keep their listing
        // order.
        val oldestFirst = pool.sortedBy { it.modifiedSeconds }
        for (copy in oldestFirst) {
            if (total <= maxBytes) {
                break
            }
            // A failed delete has freed nothing, so it is not counted as freed.
            if (copy.file.delete()) {
                total -= copy.bytes
            }
        }
    }

    /** A thumbnail already on disk, and when it was last modified. */
    class StoredCopy(val file: File, val modifiedMs: Long)

    /** A cached file with its size and modification time, as a candidate for eviction. */
    class EvictableCopy(val file: File, val bytes: Long, val modifiedSeconds: Long)

    /**
     * These are shared by every instance in the process, so write counts, refused roots and the
     * trim thread are not per store.
     */
    companion object {
        /** Extensions a stored thumbnail may carry, in lookup order. */
        private val THUMBNAIL_EXTENSIONS = listOf(".jpg", ".webp")

        /** Writes since the last trim, counted rather than measured in bytes so keeping it needs no tree walk. */
        val thumbnailWritesSinceTrim = AtomicInteger(0)

        /** Roots that must not be chosen for the cache again for the life of the process. */
        val refusedThumbnailRoots: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

        /** Dedicated lowest-priority executor for cache trimming. */
        val thumbnailMaintenance: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread({
                // Priority is set from inside the new thread because setThreadPriority applies to
                // the calling thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
                runnable.run()
            }, "thumbnail-trim").apply { isDaemon = true }
        }

        private const val THUMBNAIL_CACHE_DIR = "thumbnails"

        /** Marks a scratch file still being written; it is renamed into place once complete. */
        private const val EXTENSION_PARTIAL = ".part"

        // Two pools with separate budgets: grid tiles and larger panel copies. Internal storage gets the
        // smaller allowances.
        private const val THUMBNAIL_PANEL_BYTES_EXTERNAL = 192L * 1024 * 1024
        private const val THUMBNAIL_PANEL_BYTES_INTERNAL = 24L * 1024 * 1024

        /** One day: the minimum age before a cache hit re-stamps an entry's modification time. */
        private const val THUMBNAIL_RECENCY_STEP_MS = 24L * 60 * 60 * 1000

        private const val THUMBNAIL_TILE_BYTES_EXTERNAL = 192L * 1024 * 1024
        private const val THUMBNAIL_TILE_BYTES_INTERNAL = 40L * 1024 * 1024

        /** The thumbnailDimension a grid tile is decoded at, so anything this size or smaller is a tile copy. */
        private const val THUMBNAIL_TILE_MAX_EDGE = 512

        /** Writes between two scheduled trims. */
        private const val THUMBNAIL_TRIM_EVERY_WRITES = 32
    }
}
