/*
 * Synchronizes a local document tree, reached through the Storage Access Framework, with a named
 * backup on an HTTPS service, in one direction per call. syncBackup checks the plugin call's
 * arguments. It then works on a background thread: it reads the local tree and the remote
 * manifest, and compares both with the manifest saved by the previous run to choose which files to
 * transfer. Up to four worker threads take transfers from a shared counter and report progress
 * through notifyListeners. Files found only on the destination side are deleted afterwards. Both
 * sides are then read again, and a new manifest is returned for the caller to pass back as
 * savedManifest next time.
 */
package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The cancel flag is the only state kept between calls; every other value of a sync lives inside
 * syncBackup's thread.
 */
class BackupSync(
    private val context: Context,
    private val link: LinkClient,
    private val notifyListeners: (String, JSObject) -> Unit
) {
    /**
     * Set by cancelBackupSync and cleared by each syncBackup. Workers read it only before claiming
     * their next file, so a transfer already under way still finishes.
     */
    @Volatile private var backupSyncCancelled = false

    /**
     * GETs the manifest and returns files keyed by their path relative to remoteSubdir, plus
     * directory paths. With remoteSubdir "saves", "saves/a/b.sav" becomes "a/b.sav" and "other/x"
     * is dropped. A missing modified value becomes 0. A missing size, "files" or "directories"
     * makes the JSON call throw, which fails the sync.
     */
    private fun fetchRemoteBackupManifest(
        remotePath: String,
        remoteSubdir: String? = null
    ): Pair<Map<String, RemoteSyncEntry>, List<String>> {
        val manifest = JSONObject(link.request("$remotePath/manifest", "GET"))
        // The trailing slash keeps "saves2/x" from matching "saves". A null subdirectory gives an
        // empty prefix, which matches every entry.
        val prefix = remoteSubdir?.let { "$it/" }.orEmpty()
        val files = linkedMapOf<String, RemoteSyncEntry>()
        val manifestFiles = manifest.getJSONArray("files")
        for (i in 0 until manifestFiles.length()) {
            val entry = manifestFiles.getJSONObject(i)
            val path = entry.getString("path")
            if (!path.startsWith(prefix)) continue
            // linkedMapOf keeps the manifest order, and on import that order sets the transfer
            // order.
            files[path.removePrefix(prefix)] = RemoteSyncEntry(
                entry.getLong("size"),
                entry.optLong("modified", 0L)
            )
        }
        val directories = mutableListOf<String>()
        val manifestDirectories = manifest.getJSONArray("directories")
        for (i in 0 until manifestDirectories.length()) {
            val dir = manifestDirectories.getString(i)
            if (!dir.startsWith(prefix)) continue
            // The subdirectory's own entry strips to an empty string and is left out.
            dir.removePrefix(prefix).takeIf { it.isNotEmpty() }?.let { directories.add(it) }
        }
        return Pair(files, directories)
    }

    /**
     * Writes into the existing local document or a newly created one, then compares the count
     * returned by downloadFile with the manifest size. A negative size skips the check.
     */
    private fun importRemoteFile(
        tree: LocalTree,
        path: String,
        remoteId: String,
        size: Long
    ) {
        val target = resolveWriteTarget(tree, path)
        val written = link.downloadFile(remoteId, target)
        if (size >= 0 && written != size) throw Exception("Imported file size mismatch for $path")
    }

    /**
     * Compares the extension without regard to case, so "photo.PNG" matches. A name with no dot
     * has an empty extension, which also matches.
     */
    private fun isOptimizableImage(path: String): Boolean {
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return extension == "png" ||
            extension == "jpg" ||
            extension == "jpeg" ||
            extension == "bmp" ||
            extension == ""
    }

    /**
     * Null or blank input, or no "files" object, gives an empty map, so every path on both sides
     * counts as changed. An entry missing any of its four numbers throws.
     */
    private fun parseSavedSyncManifest(manifest: String?): Map<String, SavedSyncEntry> {
        if (manifest.isNullOrBlank()) return emptyMap()
        val files = JSONObject(manifest).optJSONObject("files") ?: return emptyMap()
        val entries = HashMap<String, SavedSyncEntry>()
        val keys = files.keys()
        while (keys.hasNext()) {
            val path = keys.next()
            val entry = files.getJSONObject(path)
            entries[path] = SavedSyncEntry(
                entry.getLong("localSize"),
                entry.getLong("localModified"),
                entry.getLong("remoteSize"),
                entry.getLong("remoteModified"),
                entry.optBoolean("optimizeChecked", false)
            )
        }
        return entries
    }

    /**
     * Deletes tree directories that hold no file and are not in keep. The first pass records every
     * ancestor of each file and unsynced file, for example "a/b" and "a" for "a/b/c.sav". It stops
     * climbing at the first ancestor already recorded, because that ancestor's parents are
     * recorded too.
     */
    private fun pruneEmptyLocalDirectories(tree: LocalTree, keep: Set<String>) {
        val keepWithParents = mutableSetOf<String>()
        for (path in tree.files.keys + tree.unsyncedFiles) {
            var parent = path.substringBeforeLast('/', "")
            while (parent.isNotEmpty() && keepWithParents.add(parent)) {
                parent = parent.substringBeforeLast('/', "")
            }
        }
        val removed = mutableSetOf<String>()
        // Deepest first, so "a/b" is removed before "a" is checked, and "a" then no longer counts
        // "a/b" as a live child.
        for (dir in tree.directories.keys.filter { it.isNotEmpty() }.sortedByDescending { it.count { c -> c == '/' } }) {
            if (dir in keep || dir in keepWithParents) continue
            // Any deeper directory not yet removed blocks its parent, including one kept only
            // because it is in keep.
            val hasLiveChild = tree.directories.keys.any { it.startsWith("$dir/") && it !in removed }
            if (hasLiveChild) continue
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree.treeUri, tree.directories.getValue(dir))
            if (!deleteDocument(uri)) throw Exception("Could not delete folder $dir")
            removed.add(dir)
        }
    }

    /**
     * Returns the document id for a relative folder path and creates each missing segment under
     * the tree root, caching new ids in tree.directories. An empty path returns the root id. It
     * locks on tree because workers reach it concurrently through resolveWriteTarget, which
     * already holds the same reentrant monitor.
     */
    private fun ensureDirectory(tree: LocalTree, path: String): String {
        synchronized(tree) {
            tree.directories[path]?.let { return it }
            var current = ""
            var parent = tree.rootDocumentId
            for (segment in path.split('/').filter { it.isNotEmpty() }) {
                // Rejects segments that could step out of or around the tree.
                if (segment == "." || segment == ".." || segment.contains('\\')) {
                    throw Exception("Backup contains an invalid folder path")
                }
                current = if (current.isEmpty()) segment else "$current/$segment"
                val existing = tree.directories[current]
                if (existing != null) {
                    parent = existing
                    continue
                }
                // A file at the same relative path blocks creating a folder there.
                if (tree.files.containsKey(current)) {
                    throw Exception("Cannot overwrite file with backup folder: $segment")
                }
                val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree.treeUri, parent)
                parent = DocumentsContract.createDocument(
                    context.contentResolver,
                    parentUri,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    segment
                )?.let { DocumentsContract.getDocumentId(it) }
                    ?: throw Exception("Could not create backup folder: $segment")
                tree.directories[current] = parent
            }
            return parent
        }
    }

    /**
     * Turns exceptions into false so each caller decides whether a failed delete is fatal.
     */
    private fun deleteDocument(uri: Uri): Boolean {
        return try {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Picks the URI to write for a relative path: a document created earlier in this sync, else
     * the existing file, else a new document in its parent folder. Caching in tree.created makes a
     * second write to the same path reuse that document. "x.sav" gives parent "" and name "x.sav",
     * while "a/" gives an empty name and throws.
     */
    private fun resolveWriteTarget(tree: LocalTree, path: String): Uri {
        val parentPath = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/', path)
        if (name.isEmpty()) throw Exception("Backup contains an invalid file path")
        return synchronized(tree) {
            if (tree.directories.containsKey(path)) throw Exception("Cannot overwrite folder with backup file: $path")
            tree.created[path] ?: tree.files[path]?.uri ?: run {
                val parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree.treeUri,
                    ensureDirectory(tree, parentPath)
                )
                val created = DocumentsContract.createDocument(
                    context.contentResolver, parent, "application/octet-stream", name
                ) ?: throw Exception("Could not create $path")
                tree.created[path] = created
                created
            }
        }
    }

    /**
     * Throws when the resolver returns no stream for the target.
     */
    private fun writeLocalFile(tree: LocalTree, path: String, bytes: ByteArray) {
        val target = resolveWriteTarget(tree, path)
        context.contentResolver.openOutputStream(target, "")?.use { it.write(bytes) }
            ?: throw Exception("Could not write $path")
    }

    /**
     * Resolves at once. The running sync reports cancelled only if files were still unclaimed when
     * workers saw the flag.
     */
    fun cancelBackupSync(call: PluginCall) {
        backupSyncCancelled = true
        call.resolve(JSObject().put("success", true))
    }

    /**
     * Argument errors reject the call synchronously. All I/O then runs on a new thread, which
     * resolves or rejects the call itself. The token and certificate are stored on link before
     * validation.
     */
    fun syncBackup(call: PluginCall) {
        val direction = call.getString("direction")
        val localUri = call.getString("localUri")
        // Trailing slashes are trimmed so paths join with a single "/".
        val baseUrl = call.getString("baseUrl")?.trimEnd('/')
        val backupName = call.getString("backupName")
        val savedManifest = call.getString("savedManifest")
        // Outer slashes are trimmed, and an empty result becomes null, meaning the backup root.
        val remoteSubdir = call.getString("remoteSubdir")?.trim('/')?.takeIf { it.isNotEmpty() }
        link.linkAuthToken = call.getString("authToken")
        link.linkCertificateSha256 = call.getString("certificateSha256")
        if (localUri == null || baseUrl == null || backupName == null) {
            return call.reject("Must provide direction, localUri, baseUrl and backupName")
        }
        // Only an https base URL with both a token and a certificate fingerprint is accepted.
        if (!baseUrl.startsWith("https://") || link.linkAuthToken == null || link.linkCertificateSha256 == null) {
            return call.reject("Backup sync requires an encrypted paired Link service")
        }
        if (direction != "export" && direction != "import") {
            return call.reject("direction must be \"export\" or \"import\"")
        }
        // "a//b" yields an empty segment and is rejected. forEach is inline, so return leaves
        // syncBackup.
        remoteSubdir?.split('/')?.forEach { segment ->
            if (segment.isEmpty() || segment == "." || segment == "..") {
                return call.reject("remoteSubdir is not a valid folder path")
            }
        }

        // Cleared so that a cancel from an earlier run does not stop this one.
        backupSyncCancelled = false

        thread {
            try {
            val tree = buildLocalTree(context, Uri.parse(localUri))
            // backupName is encoded as a single path segment.
            val remotePath = baseUrl + "/backups/" + Uri.encode(backupName)
            // Remote URL of a backup file; every path segment is URL-encoded.
            val remoteFileUrl = { path: String ->
                remotePath + "/files/" +
                    (if (remoteSubdir != null) "$remoteSubdir/$path" else path)
                        .split('/')
                        .joinToString("/") { Uri.encode(it) }
            }
            val localFiles = tree.files
            val remote = fetchRemoteBackupManifest(remotePath, remoteSubdir)
            val remoteFiles = remote.first
            val remoteDirectories = remote.second
            val savedFiles = parseSavedSyncManifest(savedManifest)
            val candidates = linkedMapOf<String, Long>()
            // Source-side files become candidates with their sizes. Paths found only on the
            // destination side go to remoteOnly and are deleted later.
            val remoteOnly = if (direction == "export") {
                localFiles.forEach { (path, entry) -> candidates[path] = entry.size }
                remoteFiles.keys.filter { it !in candidates }
            } else {
                remoteFiles.forEach { (path, entry) -> candidates[path] = entry.size }
                localFiles.keys.filter { it !in candidates }
            }
            val toProcess = mutableListOf<String>()
            var skipped = 0
            for (path in candidates.keys) {
                val local = localFiles[path]
                val remoteEntry = remoteFiles[path]
                if (local != null && remoteEntry != null) {
                    val saved = savedFiles[path]
                    // Skips a file only if its sizes match now and both sides match the saved
                    // sizes and times. Local 100 bytes at time 5 and remote 100 bytes at time 7,
                    // with saved values 100/5/100/7, is skipped. Any change, or no saved entry,
                    // means a transfer.
                    val unchanged = local.size == remoteEntry.size &&
                        saved != null &&
                        saved.localSize == local.size &&
                        saved.remoteSize == remoteEntry.size &&
                        saved.localModified == local.modified &&
                        saved.remoteModified == remoteEntry.modified
                    // On export, images not yet checked for optimization are uploaded even when
                    // unchanged.
                    val needsOptimize = direction == "export" &&
                        isOptimizableImage(path) &&
                        saved?.optimizeChecked != true
                    if (!unchanged || needsOptimize) toProcess.add(path) else skipped++
                } else {
                    toProcess.add(path)
                }
            }
            // Paths present on both sides; their transfers count as replaced and the rest as
            // copied.
            val verifyOnly = toProcess.filterTo(mutableSetOf()) {
                it in remoteFiles && it in localFiles
            }
            // Counts transfers plus deletions.
            val total = toProcess.size + remoteOnly.size
            val completed = AtomicInteger(0)
            val lastProgressAt = AtomicLong(0)
            // Names the file shown in the first progress event. Only when both sides are empty
            // does it fall back to the last segment of remoteSubdir, or to backupName.
            val initialPath = (remoteSubdir?.let { it.substringAfterLast('/', it) } ?: backupName).let { fileName ->
                toProcess.firstOrNull()
                    ?: remoteOnly.firstOrNull()
                    ?: candidates.keys.firstOrNull()
                    ?: localFiles.keys.firstOrNull()
                    ?: fileName
            }
            val currentPath = AtomicReference(initialPath)
            val lastReportedPath = AtomicReference<String?>(null)
            // With nothing to do, progress shows as already complete. For 3 unchanged files, total
            // is 0, fallbackTotal is 3, processed is 3 and the index is 3.
            val fallbackTotal = if (total > 0) total else maxOf(candidates.size, localFiles.size)
            val currentIndex = AtomicInteger(if (total > 0) 1 else fallbackTotal.coerceAtLeast(1))
            if (total == 0 && fallbackTotal > 0) {
                completed.set(fallbackTotal)
                currentPath.set(candidates.keys.lastOrNull() ?: localFiles.keys.lastOrNull() ?: initialPath)
            }
            val progressLock = Any()
            // Emits at most once per interval unless forced or the current file changed.
            fun reportProgress(forceProgress: Boolean) {
                // The lock makes reading and updating the time and path one step across workers.
                synchronized(progressLock) {
                    val now = SystemClock.uptimeMillis()
                    val lastAt = lastProgressAt.get()
                    val path = currentPath.get() ?: initialPath
                    val samePath = path == lastReportedPath.get()
                    if (forceProgress || !samePath || now - lastAt >= BACKUP_PROGRESS_INTERVAL_MS) {
                        lastProgressAt.set(now)
                        lastReportedPath.set(path)
                        notifyListeners("onBackupSyncProgress", JSObject().apply {
                            put("backupName", backupName)
                            put("processed", completed.get())
                            put("total", if (total <= 0) fallbackTotal else total)
                            put("currentFileIndex", currentIndex.get())
                            put("currentFile", path)
                        })
                    }
                }
            }
            // Forced so that the caller always gets a starting event.
            reportProgress(true)

            val optimizedPaths = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
            val optimized = AtomicInteger(0)
            val copied = AtomicInteger(0)
            val replaced = AtomicInteger(0)
            // Seeded from the saved manifest so that skipped files keep their flag into the new
            // manifest.
            val optimizeCheckedByPath = ConcurrentHashMap<String, Boolean>()
            savedFiles.forEach { (path, entry) ->
                if (entry.optimizeChecked) optimizeCheckedByPath[path] = true
            }
            // Maps a path relative to the remote backup root back to its path in the local tree.
            val localPathOf = { path: String ->
                if (remoteSubdir == null) path else path.removePrefix("$remoteSubdir/")
            }

            // On export, streams the local file to its remote URL. If the upload outcome carries
            // an optimized path and bytes, those bytes are written locally, and the original
            // document is deleted when the path differs. On import, downloads into the local tree.
            fun syncBackupTransfer(index: Int, path: String) {
                currentPath.set(path)
                currentIndex.set(index + 1)
                reportProgress(false)
                if (direction == "export") {
                    val local = localFiles[path] ?: throw Exception("Local file disappeared during sync: $path")
                    val input = context.contentResolver.openInputStream(local.uri)
                        ?: throw Exception("Could not read $path")
                    val outcome = input.use {
                        link.uploadFile(remoteFileUrl(path), it, local.size, local.modified)
                    }
                    // The flag is set again only once the outcome shows whether optimization
                    // happened.
                    optimizeCheckedByPath.remove(path)
                    val optimizedPath = outcome.optimizedPath
                    val optimizedBytes = outcome.bytes
                    if (optimizedPath != null && optimizedBytes != null) {
                        val localPath = localPathOf(optimizedPath)
                        writeLocalFile(tree, localPath, optimizedBytes)
                        if (localPath != path && !deleteDocument(local.uri)) {
                            throw Exception("Could not remove the replaced local file: $path")
                        }
                        // Phase two checks this set so that a remote file at a path just produced
                        // by optimization is not deleted.
                        optimizedPaths.add(localPath)
                        optimizeCheckedByPath[localPath] = true
                        optimized.incrementAndGet()
                    } else {
                        optimizeCheckedByPath[path] = true
                    }
                } else {
                    val remoteEntry = remoteFiles[path] ?: throw Exception("Remote file disappeared during sync: $path")
                    importRemoteFile(tree, path, remoteFileUrl(path), remoteEntry.size)
                    optimizeCheckedByPath.remove(path)
                }
                if (path in verifyOnly) {
                    replaced.incrementAndGet()
                } else {
                    copied.incrementAndGet()
                }
                completed.incrementAndGet()
                reportProgress(false)
            }

            val workerError = AtomicReference<Throwable?>(null)
            val nextTransfer = AtomicInteger(0)
            // Each worker claims indexes from nextTransfer until all are taken, cancel is seen, or
            // any worker fails. compareAndSet keeps only the first error, and the other workers
            // stop at their next loop check.
            val worker = Runnable {
                while (workerError.get() == null) {
                    if (backupSyncCancelled) break
                    val idx = nextTransfer.getAndIncrement()
                    if (idx >= toProcess.size) break
                    try {
                        syncBackupTransfer(idx, toProcess[idx])
                    } catch (error: Throwable) {
                        workerError.compareAndSet(null, error)
                        break
                    }
                }
            }
            val threads = ArrayList<Thread>()
            // Never more threads than files; with no files, no threads start.
            val threadCount = minOf(BACKUP_TRANSFER_WORKERS, toProcess.size)
            if (threadCount > 0) {
                repeat(threadCount) {
                    threads.add(
                        thread(start = true) {
                            worker.run()
                        }
                    )
                }
            }
            threads.forEach { t -> t.join() }
            // Rethrows the first worker error to the outer catch, which skips deletions and the
            // manifest.
            workerError.get()?.let { throw it }

            // True only if cancel was seen while files were still unclaimed. A cancel that comes
            // after the last claim still lets deletions run.
            val stoppedForPauseOrStop = backupSyncCancelled && nextTransfer.get() < toProcess.size
            reportProgress(true)

            var cancelled = false
            if (direction == "import") {
                if (!stoppedForPauseOrStop) {
                    // Creates every remote folder locally, empty ones included, once files are in
                    // place.
                    remoteDirectories.forEach { directory -> ensureDirectory(tree, directory) }
                }
            }

            var deleted = 0
            val phaseTwo = if (stoppedForPauseOrStop) emptyList<String>() else remoteOnly
            for ((index, path) in phaseTwo.withIndex()) {
                currentPath.set(path)
                // Numbering continues after the transfers.
                currentIndex.set(toProcess.size + index + 1)
                reportProgress(false)
                if (direction == "export" && path in optimizedPaths) {
                    completed.incrementAndGet()
                    reportProgress(false)
                    continue
                }
                if (direction == "export") {
                    link.request(remoteFileUrl(path), "DELETE")
                } else {
                    val local = localFiles[path] ?: throw Exception("Local file disappeared during sync: $path")
                    if (!deleteDocument(local.uri)) throw Exception("Could not delete $path")
                }
                deleted++
                completed.incrementAndGet()
                reportProgress(false)
            }

            cancelled = stoppedForPauseOrStop

            reportProgress(true)

            // Re-read both sides so the saved manifest matches the state after the sync.
            val refreshedTree = buildLocalTree(context, tree.treeUri)
            // Pruning runs only on a complete import. It keeps every remote folder and the
            // ancestors of every file.
            if (direction == "import" && !cancelled) {
                pruneEmptyLocalDirectories(refreshedTree, remoteDirectories.toSet())
            }
            val refreshedRemote = fetchRemoteBackupManifest(remotePath, remoteSubdir).first
            val filesJson = JSONObject()
            // Only paths present on both sides get an entry, so any other path will transfer on
            // the next run.
            for ((path, entry) in refreshedTree.files) {
                val remote = refreshedRemote[path] ?: continue
                filesJson.put(path, JSONObject().apply {
                    put("localSize", entry.size)
                    put("localModified", entry.modified)
                    put("remoteSize", remote.size)
                    put("remoteModified", remote.modified)
                    put("optimizeChecked", optimizeCheckedByPath[path] == true)
                })
            }

            call.resolve(
                JSObject()
                    .put("cancelled", cancelled)
                    .put("copied", copied.get())
                    .put("replaced", replaced.get())
                    .put("deleted", deleted)
                    .put("skipped", skipped)
                    .put("optimized", optimized.get())
                    .put("manifest", JSONObject().put("files", filesJson).toString())
            )
            } catch (error: Throwable) {
                // A Throwable that is not an Exception is passed without a cause.
                call.reject(error.message ?: "Backup sync failed", null, error as? Exception, null)
            }
        }
    }

    /**
     * modified is 0 when the remote manifest omits it.
     */
    data class RemoteSyncEntry(val size: Long, val modified: Long)

    /**
     * State of both sides recorded after the previous sync; syncBackup skips a file only when this
     * matches the current values.
     */
    data class SavedSyncEntry(
        val localSize: Long,
        val localModified: Long,
        val remoteSize: Long,
        val remoteModified: Long,
        val optimizeChecked: Boolean
    )

    companion object {
        /**
         * Upper bound on concurrent transfer threads.
         */
        private const val BACKUP_TRANSFER_WORKERS = 4
        /**
         * Minimum gap between unforced progress events while the current file stays the same.
         */
        private const val BACKUP_PROGRESS_INTERVAL_MS = 250L
    }
}
