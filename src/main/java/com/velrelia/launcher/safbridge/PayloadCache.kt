/*
 * Keeps JSON payloads on disk under the app cache directory, one directory per hashed namespace
 * and optional partition, each holding an identity marker, an active pointer and generation
 * directories of per-key entry files. Plugin calls are checked on the caller thread, then run one
 * at a time on a single-thread executor under a lock shared by all instances. A write fills a new
 * generation, either at once or through a replacement that is begun, filled and committed in that
 * order, then renames a verified pointer into place and deletes older generations. Boot prefetch
 * reads recent partitions into futures; every write or clear bumps an epoch that cancels them.
 */
package com.velrelia.launcher.safbridge

import android.content.Context
import android.system.Os
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every publish step (namespace marker, active pointer, staged generation directory) goes through
 * renameFile. The default is Os.rename, which replaces an existing target in one step when source
 * and target share a filesystem, so readers see either the old or the new file.
 */
class PayloadCache(
    private val context: Context,
    private val renameFile: (String, String) -> Unit = { source, target ->
        Os.rename(source, target)
    },
) {
    // Parsed form of active.json. As a data class it compares by value, which is how both publish
    // paths check that the pointer read back equals the one just written.
    data class CachePointer(
        val namespace: String,
        val version: Int,
        val generation: String,
    )

    // Outcome of resolving a namespace or partition directory. Ready carries the directory, its
    // pointer and the generation directory that pointer names. Terminated carries the status
    // string handed straight back to the caller: "missing", "discarded" or "superseded".
    sealed class ActiveGeneration {
        class Ready(
            val directory: File,
            val pointer: CachePointer,
            val generationDir: File,
        ) : ActiveGeneration()

        class Terminated(val status: String) : ActiveGeneration()
    }

    // A staged replacement; the clear epochs detect namespace clears that
    // happen before it is committed.
    internal data class PendingReplacement(
        val namespace: String,
        val partition: String?,
        val version: Int,
        val storage: StagedJsonDirectory,
        val clearEpoch: Long,
        val namespaceClearEpoch: Long,
        val keys: MutableSet<String> = LinkedHashSet(),
    )

    // Identifies one partition read for prefetch maps and the saved boot hint. Equality covers all
    // three fields, so the same namespace at a different version, or with a null versus a named
    // partition, is a separate key.
    data class PartitionPrefetchKey(
        val namespace: String,
        val partition: String?,
        val version: Int,
    )

    // One validated {key, payload} item from replaceCacheEntries; the payload is a reparsed copy,
    // not the object taken from the call.
    data class CacheReplacement(
        val key: String,
        val payload: JSONObject,
    )

    // Version and payload taken from an entry file after its shape, namespace and key have been
    // checked.
    data class CacheEnvelope(
        val version: Int,
        val payload: JSONObject,
    )

    // Keyed by the staged storage id returned to the caller as replacementId. It is only read or
    // changed inside executor tasks holding cacheLock, so it needs no lock of its own.
    private val pendingReplacements = mutableMapOf<String, PendingReplacement>()
    // Guards prefetchedPartitions and recordedPartitionKeys. It is separate from cacheLock so
    // readCachePartition can take an already finished future on the caller thread without waiting
    // behind queued cache work.
    private val prefetchLock = Any()
    private val prefetchedPartitions =
        HashMap<PartitionPrefetchKey, CompletableFuture<Result<JSObject>>>()
    // Incremented by invalidateBootPrefetch. Prefetch and key-recording work captures the value
    // when launched and gives up if it has changed. Example: a prefetch launched at epoch 3 stops
    // registering futures once a commit moves the epoch to 4.
    private val prefetchEpoch = AtomicLong(0)

    // Volatile because it is set on the caller thread and read on the executor thread and inside
    // lock-free checks.
    @Volatile
    private var stopped = false
    // In-memory copy of the saved boot hint, most recent first; null until it is first loaded or
    // recorded, after which recordPartitionKey uses it instead of rereading preferences.
    private var recordedPartitionKeys: List<PartitionPrefetchKey>? = null
    // A single thread, so queued tasks run in submission order; cacheLock additionally serializes
    // them against withCacheLock callers and other instances.
    private val cacheExecutor = Executors.newSingleThreadExecutor()

    // Runs action on the executor while holding cacheLock; action must resolve the call itself.
    // Any throwable, including validation errors raised inside action, becomes a rejection whose
    // message is the error text or its class name. After stop has shut the executor down, execute
    // throws RejectedExecutionException and the call is rejected with CACHE_UNAVAILABLE instead.
    private fun runCacheOperation(call: PluginCall, operation: String, action: () -> Unit) {
        try {
            cacheExecutor.execute {
                try {
                    synchronized(cacheLock) {
                        // Tasks queued before stop still run, but they land here and reject their
                        // calls rather than touching the disk after shutdown began.
                        if (stopped || Thread.currentThread().isInterrupted) {
                            throw InterruptedException("Cache operation cancelled")
                        }
                        action()
                    }
                } catch (e: Throwable) {
                    Log.e("SafBridge", "Cache operation failed: $operation", e)
                    // Only Exception instances are passed on as the cause; an Error is reported by
                    // message only.
                    call.reject(
                        "Failed to $operation: ${e.message ?: e.javaClass.simpleName}",
                        null,
                        e as? Exception,
                        null,
                    )
                }
            }
        } catch (e: RejectedExecutionException) {
            call.reject("Could not start cache operation", "CACHE_UNAVAILABLE", e, null)
        }
    }

    // The epoch is bumped before the map is emptied so a running runPrefetchKeys sees the change
    // at its next check and stops adding futures. cancel(false) does not interrupt, and a future
    // that already finished stays finished, but once removed from the map readCachePartition can
    // no longer take it.
    internal fun invalidateBootPrefetch() {
        prefetchEpoch.incrementAndGet()
        SafBootPrefetch.invalidatePartitions()
        synchronized(prefetchLock) {
            prefetchedPartitions.values.forEach { future -> future.cancel(false) }
            prefetchedPartitions.clear()
        }
    }

    // The epoch is captured on the caller thread before queueing, so an invalidation that happens
    // while this waits in the queue cancels the whole prefetch. Saved keys only seed
    // recordedPartitionKeys when nothing has been recorded yet, so a newer in-memory list is not
    // replaced by the older saved one.
    fun startBootPrefetch() {
        val launchedEpoch = prefetchEpoch.get()
        try {
            cacheExecutor.execute {
                val savedKeys = readSavedPartitionKeys()
                if (savedKeys.isEmpty()) return@execute
                synchronized(prefetchLock) {
                    if (recordedPartitionKeys == null) {
                        recordedPartitionKeys = savedKeys
                    }
                }
                runPrefetchKeys(savedKeys, launchedEpoch)
            }
        } catch (e: RejectedExecutionException) {
            // The cache is stopping; this prefetch has no useful work to do.
        }
    }

    // Setting stopped first makes already queued tasks reject themselves. The cleanup task is
    // queued before shutdown, which still lets queued work finish, so it runs after them; any
    // execute after shutdown throws RejectedExecutionException.
    fun stop() {
        if (stopped) return
        stopped = true
        invalidateBootPrefetch()
        cacheExecutor.execute {
            synchronized(cacheLock) {
                // Each staged replacement is closed separately and failures are only logged, so
                // one bad directory does not leave the rest open.
                pendingReplacements.values.forEach { replacement ->
                    try {
                        replacement.storage.close()
                    } catch (e: Exception) {
                        Log.e("SafBridge", "Could not remove unfinished cache replacement", e)
                    }
                }
                pendingReplacements.clear()
            }
        }
        cacheExecutor.shutdown()
    }

    // Same epoch capture as startBootPrefetch: keys are read in list order on the executor, and an
    // invalidation before the task runs turns it into a no-op.
    internal fun prefetchPartitions(keys: List<PartitionPrefetchKey>) {
        if (keys.isEmpty()) return
        val launchedEpoch = prefetchEpoch.get()
        try {
            cacheExecutor.execute {
                runPrefetchKeys(keys, launchedEpoch)
            }
        } catch (e: RejectedExecutionException) {
            // The cache is stopping; this prefetch has no useful work to do.
        }
    }

    // Argument errors are rejected immediately on the caller thread; the disk work runs on the
    // executor. Resolves with status "missing", "discarded" or "superseded" from
    // resolveActiveGeneration, "missing" when the key has no file, or "ready" with the generation
    // name and payload.
    fun readCacheEntry(call: PluginCall) {
        val namespace = call.getString("namespace", null)
        val key = call.getString("key", null)
        val version = call.getInt("version", null)
        val namespaceValue: String
        val keyValue: String
        val cacheVersion: Int
        val partitionValue: String?
        try {
            namespaceValue = requireCacheString(namespace, "namespace")
            keyValue = requireCacheString(key, "key")
            cacheVersion = version ?: throw IllegalArgumentException("version is required")
            partitionValue = call.getString("partition", null)?.let {
                requireCacheString(it, "partition")
            }
        } catch (e: Exception) {
            call.reject(e.message ?: "Invalid cache read", null, e, null)
            return
        }
        // Optional; when given and the active pointer names a different generation, the read
        // resolves "superseded" without touching entry files.
        val expectedGeneration = call.getString("generation", null)
        runCacheOperation(call, "read cache entry") {
            val activeGeneration = resolveActiveGeneration(
                namespaceValue,
                cacheVersion,
                partitionValue,
                expectedGeneration,
            )
            if (activeGeneration is ActiveGeneration.Terminated) {
                call.resolve(JSObject().put("status", activeGeneration.status))
                return@runCacheOperation
            }
            val readyGeneration = activeGeneration as ActiveGeneration.Ready
            try {
                val entry = cacheEntryFile(readyGeneration.generationDir, keyValue)
                if (!entry.exists()) {
                    call.resolve(JSObject().put("status", "missing"))
                    return@runCacheOperation
                }
                // readCacheEnvelope throws if the file's namespace or key differ from the request,
                // which lands in the catch below and deletes the namespace.
                val envelope = readCacheEnvelope(entry, namespaceValue, keyValue)
                // An entry whose version differs from the requested one invalidates the whole
                // directory. Example: pointer version 3 passed resolve, but the entry file says 2,
                // so the directory is deleted and "discarded" returned.
                if (envelope.version != cacheVersion) {
                    clearNamespaceDirectory(readyGeneration.directory, namespaceValue)
                    call.resolve(JSObject().put("status", "discarded"))
                    return@runCacheOperation
                }
                call.resolve(
                    JSObject()
                        .put("status", "ready")
                        .put("generation", readyGeneration.pointer.generation)
                        .put("payload", envelope.payload),
                )
            } catch (e: Throwable) {
                // Any failure after resolve, including a corrupt entry or a failed clear, deletes
                // the whole namespace or partition tree; a cleanup failure is attached as
                // suppressed and the original error is rethrown so runCacheOperation rejects the
                // call.
                try {
                    deleteCacheTree(readyGeneration.directory, "invalid cache namespace")
                } catch (cleanupError: Throwable) {
                    e.addSuppressed(cleanupError)
                }
                throw e
            }
        }
    }

    // Batch form of readCacheEntry sharing its statuses. Entries come back in request order with
    // per-key "missing" or "ready"; duplicate keys are not removed and appear twice. A single
    // version mismatch discards the directory and resolves with a top-level "discarded" and no
    // entries.
    fun readCacheEntries(call: PluginCall) {
        val namespace = call.getString("namespace", null)
        val version = call.getInt("version", null)
        val requestedKeys = call.getArray("keys")
        val namespaceValue: String
        val cacheVersion: Int
        val partitionValue: String?
        val keys: List<String>
        try {
            namespaceValue = requireCacheString(namespace, "namespace")
            cacheVersion = version ?: throw IllegalArgumentException("version is required")
            partitionValue = call.getString("partition", null)?.let {
                requireCacheString(it, "partition")
            }
            val values = requestedKeys ?: throw IllegalArgumentException("keys are required")
            // The limit is MAX_BATCH_READ_KEYS; the error text repeats its value, so both must
            // change together.
            if (values.length() > MAX_BATCH_READ_KEYS) {
                throw IllegalArgumentException("At most 64 cache keys may be read per batch")
            }
            keys = ArrayList<String>(values.length()).apply {
                for (index in 0 until values.length()) {
                    // Non-string elements become null through the cast and fail as an empty key,
                    // rejecting the whole batch.
                    add(requireCacheString(values.opt(index) as? String, "key"))
                }
            }
        } catch (e: Exception) {
            call.reject(e.message ?: "Invalid cache batch read", null, e, null)
            return
        }
        val expectedGeneration = call.getString("generation", null)
        runCacheOperation(call, "read cache entries") {
            val activeGeneration = resolveActiveGeneration(
                namespaceValue,
                cacheVersion,
                partitionValue,
                expectedGeneration,
            )
            if (activeGeneration is ActiveGeneration.Terminated) {
                call.resolve(JSObject().put("status", activeGeneration.status))
                return@runCacheOperation
            }
            val readyGeneration = activeGeneration as ActiveGeneration.Ready
            try {
                val entries = JSArray()
                for (key in keys) {
                    val entry = cacheEntryFile(readyGeneration.generationDir, key)
                    if (!entry.exists()) {
                        entries.put(JSObject().put("key", key).put("status", "missing"))
                        continue
                    }
                    val envelope = readCacheEnvelope(entry, namespaceValue, key)
                    if (envelope.version != cacheVersion) {
                        clearNamespaceDirectory(readyGeneration.directory, namespaceValue)
                        call.resolve(JSObject().put("status", "discarded"))
                        return@runCacheOperation
                    }
                    entries.put(
                        JSObject()
                            .put("key", key)
                            .put("status", "ready")
                            .put("payload", envelope.payload),
                    )
                }
                call.resolve(
                    JSObject()
                        .put("status", "ready")
                        .put("generation", readyGeneration.pointer.generation)
                        .put("entries", entries),
                )
            } catch (e: Throwable) {
                try {
                    deleteCacheTree(readyGeneration.directory, "invalid cache namespace")
                } catch (cleanupError: Throwable) {
                    e.addSuppressed(cleanupError)
                }
                throw e
            }
        }
    }

    // Returns every entry of one partition. A finished prefetch result is answered on the caller
    // thread; otherwise the read is queued, first waiting on any unfinished prefetch future and
    // falling back to a direct disk read.
    fun readCachePartition(call: PluginCall) {
        val namespace = call.getString("namespace", null)
        val version = call.getInt("version", null)
        val namespaceValue: String
        val cacheVersion: Int
        val partitionValue: String?
        try {
            namespaceValue = requireCacheString(namespace, "namespace")
            cacheVersion = version ?: throw IllegalArgumentException("version is required")
            partitionValue = call.getString("partition", null)?.let {
                requireCacheString(it, "partition")
            }
        } catch (e: Exception) {
            call.reject(e.message ?: "Invalid cache partition read", null, e, null)
            return
        }
        val partitionKey = PartitionPrefetchKey(namespaceValue, partitionValue, cacheVersion)
        // Taking the future out of the map means each prefetch result serves at most one call; the
        // local map is checked before SafBootPrefetch.
        val prefetchedFuture = synchronized(prefetchLock) { prefetchedPartitions.remove(partitionKey) }
            ?: SafBootPrefetch.takePartition(partitionKey)
        // On a done future get does not block. A Result failure rejects with the same message
        // format as runCacheOperation. If get throws, the future completed exceptionally, and the
        // code falls through to the queued path below.
        if (prefetchedFuture != null && prefetchedFuture.isDone && !prefetchedFuture.isCancelled) {
            try {
                prefetchedFuture.get()
                    .onSuccess { result -> call.resolve(result) }
                    .onFailure { throwable ->
                        Log.e("SafBridge", "Cache operation failed: read cache partition", throwable)
                        call.reject(
                            "Failed to read cache partition: ${throwable.message ?: throwable.javaClass.simpleName}",
                            null,
                            throwable as? Exception,
                            null,
                        )
                    }
                return
            } catch (e: Throwable) {
                // Fall back to reading the partition on the cache executor.
            }
        }
        // Captured before queueing so that a write or clear landing between this call and the read
        // stops the key from being recorded as a boot hint.
        val launchedEpoch = prefetchEpoch.get()
        runCacheOperation(call, "read cache partition") {
            // get blocks on the executor while holding cacheLock until the future finishes. A
            // cancelled future falls back to a direct read; a Result failure is rethrown by
            // getOrThrow and rejects the call, as does an exceptional completion.
            if (prefetchedFuture != null && !prefetchedFuture.isCancelled) {
                try {
                    call.resolve(prefetchedFuture.get().getOrThrow())
                    return@runCacheOperation
                } catch (e: CancellationException) {
                    // The prefetch was invalidated; read the partition directly.
                }
            }
            val result = executeReadCachePartition(namespaceValue, cacheVersion, partitionValue)
            // Only successful reads feed the boot hint, so missing or discarded partitions are
            // never prefetched on the next start.
            if (result.optString("status") == "ready") {
                recordPartitionKey(partitionKey, launchedEpoch)
            }
            call.resolve(result)
        }
    }

    // Validation happens inside the executor, so bad arguments reject through runCacheOperation.
    // The clear epochs are captured now so commit can tell whether this namespace or partition was
    // cleared or pruned while entries were being staged.
    fun beginCacheReplacement(call: PluginCall) {
        runCacheOperation(call, "begin cache replacement") {
            val namespace = requireCacheString(call.getString("namespace", null), "namespace")
            val partition = call.getString("partition", null)?.let { requireCacheString(it, "partition") }
            val version = call.getInt("version", null) ?: throw IllegalStateException("version is required")
            // Staging lives under the cache root so that commit can rename the staged directory
            // into a namespace directory on the same filesystem.
            val storage = StagedJsonDirectory.create(File(cacheRoot(), "pending"))
            pendingReplacements[storage.id] = PendingReplacement(
                namespace,
                partition,
                version,
                storage,
                clearEpoch(namespace, partition),
                clearEpoch(namespace),
            )
            call.resolve(JSObject().put("replacementId", storage.id))
        }
    }

    // Stages one key. Any failure here, including a duplicate key or a missing payload, drops and
    // closes the whole replacement, so later writes and the commit see "Cache replacement has
    // expired".
    fun writeCacheReplacementEntry(call: PluginCall) {
        runCacheOperation(call, "stage cache entry") {
            val replacementId = requireCacheString(call.getString("replacementId", null), "replacementId")
            val replacement = pendingReplacements[replacementId]
                ?: throw IllegalStateException("Cache replacement has expired")
            try {
                val key = requireCacheString(call.getString("key", null), "key")
                val payload = call.getObject("payload", null)
                    ?: throw IllegalStateException("Cache entry payload is required")
                if (!replacement.keys.add(key)) {
                    throw IllegalStateException("Duplicate cache entry key: $key")
                }
                // cacheEntryFile is used only to derive the hashed filename; the readback below
                // checks the written file's namespace, key and version.
                val file = cacheEntryFile(replacement.storage.directory, key)
                replacement.storage.write(
                    file.name,
                    cacheEnvelopeJson(replacement.namespace, key, replacement.version, payload),
                )
                if (readCacheEnvelope(file, replacement.namespace, key).version != replacement.version) {
                    throw IllegalStateException("Staged cache entry has the wrong version")
                }
                call.resolve(JSObject().put("success", true))
            } catch (e: Exception) {
                pendingReplacements.remove(replacementId)
                try {
                    replacement.storage.close()
                } catch (cleanupError: Exception) {
                    e.addSuppressed(cleanupError)
                }
                throw e
            }
        }
    }

    // invalidateBootPrefetch runs twice: on the caller thread to cancel prefetches launched before
    // this was queued, and again on the executor to cancel any launched while it waited. The
    // replacement is removed up front, so an id can be committed at most once whatever the
    // outcome.
    fun commitCacheReplacement(call: PluginCall) {
        invalidateBootPrefetch()
        runCacheOperation(call, "commit cache replacement") {
            invalidateBootPrefetch()
            val replacementId = requireCacheString(call.getString("replacementId", null), "replacementId")
            val replacement = pendingReplacements.remove(replacementId)
                ?: throw IllegalStateException("Cache replacement has expired")
            var published = false
            var publishedDir: File? = null
            try {
                // Example: begin captured epoch 0 for both paths; a namespace-wide clear then set
                // the namespace path to 1; commit sees 1 versus 0 and throws, and the finally
                // block closes the staged directory.
                if (
                    replacement.clearEpoch != clearEpoch(replacement.namespace, replacement.partition) ||
                    replacement.namespaceClearEpoch != clearEpoch(replacement.namespace, null)
                ) {
                    throw IllegalStateException("Cache namespace was cleared during replacement")
                }
                val namespaceDir = ensureNamespaceDirectory(
                    replacement.namespace,
                    replacement.partition,
                )
                // Leftover generations and staging files are removed before the new one is moved
                // in, keeping the currently active generation; an unknown name in the directory
                // throws here.
                val existingPointer = readCachePointer(namespaceDir, replacement.namespace)
                cleanupCacheGenerations(namespaceDir, existingPointer?.generation)
                // readCachePointer only accepts names matching CACHE_GENERATION_PATTERN, so the
                // pointer check below passes only when replacementId has that lowercase hyphenated
                // UUID shape.
                val generationName = "$CACHE_GENERATION_PREFIX$replacementId"
                val targetDir = File(namespaceDir, generationName)
                // Recorded before the rename so that if anything before publication fails, the
                // finally block deletes whatever arrived at the target path.
                publishedDir = targetDir
                renameFile(replacement.storage.directory.absolutePath, targetDir.absolutePath)
                publishGeneration(
                    namespaceDir,
                    CachePointer(replacement.namespace, replacement.version, generationName),
                )
                // From here the pointer may already name the new generation, so a later failure
                // must not delete it.
                published = true
                if (
                    readCachePointer(namespaceDir, replacement.namespace)
                        != CachePointer(replacement.namespace, replacement.version, generationName)
                ) {
                    throw IllegalStateException("Active cache generation pointer did not verify")
                }
                // With the new generation active, the previously active one is now removed as
                // inactive.
                cleanupCacheGenerations(namespaceDir, generationName)
                call.resolve(JSObject().put("success", true))
            } finally {
                replacement.storage.close()
                if (!published) publishedDir?.let { deleteCacheTree(it, "unpublished cache generation") }
            }
        }
    }

    // Unknown, committed or already failed ids are not an error; they resolve with aborted set to
    // false.
    fun abortCacheReplacement(call: PluginCall) {
        runCacheOperation(call, "abort cache replacement") {
            val replacementId = requireCacheString(call.getString("replacementId", null), "replacementId")
            val replacement = pendingReplacements.remove(replacementId)
            replacement?.storage?.close()
            call.resolve(JSObject().put("aborted", replacement != null))
        }
    }

    // Removes every partition directory of a namespace that is not named in the keep list; an
    // empty list removes all of them. Generation directories and files at the namespace level are
    // left alone.
    fun pruneCachePartitions(call: PluginCall) {
        invalidateBootPrefetch()
        runCacheOperation(call, "prune cache partitions") {
            invalidateBootPrefetch()
            val namespace = requireCacheString(call.getString("namespace", null), "namespace")
            val partitions = call.getArray("partitions")
                ?: throw IllegalStateException("partitions are required")
            val namespaceDir = cacheNamespaceDirectory(namespace)
            val keepPartitionNames = HashSet<String>()
            for (index in 0 until partitions.length()) {
                val partition = requireCacheString(partitions.opt(index) as? String, "partition")
                // Names are compared in hashed form, as cacheNamespaceDirectory builds them,
                // because that is how partition directories are named on disk.
                keepPartitionNames.add(cacheNamespaceDirectory(namespace, partition).name)
            }
            // Bumping the namespace path epoch makes any replacement begun earlier for this
            // namespace, partitioned or not, fail at commit, since commit compares
            // namespaceClearEpoch too.
            clearEpochs[namespaceDir.absolutePath] = clearEpoch(namespace) + 1
            if (namespaceDir.exists()) {
                val namespaceMarker = File(namespaceDir, CACHE_NAMESPACE_FILE)
                if (!namespaceMarker.exists()) {
                    // A namespace directory without its identity marker is treated as unfinished
                    // and deleted completely.
                    deleteCacheTree(namespaceDir, "incomplete cache namespace")
                } else {
                    validateNamespaceMarker(namespaceMarker, namespace)
                    val partitionDirs = namespaceDir.listFiles()
                        ?: throw IllegalStateException("Could not inspect cache namespace")
                    for (partitionDir in partitionDirs) {
                        if (partitionDir.name.startsWith(CACHE_PARTITION_PREFIX) && partitionDir.name !in keepPartitionNames) {
                            deleteCacheTree(partitionDir, "unused cache partition")
                        }
                    }
                }
            }
            call.resolve(JSObject().put("success", true))
        }
    }

    // Clears a partition directory, or with no partition the namespace directory including all its
    // partitions. With a generation argument the clear happens only if that generation is still
    // active; otherwise it resolves success without deleting or bumping any epoch.
    fun clearCacheNamespace(call: PluginCall) {
        val namespace = call.getString("namespace", null)
        val namespaceValue: String
        val partitionValue: String?
        try {
            namespaceValue = requireCacheString(namespace, "namespace")
            partitionValue = call.getString("partition", null)?.let {
                requireCacheString(it, "partition")
            }
        } catch (e: Exception) {
            call.reject(e.message ?: "Invalid cache namespace", null, e, null)
            return
        }
        invalidateBootPrefetch()
        runCacheOperation(call, "clear cache namespace") {
            invalidateBootPrefetch()
            val namespaceDir = cacheNamespaceDirectory(namespaceValue, partitionValue)
            val expectedGeneration = call.getString("generation", null)
            if (expectedGeneration != null) {
                // A missing directory or a missing pointer counts as not current, so nothing is
                // cleared.
                val current = namespaceDir.exists() && readCachePointer(namespaceDir, namespaceValue)
                    ?.generation == expectedGeneration
                if (!current) {
                    call.resolve(JSObject().put("success", true))
                    return@runCacheOperation
                }
            }
            // The epoch moves even if the directory does not exist, so a replacement begun earlier
            // for this exact path still fails at commit.
            clearEpochs[namespaceDir.absolutePath] = clearEpoch(namespaceValue, partitionValue) + 1
            if (namespaceDir.exists()) {
                if (!namespaceDir.isDirectory) throw IllegalStateException("Cache namespace is not a directory")
                // The marker is validated first, so a directory whose marker is missing or names
                // another namespace makes the clear throw and reject instead of deleting.
                clearNamespaceDirectory(namespaceDir, namespaceValue)
            }
            call.resolve(JSObject().put("success", true))
        }
    }

    // Replaces all entries of a namespace or partition in one call by writing a fresh generation.
    // Arguments are checked on the caller thread; the entries themselves are parsed on the
    // executor, so their errors reject through runCacheOperation.
    fun replaceCacheEntries(call: PluginCall) {
        val namespace = call.getString("namespace", null)
        val version = call.getInt("version", null)
        val entries = call.getArray("entries")
        val namespaceValue: String
        val cacheVersion: Int
        val entryArray: JSArray
        val partitionValue: String?
        try {
            namespaceValue = requireCacheString(namespace, "namespace")
            cacheVersion = version ?: throw IllegalArgumentException("version is required")
            entryArray = entries ?: throw IllegalArgumentException("entries are required")
            partitionValue = call.getString("partition", null)?.let {
                requireCacheString(it, "partition")
            }
        } catch (e: Exception) {
            call.reject(e.message ?: "Invalid cache replacement", null, e, null)
            return
        }
        invalidateBootPrefetch()
        runCacheOperation(call, "replace cache entries") {
            invalidateBootPrefetch()
            // An empty array is accepted and publishes an empty generation.
            val replacements = parseCacheReplacements(entryArray)
            var namespaceDir = ensureNamespaceDirectory(namespaceValue, partitionValue)
            var existingPointer = readCachePointer(namespaceDir, namespaceValue)
            // A version change wipes the directory and recreates it with a new marker. At
            // namespace level this also deletes every partition beneath it.
            if (existingPointer != null && existingPointer.version != cacheVersion) {
                clearNamespaceDirectory(namespaceDir, namespaceValue)
                namespaceDir = ensureNamespaceDirectory(namespaceValue, partitionValue)
                existingPointer = null
            }
            // A pointer naming an absent generation directory is not repaired here; the call fails
            // and the directory is left as found.
            if (existingPointer != null && !File(namespaceDir, existingPointer.generation).isDirectory) {
                throw IllegalStateException("Active cache generation is missing")
            }
            // Any name other than the marker, the pointer, their staging files, partition
            // directories or generation directories makes this throw.
            cleanupCacheGenerations(namespaceDir, existingPointer?.generation)
            // UUID.toString yields lowercase hex with hyphens, which matches
            // CACHE_GENERATION_PATTERN.
            val generationName = "$CACHE_GENERATION_PREFIX${UUID.randomUUID()}"
            val generationDir = File(namespaceDir, generationName)
            // mkdir fails if the name already exists, so an existing directory is never reused as
            // the new generation.
            if (!generationDir.mkdir()) {
                throw IOException("Could not create cache generation")
            }
            val temporaryPointer = File(namespaceDir, CACHE_ACTIVE_TEMP_FILE)
            var published = false
            try {
                for (replacement in replacements) {
                    val entryFile = cacheEntryFile(generationDir, replacement.key)
                    // Each entry is fsynced and read back before the pointer is written, so the
                    // pointer never names a generation whose files were not fully written.
                    writeSyncedJson(
                        entryFile,
                        cacheEnvelopeJson(namespaceValue, replacement.key, cacheVersion, replacement.payload),
                    )
                    if (readCacheEnvelope(entryFile, namespaceValue, replacement.key).version != cacheVersion) {
                        throw IllegalStateException("Staged cache entry has the wrong version")
                    }
                }
                // cleanupCacheGenerations already removed any leftover temp pointer; this checks
                // the path again right before writing it.
                if (temporaryPointer.exists()) {
                    deleteCacheTree(temporaryPointer, "abandoned cache pointer")
                }
                val pointer = CachePointer(namespaceValue, cacheVersion, generationName)
                writeSyncedJson(temporaryPointer, cachePointerJson(pointer))
                val stagedPointer = readJson(temporaryPointer, "Staged cache generation pointer")
                requireExactJsonKeys(
                    stagedPointer,
                    setOf("generation", "namespace", "version"),
                    "Staged cache generation pointer",
                )
                if (
                    requireJsonString(stagedPointer, "namespace", "Staged cache generation pointer") != namespaceValue ||
                    requireJsonInt(stagedPointer, "version", "Staged cache generation pointer") != cacheVersion ||
                    requireJsonString(stagedPointer, "generation", "Staged cache generation pointer") != generationName
                ) {
                    throw IllegalStateException("Staged cache generation pointer did not verify")
                }
                // The rename replaces active.json in one step; readers, serialized by cacheLock,
                // see either the old or the new pointer.
                renameFile(temporaryPointer.absolutePath, File(namespaceDir, CACHE_ACTIVE_FILE).absolutePath)
                published = true
                // After published is set, a failure still keeps the new generation because the
                // pointer on disk may name it.
                if (readCachePointer(namespaceDir, namespaceValue) != pointer) {
                    throw IllegalStateException("Active cache generation pointer did not verify")
                }
                cleanupCacheGenerations(namespaceDir, generationName)
                call.resolve(JSObject().put("success", true))
            } catch (e: Throwable) {
                // Only before publication are the new generation and the temp pointer removed; the
                // previous active generation is untouched in that case.
                if (!published) {
                    try {
                        deleteCacheTree(generationDir, "unpublished cache generation")
                    } catch (cleanupError: Throwable) {
                        e.addSuppressed(cleanupError)
                    }
                    try {
                        deleteCacheTree(temporaryPointer, "unpublished cache pointer")
                    } catch (cleanupError: Throwable) {
                        e.addSuppressed(cleanupError)
                    }
                }
                throw e
            }
        }
    }

    companion object {
        /**
         * Layout: cacheDir/payload-cache/<hex SHA-256 of "namespace\0"+namespace>/, optionally
         * partition-<hex SHA-256 of "partition\0"+partition>/, each with namespace.json,
         * active.json and generation-<uuid>/ directories holding <hex SHA-256 of "key\0"+key>.json
         * files.
         */
        private const val PAYLOAD_CACHE_DIR = "payload-cache"
        private const val CACHE_NAMESPACE_FILE = "namespace.json"
        private const val CACHE_ACTIVE_FILE = "active.json"
        private const val CACHE_ACTIVE_TEMP_FILE = "active.json.tmp"
        private const val CACHE_NAMESPACE_TEMP_FILE = "namespace.json.tmp"
        private const val CACHE_GENERATION_PREFIX = "generation-"
        private const val CACHE_PARTITION_PREFIX = "partition-"
        /**
         * Accepts only "generation-" followed by a lowercase hyphenated UUID; uppercase hex or any
         * other suffix is rejected as a pointer target and as a directory name during cleanup.
         */
        private val CACHE_GENERATION_PATTERN = Regex("^generation-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        /**
         * An entry file must have exactly these four top-level keys, no more and no fewer.
         */
        private val CACHE_ENTRY_KEYS = setOf("key", "namespace", "payload", "version")
        private const val MAX_BATCH_READ_KEYS = 64
        private const val PREFETCH_PREFS_NAME = "saf_boot_cache"
        private const val PREFETCH_PARTITIONS_KEY = "cache_partitions"
        /**
         * Caps the boot hint list both when reading saved preferences and when recording a new
         * key.
         */
        private const val MAX_PREFETCH_PARTITIONS = 4
        /**
         * Lives in the companion, so every instance shares it; keyed by the absolute path of a
         * namespace or partition directory, missing meaning 0. It is only read or written under
         * cacheLock and is kept in memory only.
         */
        private val clearEpochs = mutableMapOf<String, Long>()
        /**
         * Shared by all instances and by withCacheLock callers, so disk work on the cache never
         * interleaves.
         */
        private val cacheLock = Object()

        /**
         * Lets code outside this class run a block under the same lock that every cache operation
         * takes.
         */
        internal fun <T> withCacheLock(block: () -> T): T = synchronized(cacheLock) { block() }

        /**
         * Reads every entry of the active generation. Files are sorted by name, so entries come
         * back in hashed-filename order, not key order. Any file that is not a .json entry, whose
         * name does not hash from its key, or that repeats a key makes the whole tree deleted and
         * the error rethrown.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        internal fun executeReadCachePartition(
            context: Context,
            validNamespace: String,
            version: Int,
            partition: String?,
        ): JSObject {
            val activeGeneration = resolveActiveGeneration(context, validNamespace, version, partition, null)
            if (activeGeneration is ActiveGeneration.Terminated) {
                return JSObject().put("status", activeGeneration.status)
            }
            val readyGeneration = activeGeneration as ActiveGeneration.Ready
            try {
                val files = readyGeneration.generationDir.listFiles()
                    ?: throw IOException("Could not inspect cache generation")
                files.sortBy { it.name }
                val entries = JSArray()
                val keys = HashSet<String>(files.size)
                // One digest instance is reused for every file; cacheDigest resets it before each
                // use.
                val digest = MessageDigest.getInstance("SHA-256")
                for (file in files) {
                    val (key, envelope) = readPartitionCacheEnvelope(file, validNamespace, digest)
                    if (!keys.add(key)) {
                        throw IllegalStateException("Duplicate cache entry key: $key")
                    }
                    // One stale entry discards the whole directory, even when earlier files
                    // already matched.
                    if (envelope.version != version) {
                        clearNamespaceDirectory(readyGeneration.directory, validNamespace)
                        return JSObject().put("status", "discarded")
                    }
                    entries.put(
                        JSObject()
                            .put("key", key)
                            .put("payload", envelope.payload),
                    )
                }
                return JSObject()
                    .put("status", "ready")
                    .put("generation", readyGeneration.pointer.generation)
                    .put("entries", entries)
            } catch (e: Throwable) {
                try {
                    deleteCacheTree(readyGeneration.directory, "invalid cache namespace")
                } catch (cleanupError: Throwable) {
                    e.addSuppressed(cleanupError)
                }
                throw e
            }
        }

        /**
         * Tolerant parse of the saved boot hint: any failure yields an empty list. Non-object
         * items, empty namespaces and items without "version" are skipped; an empty partition
         * string becomes null. Example: [{"namespace":"a","version":2,"partition":""}] gives (a,
         * null, 2). A non-numeric version makes getInt throw, which empties the whole result.
         */
        internal fun readSavedPartitionKeys(context: Context): List<PartitionPrefetchKey> {
            val preferences = try {
                context.getSharedPreferences(PREFETCH_PREFS_NAME, Context.MODE_PRIVATE)
            } catch (e: Throwable) {
                null
            } ?: return emptyList()
            val saved = preferences.getString(PREFETCH_PARTITIONS_KEY, null) ?: return emptyList()
            return try {
                val array = JSONArray(saved)
                val keys = ArrayList<PartitionPrefetchKey>(array.length().coerceAtMost(MAX_PREFETCH_PARTITIONS))
                for (index in 0 until array.length()) {
                    val entry = array.optJSONObject(index) ?: continue
                    val namespace = entry.optString("namespace", "")
                    if (namespace.isEmpty() || !entry.has("version")) continue
                    val partition = if (!entry.isNull("partition")) {
                        entry.optString("partition", "").takeIf { it.isNotEmpty() }
                    } else {
                        null
                    }
                    keys.add(PartitionPrefetchKey(namespace, partition, entry.getInt("version")))
                    if (keys.size >= MAX_PREFETCH_PARTITIONS) break
                }
                keys
            } catch (e: Throwable) {
                emptyList()
            }
        }

        /**
         * Checks run in this order: directory exists, is a directory, has a valid marker, has a
         * pointer, pointer version matches, expected generation matches, generation directory
         * exists. Version is checked before generation, so a stale version is discarded even when
         * the caller names a generation. A missing pointer returns "missing" and leaves the
         * directory in place.
         */
        private fun resolveActiveGeneration(
            context: Context,
            namespace: String,
            version: Int,
            partition: String?,
            expectedGeneration: String?,
        ): ActiveGeneration {
            val namespaceDir = cacheNamespaceDirectory(context, namespace, partition)
            if (!namespaceDir.exists()) return ActiveGeneration.Terminated("missing")
            try {
                if (!namespaceDir.isDirectory) throw IllegalStateException("Cache namespace is not a directory")
                val marker = File(namespaceDir, CACHE_NAMESPACE_FILE)
                if (!marker.exists()) {
                    deleteCacheTree(namespaceDir, "incomplete cache namespace")
                    return ActiveGeneration.Terminated("missing")
                }
                validateNamespaceMarker(marker, namespace)
                val pointer = readCachePointer(namespaceDir, namespace)
                    ?: return ActiveGeneration.Terminated("missing")
                if (pointer.version != version) {
                    clearNamespaceDirectory(namespaceDir, namespace)
                    return ActiveGeneration.Terminated("discarded")
                }
                if (expectedGeneration != null && expectedGeneration != pointer.generation) {
                    return ActiveGeneration.Terminated("superseded")
                }
                val generationDir = File(namespaceDir, pointer.generation)
                if (!generationDir.exists()) {
                    clearNamespaceDirectory(namespaceDir, namespace)
                    return ActiveGeneration.Terminated("missing")
                }
                if (!generationDir.isDirectory) {
                    throw IllegalStateException("Active cache generation is missing")
                }
                return ActiveGeneration.Ready(namespaceDir, pointer, generationDir)
            } catch (e: Throwable) {
                try {
                    deleteCacheTree(namespaceDir, "invalid cache namespace")
                } catch (cleanupError: Throwable) {
                    e.addSuppressed(cleanupError)
                }
                throw e
            }
        }

        /**
         * Namespace and partition names go through SHA-256 with a distinct prefix each, so raw
         * names never become path segments.
         */
        private fun cacheNamespaceDirectory(context: Context, namespace: String, partition: String? = null): File {
            val namespaceDir = File(
                File(context.cacheDir, PAYLOAD_CACHE_DIR),
                cacheDigest("namespace\u0000$namespace"),
            )
            return partition?.let {
                File(namespaceDir, CACHE_PARTITION_PREFIX + cacheDigest("partition\u0000$it"))
            } ?: namespaceDir
        }

        /**
         * Resets the digest so a shared instance can be reused. Each byte becomes two lowercase
         * hex digits, giving 64 characters: byte -1 masks to 0xff and prints "ff", byte 10 prints
         * "0a".
         */
        private fun cacheDigest(value: String, digest: MessageDigest = MessageDigest.getInstance("SHA-256")): String {
            digest.reset()
            return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { byte ->
                byte.toInt().and(0xff).toString(16).padStart(2, '0')
            }
        }

        /**
         * Deletes only when the marker inside names this namespace; a missing or mismatched marker
         * throws instead.
         */
        private fun clearNamespaceDirectory(namespaceDir: File, namespace: String) {
            validateNamespaceMarker(File(namespaceDir, CACHE_NAMESPACE_FILE), namespace)
            deleteCacheTree(namespaceDir, "cache namespace")
        }

        /**
         * No-op when the path is absent. deleteRecursively can report false even though the path
         * is gone, so existence is checked again before failing.
         */
        private fun deleteCacheTree(path: File, label: String) {
            if (path.exists() && !path.deleteRecursively() && path.exists()) {
                throw IOException("Could not delete $label")
            }
        }

        /**
         * Returns null only when active.json is absent; any other defect, such as an extra key,
         * wrong namespace or generation name outside the pattern, throws.
         */
        private fun readCachePointer(namespaceDir: File, namespace: String): CachePointer? {
            val pointerFile = File(namespaceDir, CACHE_ACTIVE_FILE)
            if (!pointerFile.exists()) return null
            val obj = readJson(pointerFile, "Cache generation pointer")
            requireExactJsonKeys(obj, setOf("generation", "namespace", "version"), "Cache generation pointer")
            val pointerNamespace = requireJsonString(obj, "namespace", "Cache generation pointer")
            if (pointerNamespace != namespace) {
                throw IllegalStateException("Cache generation pointer has the wrong namespace")
            }
            val generation = requireJsonString(obj, "generation", "Cache generation pointer")
            if (!CACHE_GENERATION_PATTERN.matches(generation)) {
                throw IllegalStateException("Cache generation pointer has an invalid generation")
            }
            return CachePointer(
                pointerNamespace,
                requireJsonInt(obj, "version", "Cache generation pointer"),
                generation,
            )
        }

        /**
         * Distinguishes missing, empty and unparseable files in the error text; an empty file
         * fails before JSON parsing.
         */
        private fun readJson(file: File, label: String): JSONObject {
            if (!file.isFile) throw IllegalStateException("$label is missing")
            val text = file.readText(Charsets.UTF_8)
            if (text.isEmpty()) throw IllegalStateException("$label is empty")
            return try {
                JSONObject(text)
            } catch (e: Exception) {
                throw IllegalStateException("$label is not valid JSON", e)
            }
        }

        /**
         * Unlike readCacheEnvelope, the key is taken from the file content and then checked
         * against the filename, which is how partition reads learn keys.
         */
        private fun readPartitionCacheEnvelope(
            file: File,
            namespace: String,
            digest: MessageDigest,
        ): Pair<String, CacheEnvelope> {
            if (!file.isFile || !file.name.endsWith(".json")) {
                throw IllegalStateException("Cache generation contains an unexpected file: ${file.name}")
            }
            val obj = readJson(file, "Cache entry")
            requireExactJsonKeys(obj, CACHE_ENTRY_KEYS, "Cache entry")
            if (requireJsonString(obj, "namespace", "Cache entry") != namespace) {
                throw IllegalStateException("Cache entry has the wrong namespace")
            }
            val key = requireJsonString(obj, "key", "Cache entry")
            if (file.name != cacheDigest("key\u0000$key", digest) + ".json") {
                throw IllegalStateException("Cache entry key does not match its filename")
            }
            val payload = obj.opt("payload") as? JSONObject
                ?: throw IllegalStateException("Cache entry payload must be an object")
            val envelope = CacheEnvelope(requireJsonInt(obj, "version", "Cache entry"), payload)
            return key to envelope
        }

        /**
         * Compares key sets ignoring order. Example: expected {namespace} against {namespace,
         * extra} fails.
         */
        private fun requireExactJsonKeys(obj: JSONObject, expected: Set<String>, label: String) {
            val actual = LinkedHashSet<String>()
            val keys = obj.keys()
            while (keys.hasNext()) actual.add(keys.next())
            if (actual != expected) throw IllegalStateException("$label has an invalid shape")
        }

        /**
         * Accepts only whole numbers that fit an Int. Example: 3.0 gives 3; 3.5 truncates to 3 but
         * 3.0 differs from 3.5 and throws; 4294967296 truncates to 0 and throws; NaN or infinity
         * throw; the string "3" is not a Number and throws.
         */
        private fun requireJsonInt(obj: JSONObject, key: String, label: String): Int {
            val value = obj.opt(key) as? Number ?: throw IllegalStateException("$label $key is invalid")
            val asFloat = value.toDouble()
            val asInt = value.toInt()
            if (!asFloat.isFinite() || asFloat != asInt.toDouble()) {
                throw IllegalStateException("$label $key is invalid")
            }
            return asInt
        }

        /**
         * Non-string values and empty strings both throw.
         */
        private fun requireJsonString(obj: JSONObject, key: String, label: String): String =
            (obj.opt(key) as? String)?.takeIf(String::isNotEmpty)
                ?: throw IllegalStateException("$label $key is invalid")

        /**
         * The marker must be exactly {"namespace": namespace}; this check is what ties a hashed
         * directory name to its namespace.
         */
        private fun validateNamespaceMarker(file: File, namespace: String) {
            val obj = readJson(file, "Cache namespace marker")
            requireExactJsonKeys(obj, setOf("namespace"), "Cache namespace marker")
            if (requireJsonString(obj, "namespace", "Cache namespace marker") != namespace) {
                throw IllegalStateException("Cache namespace does not match its directory")
            }
        }
    }

    // Instance entry points delegate to the companion using this instance's context.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun executeReadCachePartition(namespace: String, version: Int, partition: String?): JSObject =
        Companion.executeReadCachePartition(context, namespace, version, partition)

    private fun resolveActiveGeneration(
        namespace: String,
        version: Int,
        partition: String?,
        expectedGeneration: String?,
    ): ActiveGeneration = Companion.resolveActiveGeneration(context, namespace, version, partition, expectedGeneration)

    private fun readSavedPartitionKeys(): List<PartitionPrefetchKey> = Companion.readSavedPartitionKeys(context)

    // Moves a newly read key to the front and keeps at most MAX_PREFETCH_PARTITIONS. Example:
    // current [B, C, D, E] and key A give [A, B, C, D]. A key already present leaves the order
    // unchanged. The epoch is checked again under the lock because an invalidation may land
    // between the first check and acquiring it.
    private fun recordPartitionKey(key: PartitionPrefetchKey, launchedEpoch: Long) {
        if (stopped || prefetchEpoch.get() != launchedEpoch) return
        val updatedKeys = synchronized(prefetchLock) {
            if (stopped || prefetchEpoch.get() != launchedEpoch) return@synchronized null
            val current = recordedPartitionKeys ?: readSavedPartitionKeys()
            if (key in current) {
                recordedPartitionKeys = current
                return@synchronized null
            }
            ArrayList<PartitionPrefetchKey>(MAX_PREFETCH_PARTITIONS).apply {
                add(key)
                for (savedKey in current) {
                    if (savedKey != key && size < MAX_PREFETCH_PARTITIONS) add(savedKey)
                }
            }.also { recordedPartitionKeys = it }
        } ?: return
        // Written outside prefetchLock; apply stores the preference without waiting for disk, and
        // any failure is ignored.
        try {
            val array = JSONArray()
            updatedKeys.forEach { savedKey ->
                array.put(
                    JSONObject()
                        .put("namespace", savedKey.namespace)
                        .put("version", savedKey.version)
                        .also { entry ->
                            savedKey.partition?.let { entry.put("partition", it) }
                        },
                )
            }
            context.getSharedPreferences(PREFETCH_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFETCH_PARTITIONS_KEY, array.toString())
                .apply()
        } catch (e: Throwable) {
            // Saving the boot hint is best effort.
        }
    }

    // For each key a future is registered before the read so a concurrent readCachePartition can
    // find it. The read runs under cacheLock. If the cache stopped or the epoch moved, the future
    // is dropped and cancelled; returning at 945 skips the remaining keys.
    private fun runPrefetchKeys(keys: List<PartitionPrefetchKey>, launchedEpoch: Long) {
        for (key in keys) {
            val future = CompletableFuture<Result<JSObject>>()
            synchronized(prefetchLock) {
                if (stopped || prefetchEpoch.get() != launchedEpoch) return
                prefetchedPartitions[key] = future
            }
            try {
                val completed = synchronized(cacheLock) {
                    if (stopped || Thread.currentThread().isInterrupted || prefetchEpoch.get() != launchedEpoch) {
                        return@synchronized null
                    }
                    // runCatching turns a read failure into a failed Result, so the future
                    // completes normally and the failure reaches the caller through onFailure or
                    // getOrThrow.
                    runCatching {
                        executeReadCachePartition(key.namespace, key.version, key.partition)
                    }
                }
                if (completed != null) {
                    future.complete(completed)
                    continue
                }
                // remove(key, future) removes only this future, not one that another launch may
                // have registered under the same key.
                synchronized(prefetchLock) { prefetchedPartitions.remove(key, future) }
                future.cancel(false)
            } catch (e: Throwable) {
                synchronized(prefetchLock) { prefetchedPartitions.remove(key, future) }
                future.completeExceptionally(e)
            }
        }
    }

    // Null and empty strings are rejected; whitespace-only values pass.
    private fun requireCacheString(value: String?, field: String): String {
        if (value.isNullOrEmpty()) throw IllegalArgumentException("$field must not be empty")
        return value
    }

    // Each item must be exactly {key, payload}, with a non-empty string key and an object payload;
    // indexes in messages start at 1. Duplicate keys are rejected first, so the filename check
    // only fires when two different keys hash to the same name.
    @Throws(JSONException::class)
    private fun parseCacheReplacements(entries: JSArray): List<CacheReplacement> {
        val result = ArrayList<CacheReplacement>(entries.length())
        val keys = LinkedHashSet<String>()
        val filenames = LinkedHashMap<String, String>()
        for (index in 0 until entries.length()) {
            val obj = entries.opt(index) as? JSONObject
                ?: throw IllegalArgumentException("Cache replacement ${index + 1} must be an object")
            requireExactJsonKeys(obj, setOf("key", "payload"), "Cache replacement ${index + 1}")
            val key = requireJsonString(obj, "key", "Cache replacement ${index + 1}")
            if (!keys.add(key)) throw IllegalArgumentException("Duplicate cache entry key: $key")
            val filename = cacheDigest("key\u0000$key", MessageDigest.getInstance("SHA-256"))
            val previousKey = filenames.put(filename, key)
            if (previousKey != null && previousKey != key) {
                throw IllegalStateException("Cache entry filename collision")
            }
            val payload = obj.opt("payload") as? JSONObject
                ?: throw IllegalArgumentException("Cache replacement ${index + 1} payload must be an object")
            // The payload is reparsed from its string form, so later changes to the call's object
            // do not reach the written entry.
            result.add(CacheReplacement(key, JSONObject(payload.toString())))
        }
        return result
    }

    // For lookups by a known key: the key stored in the file must equal the requested one, so a
    // file holding another key's data fails.
    private fun readCacheEnvelope(file: File, namespace: String, key: String): CacheEnvelope {
        val obj = readJson(file, "Cache entry")
        requireExactJsonKeys(obj, CACHE_ENTRY_KEYS, "Cache entry")
        if (requireJsonString(obj, "namespace", "Cache entry") != namespace) {
            throw IllegalStateException("Cache entry has the wrong namespace")
        }
        if (requireJsonString(obj, "key", "Cache entry") != key) {
            throw IllegalStateException("Cache entry key does not match its filename")
        }
        val payload = obj.opt("payload") as? JSONObject
            ?: throw IllegalStateException("Cache entry payload must be an object")
        return CacheEnvelope(requireJsonInt(obj, "version", "Cache entry"), payload)
    }

    // Truncates and rewrites the file, then fsyncs before closing so the bytes are on disk before
    // any rename publishes them. A directory at the path is refused.
    private fun writeSyncedJson(file: File, value: JSONObject) {
        if (file.exists() && !file.isFile) throw IOException("Cache path is not a file: ${file.name}")
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        FileOutputStream(file, false).use { output ->
            output.write(bytes)
            output.flush()
            output.fd.sync()
        }
    }

    // Writes the pointer to active.json.tmp, reads it back and compares every field before
    // renaming it over active.json.
    private fun publishGeneration(namespaceDir: File, pointer: CachePointer) {
        val temporaryMarker = File(namespaceDir, CACHE_ACTIVE_TEMP_FILE)
        writeSyncedJson(temporaryMarker, cachePointerJson(pointer))
        val stagedPointer = readJson(temporaryMarker, "Staged cache generation pointer")
        requireExactJsonKeys(
            stagedPointer,
            setOf("namespace", "version", "generation"),
            "Staged cache generation pointer",
        )
        if (
            requireJsonString(stagedPointer, "namespace", "Cache pointer") != pointer.namespace ||
            requireJsonInt(stagedPointer, "version", "Cache pointer") != pointer.version ||
            requireJsonString(stagedPointer, "generation", "Cache pointer") != pointer.generation
        ) {
            throw IllegalStateException("Staged cache generation pointer did not verify")
        }
        // Replaces active.json in one step; until this rename the old pointer stays in force.
        renameFile(temporaryMarker.absolutePath, File(namespaceDir, CACHE_ACTIVE_FILE).absolutePath)
    }

    private fun validateNamespaceMarker(file: File, namespace: String) {
        val obj = readJson(file, "Cache namespace marker")
        requireExactJsonKeys(obj, setOf("namespace"), "Cache namespace marker")
        if (requireJsonString(obj, "namespace", "Cache namespace marker") != namespace) {
            throw IllegalStateException("Cache namespace does not match its directory")
        }
    }

    private fun readCachePointer(namespaceDir: File, namespace: String): CachePointer? {
        val pointerFile = File(namespaceDir, CACHE_ACTIVE_FILE)
        if (!pointerFile.exists()) return null
        val obj = readJson(pointerFile, "Cache generation pointer")
        requireExactJsonKeys(obj, setOf("namespace", "version", "generation"), "Cache generation pointer")
        val pointerNamespace = requireJsonString(obj, "namespace", "Cache generation pointer")
        if (pointerNamespace != namespace) {
            throw IllegalStateException("Cache generation pointer has the wrong namespace")
        }
        val generation = requireJsonString(obj, "generation", "Cache generation pointer")
        if (!CACHE_GENERATION_PATTERN.matches(generation)) {
            throw IllegalStateException("Cache generation pointer has an invalid generation")
        }
        return CachePointer(
            pointerNamespace,
            requireJsonInt(obj, "version", "Cache generation pointer"),
            generation,
        )
    }

    // Each name is sorted in this order: marker and pointer are kept, temp files deleted,
    // partition directories kept, then anything not matching the generation pattern or not a
    // directory throws, and generation directories other than activeGeneration are deleted. With
    // null activeGeneration every generation directory is deleted.
    private fun cleanupCacheGenerations(namespaceDir: File, activeGeneration: String?) {
        val entries = namespaceDir.listFiles()
            ?: throw IOException("Could not inspect cache namespace")
        for (entry in entries) {
            when {
                entry.name == CACHE_NAMESPACE_FILE -> Unit
                entry.name == CACHE_ACTIVE_FILE -> Unit
                entry.name == CACHE_ACTIVE_TEMP_FILE -> deleteCacheTree(entry, "abandoned cache staging file")
                entry.name == CACHE_NAMESPACE_TEMP_FILE -> deleteCacheTree(entry, "abandoned cache staging file")
                entry.name.startsWith(CACHE_PARTITION_PREFIX) -> Unit
                !CACHE_GENERATION_PATTERN.matches(entry.name) ->
                    throw IllegalStateException("Cache namespace contains an unknown file: ${entry.name}")
                !entry.isDirectory -> throw IllegalStateException("Cache generation is not a directory: ${entry.name}")
                entry.name != activeGeneration -> deleteCacheTree(entry, "inactive cache generation")
            }
        }
    }

    // The root shared by namespace directories and staged replacements.
    private fun cacheRoot(): File = File(context.cacheDir, PAYLOAD_CACHE_DIR)

    private fun cacheNamespaceDirectory(namespace: String, partition: String? = null): File {
        val namespaceDir = File(
            cacheRoot(),
            cacheDigest("namespace\u0000$namespace", MessageDigest.getInstance("SHA-256")),
        )
        return partition?.let {
            File(namespaceDir, CACHE_PARTITION_PREFIX + cacheDigest("partition\u0000$it", MessageDigest.getInstance("SHA-256")))
        } ?: namespaceDir
    }

    private fun cacheDigest(value: String, digest: MessageDigest = MessageDigest.getInstance("SHA-256")): String {
        digest.reset()
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { byte ->
            byte.toInt().and(0xff).toString(16).padStart(2, '0')
        }
    }

    // Entry filenames are the hashed key plus ".json", so any key string maps to a fixed-length
    // name.
    private fun cacheEntryFile(directory: File, key: String): File =
        File(directory, cacheDigest("key\u0000$key", MessageDigest.getInstance("SHA-256")) + ".json")

    private fun readPartitionCacheEnvelope(
        file: File,
        namespace: String,
        digest: MessageDigest,
    ): Pair<String, CacheEnvelope> {
        if (!file.isFile || !file.name.endsWith(".json")) {
            throw IllegalStateException("Cache generation contains an unexpected file: ${file.name}")
        }
        val obj = readJson(file, "Cache entry")
        requireExactJsonKeys(obj, CACHE_ENTRY_KEYS, "Cache entry")
        if (requireJsonString(obj, "namespace", "Cache entry") != namespace) {
            throw IllegalStateException("Cache entry has the wrong namespace")
        }
        val key = requireJsonString(obj, "key", "Cache entry")
        if (file.name != cacheDigest("key\u0000$key", digest) + ".json") {
            throw IllegalStateException("Cache entry key does not match its filename")
        }
        val payload = obj.opt("payload") as? JSONObject
            ?: throw IllegalStateException("Cache entry payload must be an object")
        val envelope = CacheEnvelope(requireJsonInt(obj, "version", "Cache entry"), payload)
        return key to envelope
    }

    private fun readJson(file: File, label: String): JSONObject {
        if (!file.isFile) throw IllegalStateException("$label is missing")
        val text = file.readText(Charsets.UTF_8)
        if (text.isEmpty()) throw IllegalStateException("$label is empty")
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            throw IllegalStateException("$label is not valid JSON", e)
        }
    }

    private fun requireExactJsonKeys(obj: JSONObject, expected: Set<String>, label: String) {
        val actual = LinkedHashSet<String>()
        val keys = obj.keys()
        while (keys.hasNext()) actual.add(keys.next())
        if (actual != expected) throw IllegalStateException("$label has an invalid shape")
    }

    private fun requireJsonString(obj: JSONObject, key: String, label: String): String =
        (obj.opt(key) as? String)?.takeIf(String::isNotEmpty)
            ?: throw IllegalStateException("$label $key is invalid")

    private fun requireJsonInt(obj: JSONObject, key: String, label: String): Int {
        val value = obj.opt(key) as? Number ?: throw IllegalStateException("$label $key is invalid")
        val asFloat = value.toDouble()
        val asInt = value.toInt()
        if (!asFloat.isFinite() || asFloat != asInt.toDouble()) {
            throw IllegalStateException("$label $key is invalid")
        }
        return asInt
    }

    private fun cacheEnvelopeJson(
        namespace: String,
        key: String,
        version: Int,
        payload: JSONObject,
    ): JSONObject = JSONObject()
        .put("namespace", namespace)
        .put("key", key)
        .put("version", version)
        .put("payload", payload)

    private fun cachePointerJson(pointer: CachePointer): JSONObject = JSONObject()
        .put("namespace", pointer.namespace)
        .put("version", pointer.version)
        .put("generation", pointer.generation)

    // Paths never cleared or pruned in this process read as 0.
    private fun clearEpoch(namespace: String, partition: String? = null): Long =
        clearEpochs[cacheNamespaceDirectory(namespace, partition).absolutePath] ?: 0

    private fun clearNamespaceDirectory(namespaceDir: File, namespace: String) {
        validateNamespaceMarker(File(namespaceDir, CACHE_NAMESPACE_FILE), namespace)
        deleteCacheTree(namespaceDir, "cache namespace")
    }

    private fun deleteCacheTree(path: File, label: String) {
        if (path.exists() && !path.deleteRecursively() && path.exists()) {
            throw IOException("Could not delete $label")
        }
    }

    // For a partition, the parent namespace directory and marker are ensured first. A directory
    // without a marker may hold only an abandoned temp marker; any other content throws rather
    // than being adopted. The marker is written to a temp file, validated, renamed and validated
    // again.
    private fun ensureNamespaceDirectory(namespace: String, partition: String? = null): File {
        if (partition != null) {
            ensureNamespaceDirectory(namespace)
        }
        ensureDirectory(cacheRoot(), "cache root")
        val namespaceDir = cacheNamespaceDirectory(namespace, partition)
        val namespaceDirExisted = namespaceDir.exists()
        ensureDirectory(namespaceDir, "cache namespace")
        val marker = File(namespaceDir, CACHE_NAMESPACE_FILE)
        if (marker.exists()) {
            validateNamespaceMarker(marker, namespace)
            return namespaceDir
        }
        try {
            val children = namespaceDir.listFiles()
                ?: throw IOException("Could not inspect cache namespace")
            for (child in children) {
                if (child.name != CACHE_NAMESPACE_TEMP_FILE) {
                    throw IllegalStateException("Cache namespace has data but no identity marker")
                }
                deleteCacheTree(child, "abandoned namespace marker")
            }
            val temporaryMarker = File(namespaceDir, CACHE_NAMESPACE_TEMP_FILE)
            writeSyncedJson(temporaryMarker, JSONObject().put("namespace", namespace))
            validateNamespaceMarker(temporaryMarker, namespace)
            renameFile(temporaryMarker.absolutePath, marker.absolutePath)
            validateNamespaceMarker(marker, namespace)
            return namespaceDir
        } catch (e: Throwable) {
            // Only a directory created by this call is removed on failure; an existing one is left
            // for inspection.
            if (!namespaceDirExisted) {
                try {
                    deleteCacheTree(namespaceDir, "incomplete cache namespace")
                } catch (cleanupError: Throwable) {
                    e.addSuppressed(cleanupError)
                }
            }
            throw e
        }
    }

    @Throws(IOException::class)
    private fun ensureDirectory(directory: File, label: String) {
        // mkdirs can return false when another creator won the race, so an existing directory
        // afterwards still counts as success.
        if (directory.exists()) {
            if (!directory.isDirectory) throw IllegalStateException("$label is not a directory")
        } else if (!directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Could not create $label")
        }
    }
}
