package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

/** A page could not be written; unlike an unreadable folder, this ends the scan. */
private class ScanOutputException(cause: Throwable) : Exception(cause.message, cause)

/**
 * Interruptions, cancellations and page write failures end the scan; other failures only skip
 * the folder they happened in.
 */
private fun rethrowIfCancelled(e: Exception) {
    if (e is InterruptedException || e is OperationCanceledException || e is ScanOutputException) throw e
}

/**
 * Walks a SAF tree in the background and stages the entries as JSON pages, so the web layer reads
 * a large library one page at a time. A scan runs until it finishes, is released, or its storage
 * volume goes away.
 */
class LibraryScanner(private val context: Context) {
    private class Scan(val volumeId: String?, val storage: StagedJsonDirectory) {
        val signal = CancellationSignal()
        var finished = false
    }

    private val lock = Any()
    private val scans = HashMap<String, Scan>()
    @Volatile private var stopped = false
    // Scans run one after another; pages are read on their own thread so a running scan does not
    // hold up the reading of a finished one.
    private val scanWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "library-scan").apply { isDaemon = true }
    }
    private val pageWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "library-scan-pages").apply { isDaemon = true }
    }

    private fun execute(call: PluginCall, executor: ExecutorService, action: () -> Unit) {
        try {
            executor.execute(action)
        } catch (e: RejectedExecutionException) {
            call.reject("Could not start library scan operation", null, e, null)
        }
    }

    fun scanLocalLibrary(call: PluginCall) {
        val uri = call.getString("uri", null) ?: return call.reject("Must provide uri")
        execute(call, scanWorker) {
            var scan: Scan? = null
            try {
                val storage = StagedJsonDirectory.create(File(context.cacheDir, "library-scans"))
                val current = Scan(treeStorageVolumeId(uri), storage)
                scan = current
                synchronized(lock) {
                    if (stopped) current.signal.cancel()
                    scans[storage.id] = current
                }
                val (pageCount, entryCount) = walk(Uri.parse(uri), current)
                synchronized(lock) { current.finished = true }
                call.resolve(
                    JSObject().put("scanId", storage.id).put("pageCount", pageCount).put("entryCount", entryCount),
                )
            } catch (e: Exception) {
                scan?.let { failed ->
                    synchronized(lock) { scans.remove(failed.storage.id) }
                    try {
                        failed.storage.close()
                    } catch (cleanupError: Exception) {
                        e.addSuppressed(cleanupError)
                    }
                }
                if (e is OperationCanceledException) {
                    call.reject("Library scan cancelled", "SCAN_CANCELLED", e, null)
                } else {
                    Log.e("SafBridge", "Library scan failed", e)
                    call.reject("Library scan failed: ${e.message ?: e.javaClass.simpleName}", null, e, null)
                }
            }
        }
    }

    /** Writes pages of entries under the size limit; returns the page and entry counts. */
    private fun walk(root: Uri, scan: Scan): Pair<Int, Int> {
        var pageCount = 0
        var entryCount = 0
        var page = JSArray()
        var pageBytes = 0
        fun flush() {
            try {
                scan.storage.write("page-$pageCount.json", JSONObject().put("entries", page))
            } catch (e: Exception) {
                throw ScanOutputException(e)
            }
            pageCount++
            page = JSArray()
            pageBytes = 0
        }
        // Each folder is listed with its path relative to the tree root.
        val pending = ArrayDeque<Pair<Uri, String>>()
        pending.add(root to "")
        while (pending.isNotEmpty()) {
            scan.signal.throwIfCanceled()
            val (directory, prefix) = pending.removeFirst()
            val children = try {
                queryChildren(context, directory, scan.signal)
            } catch (e: Exception) {
                rethrowIfCancelled(e)
                // The root must be readable; an unreadable subfolder is skipped.
                if (prefix.isEmpty()) throw e
                Log.w("SafBridge", "Library scan skipped $prefix", e)
                continue
            }
            for (child in children) {
                if (isDotPrefixedName(child.name)) continue
                val path = prefix + child.name
                val entry = child.toJson().put("path", path)
                // Room is kept for the page's own wrapper.
                val size = entry.toString().toByteArray(Charsets.UTF_8).size + 1
                if (pageBytes + size > PAGE_BUDGET && page.length() > 0) flush()
                page.put(entry)
                pageBytes += size
                entryCount++
                if (child.isDirectory) pending.add(child.uri to "$path/")
            }
        }
        if (page.length() > 0) flush()
        return pageCount to entryCount
    }

    fun readLocalLibraryScanPage(call: PluginCall) {
        val scanId = call.getString("scanId", null)
        val page = call.getInt("page", null)
        if (scanId == null || page == null) return call.reject("Must provide scanId and page")
        execute(call, pageWorker) {
            val scan = synchronized(lock) { scans[scanId]?.takeIf { it.finished } }
            if (scan == null) {
                call.reject("Unknown library scan: $scanId", null, null, null)
                return@execute
            }
            try {
                call.resolve(JSObject(scan.storage.read("page-$page.json").toString()))
            } catch (e: Exception) {
                call.reject("Could not read library scan page $page: ${e.message}", null, e, null)
            }
        }
    }

    fun releaseLocalLibraryScan(call: PluginCall) {
        val scanId = call.getString("scanId", null) ?: return call.reject("Must provide scanId")
        execute(call, pageWorker) {
            val scan = synchronized(lock) { scans.remove(scanId) }
            if (scan == null) {
                call.resolve(JSObject().put("released", false))
                return@execute
            }
            // A running scan is cancelled and cleans up after itself; a finished one is removed here.
            val finished = synchronized(lock) { scan.finished }
            if (!finished) {
                scan.signal.cancel()
            } else {
                try {
                    scan.storage.close()
                } catch (e: Exception) {
                    call.reject("Could not release library scan: ${e.message}", null, e, null)
                    return@execute
                }
            }
            call.resolve(JSObject().put("released", true))
        }
    }

    /** Cancels the running scans of a storage volume that went away. */
    fun cancelVolume(volumeId: String) {
        synchronized(lock) {
            scans.values.filter { !it.finished && it.volumeId == volumeId }.forEach { it.signal.cancel() }
        }
    }

    fun stop() {
        val (finished, running) = synchronized(lock) {
            stopped = true
            scans.values.partition { it.finished }.also { scans.clear() }
        }
        // Running scans clean up after their cancellation.
        running.forEach { it.signal.cancel() }
        finished.forEach { scan ->
            try {
                scan.storage.close()
            } catch (e: Exception) {
                Log.e("SafBridge", "Could not remove library scan pages", e)
            }
        }
        scanWorker.shutdown()
        pageWorker.shutdown()
    }

    private companion object {
        // Below StagedJsonDirectory.MAX_BYTES, leaving room for the page object around the entries.
        const val PAGE_BUDGET = StagedJsonDirectory.MAX_BYTES - 1024
    }
}
