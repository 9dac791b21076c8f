/*
 * Exposes native storage, cache, transfer, thumbnail and progress-notification operations to the
 * web layer as the "SafBridge" Capacitor plugin. Most plugin methods hand the PluginCall to a
 * helper object that resolves or rejects it. Most helpers are built lazily on first use, so
 * handleOnDestroy stops only those that exist. load() eagerly builds Documents and ThumbnailStore,
 * starts boot prefetch unless SafBootPrefetch already has, and starts the thumbnail store on a
 * maintenance executor. Notification methods keep per-channel state in ProgressForegroundService,
 * and the two pickers return through named activity callbacks.
 */
package com.velrelia.launcher.safbridge

import android.Manifest
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The alias "notifications" is the key used by getPermissionState and requestPermissionForAlias
 * below, so it must match those strings exactly.
 */
@CapacitorPlugin(
    name = "SafBridge",
    permissions = [
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS]
        )
    ]
)
class SafBridgePlugin : Plugin() {
    /**
     * Handed to BackupSync, StagedArchives and TransferProgress so they can emit events to JS
     * listeners through this plugin's notifyListeners.
     */
    private val notify: (String, JSObject) -> Unit = { eventName, data ->
        notifyListeners(eventName, data)
    }

    /**
     * Each getter reads a Lazy delegate declared at the end of the class, and the first access
     * builds the helper. The delegates are kept as Lazy objects so isInitialized() can be checked
     * without creating anything.
     */
    private val rootDirectories: RootDirectories get() = rootDirectoriesLazy.value
    private val libraryScanner: LibraryScanner get() = libraryScannerLazy.value
    private val payloadCache: PayloadCache get() = payloadCacheLazy.value
    private val linkTls: LinkTls get() = linkTlsLazy.value
    private val backupSync: BackupSync get() = backupSyncLazy.value
    private val archives: StagedArchives get() = archivesLazy.value
    private val transferProgress: TransferProgress get() = transferProgressLazy.value
    private val downloads: TransferDownloads get() = downloadsLazy.value
    private val uploads: TransferUploads get() = uploadsLazy.value
    /**
     * Assigned only in load(). Reading it earlier, directly or through thumbnails or
     * runStartupMaintenance, throws UninitializedPropertyAccessException.
     */
    private lateinit var thumbnailStore: ThumbnailStore
    private val thumbnails: Thumbnails get() = thumbnailsLazy.value
    private val hltb: HltbDataset get() = hltbLazy.value
    private val streamingJsonHttp: StreamingJsonHttp get() = streamingJsonHttpLazy.value
    /** Checked by the deferred thumbnail store start so it does not run after the plugin
     *  is destroyed. Set true in handleOnDestroy. */
    @Volatile private var destroyed = false
    /**
     * Assigned in load(). handleOnDestroy calls documents.stop() without a check, so it relies on
     * load() having run.
     */
    private lateinit var documents: Documents

    override fun load() {
        super.load()
        // Cleared on each load so the deferred start below is not skipped by a flag left from an
        // earlier destroy.
        destroyed = false

        documents = Documents(context)
        // If SafBootPrefetch has already started, the per-helper prefetches are skipped.
        // warmDeferredLibraryBoot makes the same choice later.
        if (!SafBootPrefetch.isStarted()) {
            documents.startBootPrefetch()
            payloadCache.startBootPrefetch()
        }
        // On an unmount the volume's scans are cancelled, but only if the scanner exists, so a
        // volume event never builds a LibraryScanner just to cancel it. The third notifyListeners
        // argument, true, asks Capacitor to retain the event until a listener consumes it.
        val volumes = StorageVolumes { volumeId, mounted ->
            if (!mounted && libraryScannerLazy.isInitialized()) {
                libraryScanner.cancelVolume(volumeId)
            }
            notifyListeners(
                "storageVolumeChanged",
                JSObject().put("volumeId", volumeId).put("mounted", mounted),
                true,
            )
        }
        // The store is given volumes::receive as a callback. In this file that is the only input
        // StorageVolumes gets, so volume events reach the listener above only through the store.
        thumbnailStore = ThumbnailStore(context, volumes::receive)
        // Start the store off the main thread, unless the plugin was destroyed meanwhile.
        ThumbnailStore.thumbnailMaintenance.execute {
            // destroyed is @Volatile, so this executor thread sees the true written by
            // handleOnDestroy on another thread.
            if (!destroyed) {
                thumbnailStore.start()
            }
        }
    }

    override fun handleOnDestroy() {
        // Set before anything else so a start task still queued from load() sees it and does
        // nothing.
        destroyed = true
        super.handleOnDestroy()
        // documents and thumbnailStore are always stopped because load() created them. The lazy
        // helpers are stopped or cleared only when initialized, so teardown never constructs one.
        documents.stop()
        thumbnailStore.stop()
        if (libraryScannerLazy.isInitialized()) libraryScanner.stop()
        if (payloadCacheLazy.isInitialized()) payloadCache.stop()
        if (streamingJsonHttpLazy.isInitialized()) streamingJsonHttp.stop()
        if (linkTlsLazy.isInitialized()) linkTls.clear()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Downloads are resumed every time the host returns to the foreground.
        // startForegroundService does the same.
        Transfers.downloads.resume()
    }

    /** Path like "/storage/emulated/0/Games/ROMs/PS2" from SAF tree URI. */
    private fun getDisplayPath(uri: Uri): String {
        // Example: tree document id "primary:Games/ROMs/PS2" splits at the first colon into
        // "primary" and "Games/ROMs/PS2", giving "/storage/emulated/0/Games/ROMs/PS2". Another
        // volume name X gives "/storage/X/...". If parsing throws, the raw URI string is returned
        // instead.
        return try {
            val treeDocId = DocumentsContract.getTreeDocumentId(uri)
            val colon = treeDocId.indexOf(':')
            // No colon (-1) or a leading colon (0) means there is no volume prefix, so the id is
            // shown unchanged.
            if (colon <= 0) {
                treeDocId
            } else {
                val rawVolume = treeDocId.substring(0, colon)
                // Leading and trailing slashes are trimmed and any further colons become slashes.
                // "primary:" yields an empty rest, so the result is just the base path.
                val rest = treeDocId.substring(colon + 1).trim('/').replace(':', '/')
                val base = if (rawVolume.equals("primary", ignoreCase = true)) {
                    "/storage/emulated/0"
                } else {
                    "/storage/$rawVolume"
                }
                if (rest.isEmpty()) base else "$base/$rest"
            }
        } catch (_: Exception) {
            uri.toString()
        }
    }

    @PluginMethod
    fun checkNotificationPermission(call: PluginCall) {
        // Below Android 13 (TIRAMISU) posting notifications needs no runtime grant, so the result
        // is true without a check.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED
        call.resolve(JSObject().put("granted", granted))
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // Capacitor keeps the call and invokes notificationPermissionResult once the user
            // answers, and that callback reports the final state.
            requestPermissionForAlias("notifications", call, "notificationPermissionResult")
        } else {
            call.resolve(JSObject().put("granted", true))
        }
    }

    @PluginMethod
    fun setBootFolders(call: PluginCall) {
        val assetsFolder = call.getString("assetsFolderUri", null)
        val romJson = call.getArray("romFolderPaths")
        val trimmed = assetsFolder?.takeIf { it.isNotBlank() }
        // A null or blank assets folder, or a missing romFolderPaths array, produces an empty
        // payload. peekBootMeta reports an empty folders string as hasSavedFolders false.
        val payload = if (trimmed == null || romJson == null) {
            ""
        } else {
            JSObject()
                .put("assetsFolderUri", trimmed)
                .put("romFolderPaths", romJson)
                .toString()
        }
        // The call resolves right after the payload is handed over, without waiting for any result
        // from the write.
        SafBootPrefetch.setBootFoldersAsync(context.applicationContext, payload)
        call.resolve()
    }

    @PluginMethod
    fun setBootLanding(call: PluginCall) {
        // landing may be null, and null is passed through unchanged.
        SafBootPrefetch.setBootLandingAsync(context.applicationContext, call.getString("landing", null))
        call.resolve()
    }

    @PluginMethod
    fun runStartupMaintenance(call: PluginCall) {
        // Depends on thumbnailStore, so this must only be called after load().
        thumbnailStore.runInitialTrimOnce()
        call.resolve()
    }

    @PluginMethod
    fun warmDeferredLibraryBoot(call: PluginCall) {
        val app = context.applicationContext
        // If SafBootPrefetch already started, only its deferred phase is begun. Otherwise the same
        // per-helper prefetch as in load() runs, which also builds PayloadCache if it does not yet
        // exist.
        if (SafBootPrefetch.isStarted()) {
            SafBootPrefetch.startDeferred(app)
        } else {
            documents.startBootPrefetch()
            payloadCache.startBootPrefetch()
        }
        call.resolve()
    }

    @PluginMethod
    fun updateNotificationProgress(call: PluginCall) {
        // requireChannel has already rejected the call when it returns null, so the method only
        // returns.
        val channel = requireChannel(call) ?: return
        val title = call.getString("title", null) ?: run { call.reject("Missing title", null, null, null); return }
        val text = call.getString("text", null) ?: run { call.reject("Missing text", null, null, null); return }
        // Defaults are 0 of 100. Below they are clamped, so progress -5 with progressMax 0 posts 0
        // of 1 and the maximum is never zero.
        val progress = call.getInt("progress", null) ?: 0
        val progressMax = call.getInt("progressMax", null) ?: 100

        // No-op when the channel has no active notification.
        if (ProgressForegroundService.snapshot(channel) == null) {
            call.resolve()
            return
        }

        ProgressForegroundService.put(
            channel,
            ProgressNotification(
                title, text, max(0, progress), max(1, progressMax),
                indeterminate = false,
            )
        )
        ProgressForegroundService.post(context, channel)
        call.resolve(JSObject().put("success", true))
    }

    @PluginMethod
    fun startForegroundService(call: PluginCall) {
        val channel = requireChannel(call) ?: return
        val title = call.getString("title", null) ?: run { call.reject("Missing title", null, null, null); return }
        val text = call.getString("text", null) ?: run { call.reject("Missing text", null, null, null); return }
        // Downloads are resumed here too, so starting a progress notification also restarts
        // stalled downloads.
        Transfers.downloads.resume()
        // Each start resets the channel to an indeterminate 0 of 100 until
        // updateNotificationProgress sends real numbers.
        if (ProgressForegroundService.put(channel, ProgressNotification(title, text, 0, 100, indeterminate = true))) {
            // First/new channel: start the foreground service.
            ContextCompat.startForegroundService(
                context,
                Intent(context, ProgressForegroundService::class.java),
            )
        }
        // Posted on every call, so calling start again on a live channel replaces its title and
        // text.
        ProgressForegroundService.post(context, channel)
        call.resolve(JSObject().put("success", true))
    }

    @PluginMethod
    fun stopForegroundService(call: PluginCall) {
        // No channel: cancel every known channel.
        val channel = call.getString("channel", null)
        // A named but unknown channel is rejected. A missing channel falls through to the stop-all
        // branch.
        if (channel != null && !ProgressForegroundService.isKnownChannel(channel)) {
            call.reject("Unknown notification channel", null, null, null); return
        }
        // null when the service is not running, so every service call below is null-safe.
        val service = ProgressForegroundService.getInstance()
        if (channel == null) {
            // Every remaining channel is removed, and the notification of each removed channel is
            // cancelled.
            ProgressForegroundService.removeAll().forEach { left ->
                ProgressForegroundService.cancel(context, left)
            }
        } else {
            val wasForegroundChannel = ProgressForegroundService.foregroundChannel() == channel
            // remove returns the channel that should hold the foreground next, or null once no
            // channel remains.
            val nextForegroundChannel = ProgressForegroundService.remove(channel)
            // Other channels remain, so the service keeps running and the method returns before
            // the stop code below.
            if (nextForegroundChannel != null) {
                // Only when the stopped channel owned the foreground does the service
                // rebind to the next remaining channel.
                if (wasForegroundChannel) {
                    service?.rebindForeground(nextForegroundChannel)
                }
                ProgressForegroundService.cancel(context, channel)
                call.resolve(JSObject().put("success", true))
                return
            }
            // This was the last channel, so its notification is cancelled and the service is
            // stopped below.
            ProgressForegroundService.cancel(context, channel)
        }
        // The notification is removed along with the foreground state.
        service?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service?.stopSelf()
        call.resolve(JSObject().put("success", true))
    }

    /**
     * Rejects the call and returns null for a missing or unknown channel. Callers must return at
     * once on null, because the call is already settled.
     */
    private fun requireChannel(call: PluginCall): String? {
        val channel = call.getString("channel", null)
        if (channel == null || !ProgressForegroundService.isKnownChannel(channel)) {
            call.reject("Must provide a known notification channel", null, null, null)
            return null
        }
        return channel
    }

    @PermissionCallback
    private fun notificationPermissionResult(call: PluginCall) {
        // Resolves rather than rejects whether the user granted or denied, reporting the state
        // after the request.
        call.resolve(JSObject().put("granted", getPermissionState("notifications") == PermissionState.GRANTED))
    }

    @PluginMethod
    fun discoverRootDirectories(call: PluginCall) {
        rootDirectories.discover(call)
    }

    @PluginMethod
    fun readLocalLibraryScanPage(call: PluginCall) {
        libraryScanner.readLocalLibraryScanPage(call)
    }

    @PluginMethod
    fun pickDirectory(call: PluginCall) {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // initialUri is optional. A non-content URI makes require throw
            // IllegalArgumentException, and the generic catch below rejects with "Failed to launch
            // directory picker: Initial folder must be a content URI".
            call
                .getString("initialUri", null)
                ?.let { rawUriString ->
                    val rawUri = Uri.parse(rawUriString)
                    val uriAuthority = rawUri.authority
                    require(rawUri.scheme == "content" && !uriAuthority.isNullOrEmpty()) {
                        "Initial folder must be a content URI"
                    }

                    // A tree URI is turned into the document URI of its root, since
                    // EXTRA_INITIAL_URI takes a document URI.
                    val initialUri = if (DocumentsContract.isTreeUri(rawUri)) {
                        DocumentsContract.buildDocumentUri(
                            rawUri.authority,
                            DocumentsContract.getTreeDocumentId(rawUri)
                        )
                    } else rawUri

                    // EXTRA_INITIAL_URI exists from API 26 (O). On older versions the picker opens
                    // without the hint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
                    }
                }
            startActivityForResult(call, intent, "handlePickResult")
        } catch (e: ActivityNotFoundException) {
            Log.e("SafBridge", "No activity found to handle ACTION_OPEN_DOCUMENT_TREE", e)
            call.reject("No document picker available on this device", "ACTIVITY_NOT_FOUND", e, null)
        } catch (e: Exception) {
            Log.e("SafBridge", "Failed to launch directory picker", e)
            call.reject("Failed to launch directory picker: ${e.message}", null, e, null)
        }
    }

    @ActivityCallback
    fun handlePickResult(call: PluginCall, result: ActivityResult) {
        // Unlike pickFile, a missing result here rejects the call instead of resolving it as
        // cancelled.
        val uri = result.data?.data
        if (uri == null) {
            call.reject("User cancelled directory picker or no URI selected", null, null, null)
            return
        }
        try {
            val data = result.data!!
            // Only the read and write bits are kept. Example: a read-only grant masks to READ
            // alone, check throws IllegalStateException, and the catch rejects with "Could not
            // keep folder permission: The selected folder must allow reading and writing".
            val flags =
                (data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            check(flags == (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                "The selected folder must allow reading and writing"
            }
            // Runs only after the check, so exactly read plus write is persisted.
            context.contentResolver.takePersistableUriPermission(uri, flags)
            // The set of persisted folders changed, so the boot prefetch snapshot is stale.
            documents.invalidateBootPrefetch()
            val obj = JSObject()
                .put("uri", uri.toString())
                .put("path", getDisplayPath(uri)) // Human-readable path
            call.resolve(obj)
        } catch (e: Exception) {
            call.reject("Could not keep folder permission: ${e.localizedMessage}", null, e, null)
        }
    }

    /**
     * Opens the system file picker (ACTION_OPEN_DOCUMENT).
     * Returns { cancelled: true } or { cancelled: false, uri: "content://...", name: "game.xci" }.
     */
    @PluginMethod
    fun pickFile(call: PluginCall) {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = call.getString("mimeType", null) ?: "*/*"
                call.getArray("mimeTypes")?.toList<String>()?.let { mimeTypes ->
                    if (mimeTypes.isNotEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                }
            }
            startActivityForResult(call, intent, "handlePickFileResult")
        } catch (e: ActivityNotFoundException) {
            Log.e("SafBridge", "No activity found to handle ACTION_OPEN_DOCUMENT", e)
            call.reject("No file picker available on this device", "ACTIVITY_NOT_FOUND", e, null)
        } catch (e: Exception) {
            Log.e("SafBridge", "Failed to launch file picker", e)
            call.reject("Failed to launch file picker: ${e.message}", null, e, null)
        }
    }

    @ActivityCallback
    fun handlePickFileResult(call: PluginCall, result: ActivityResult) {
        val uri = result.data?.data
        if (uri == null) {
            // Not an error: user backed out of the picker.
            call.resolve(JSObject().put("cancelled", true))
            return
        }
        // No persistable permission is taken here; only the display name is resolved.
        val name = DocumentFile.fromSingleUri(context, uri)?.name ?: ""
        call.resolve(JSObject().put("cancelled", false).put("uri", uri.toString()).put("name", name))
    }
    @PluginMethod
    fun readFile(call: PluginCall) {
        // Like the other document methods, this uses the Documents instance from load().
        documents.readFile(call)
    }

    @PluginMethod
    fun extractZipEntries(call: PluginCall) {
        archives.extractZipEntries(call)
    }

    @PluginMethod
    fun cancelTransferToSaf(call: PluginCall) {
        // Goes to Transfers directly, so cancelling a transfer does not build the downloads
        // helper.
        Transfers.cancelTransferToSaf(call)
    }

    @PluginMethod
    fun transferUrlToSaf(call: PluginCall) {
        downloads.transferUrlToSaf(call)
    }

    @PluginMethod
    fun downloadToCache(call: PluginCall) {
        downloads.downloadToCache(call)
    }

    @PluginMethod
    fun deleteCachedFile(call: PluginCall) {
        archives.deleteCachedFile(call)
    }

    @PluginMethod
    fun cacheThumbnail(call: PluginCall) {
        thumbnails.cacheThumbnail(call)
    }

    @PluginMethod
    fun withdrawThumbnails(call: PluginCall) {
        thumbnails.withdrawThumbnails(call)
    }

    @PluginMethod
    fun prioritizeThumbnails(call: PluginCall) {
        thumbnails.prioritizeThumbnails(call)
    }

    // --- Generic Documents API ---

    @PluginMethod
    fun getTreeStorageState(call: PluginCall) {
        // Every method in this section relies on documents, which exists only after load().
        documents.getTreeStorageState(call)
    }

    @PluginMethod
    fun probePersistedDirectory(call: PluginCall) {
        documents.probePersistedDirectory(call)
    }

    @PluginMethod
    fun listFiles(call: PluginCall) {
        documents.listFiles(call)
    }

    @PluginMethod
    fun createFile(call: PluginCall) {
        documents.createFile(call)
    }

    @PluginMethod
    fun createDirectory(call: PluginCall) {
        documents.createDirectory(call)
    }

    @PluginMethod
    fun readCacheEntries(call: PluginCall) {
        // All cache methods use the same PayloadCache instance, so replacement calls made on one
        // plugin instance reach the same object.
        payloadCache.readCacheEntries(call)
    }

    @PluginMethod
    fun readCacheEntry(call: PluginCall) {
        payloadCache.readCacheEntry(call)
    }

    @PluginMethod
    fun beginCacheReplacement(call: PluginCall) {
        payloadCache.beginCacheReplacement(call)
    }

    @PluginMethod
    fun writeCacheReplacementEntry(call: PluginCall) {
        payloadCache.writeCacheReplacementEntry(call)
    }

    @PluginMethod
    fun commitCacheReplacement(call: PluginCall) {
        payloadCache.commitCacheReplacement(call)
    }

    @PluginMethod
    fun abortCacheReplacement(call: PluginCall) {
        payloadCache.abortCacheReplacement(call)
    }

    @PluginMethod
    fun replaceCacheEntries(call: PluginCall) {
        payloadCache.replaceCacheEntries(call)
    }

    @PluginMethod
    fun clearCacheNamespace(call: PluginCall) {
        payloadCache.clearCacheNamespace(call)
    }

    @PluginMethod
    fun readCachePartition(call: PluginCall) {
        payloadCache.readCachePartition(call)
    }

    @PluginMethod
    fun pruneCachePartitions(call: PluginCall) {
        payloadCache.pruneCachePartitions(call)
    }

    @PluginMethod
    fun scanLocalLibrary(call: PluginCall) {
        // This scanner is the same instance the volume callback in load() cancels per volume.
        libraryScanner.scanLocalLibrary(call)
    }

    @PluginMethod
    fun releaseLocalLibraryScan(call: PluginCall) {
        libraryScanner.releaseLocalLibraryScan(call)
    }

    @PluginMethod
    fun fetchProjectedJson(call: PluginCall) {
        streamingJsonHttp.fetchProjectedJson(call)
    }

    @PluginMethod
    fun lookupHltbTimes(call: PluginCall) {
        hltb.lookupHltbTimes(call)
    }

    @PluginMethod
    fun importHltbDataset(call: PluginCall) {
        hltb.importHltbDataset(call)
    }

    @PluginMethod
    fun checkDirectoryAccess(call: PluginCall) {
        documents.checkDirectoryAccess(call)
    }

    @PluginMethod
    fun getPersistedUris(call: PluginCall) {
        documents.getPersistedUris(call)
    }

    @PluginMethod
    fun listZipEntries(call: PluginCall) {
        archives.listZipEntries(call)
    }

    @PluginMethod
    fun writeFile(call: PluginCall) {
        documents.writeFile(call)
    }

    @PluginMethod
    fun deleteFile(call: PluginCall) {
        documents.deleteFile(call)
    }

    @PluginMethod
    fun deleteDirectoryContents(call: PluginCall) {
        documents.deleteDirectoryContents(call)
    }

    @PluginMethod
    fun copyFile(call: PluginCall) {
        documents.copyFile(call)
    }

    @PluginMethod
    fun copyFileToNew(call: PluginCall) {
        documents.copyFileToNew(call)
    }

    @PluginMethod
    fun uploadFile(call: PluginCall) {
        uploads.uploadFile(call)
    }

    @PluginMethod
    fun hashLocalTree(call: PluginCall) {
        uploads.hashLocalTree(call)
    }

    @PluginMethod
    fun uploadTreeAsZip(call: PluginCall) {
        uploads.uploadTreeAsZip(call)
    }

    @PluginMethod
    fun uploadMultipart(call: PluginCall) {
        uploads.uploadMultipart(call)
    }

    @PluginMethod
    fun syncBackup(call: PluginCall) {
        backupSync.syncBackup(call)
    }

    @PluginMethod
    fun cancelBackupSync(call: PluginCall) {
        backupSync.cancelBackupSync(call)
    }

    /**
     * The default lazy is synchronized, so concurrent first accesses still create a single
     * instance.
     */
    private val rootDirectoriesLazy = lazy {
        RootDirectories(context)
    }

    private val libraryScannerLazy = lazy {
        LibraryScanner(context)
    }

    private val payloadCacheLazy = lazy {
        PayloadCache(context)
    }

    private val linkTlsLazy = lazy {
        LinkTls()
    }

    private val backupSyncLazy = lazy {
        // LinkClient is given the shared linkTls, so the first backup sync also creates LinkTls,
        // which handleOnDestroy later clears.
        BackupSync(context, LinkClient(context, linkTls), notify)
    }

    private val archivesLazy = lazy {
        StagedArchives(context, notify)
    }

    private val transferProgressLazy = lazy {
        TransferProgress(notify)
    }

    private val downloadsLazy = lazy {
        // Downloads share linkTls, archives and transferProgress with the other helpers, so
        // building this helper also builds those three.
        TransferDownloads(context, linkTls, archives, transferProgress)
    }

    private val uploadsLazy = lazy {
        // Uploads share the same archives and transferProgress instances as downloads.
        TransferUploads(context, archives, transferProgress)
    }

    // Needs thumbnailStore, which is only set in load().
    private val thumbnailsLazy = lazy {
        // Reads thumbnailStore when first built, so the first thumbnail call must come after
        // load().
        Thumbnails(
            thumbnailStore,
            ThumbnailDecoder(context)
        )
    }

    private val hltbLazy = lazy {
        HltbDataset(context)
    }

    private val streamingJsonHttpLazy = lazy {
        // Stopped in handleOnDestroy only if it was created.
        StreamingJsonHttp()
    }

    companion object {
        @JvmStatic
        fun peekReadyBootProbe(): JSObject? = SafBootPrefetch.peekReadyBootProbe()

        @JvmStatic
        fun peekReadyBootProbes(): JSONArray? = SafBootPrefetch.peekReadyBootProbes()

        @JvmStatic
        @Throws(JSONException::class)
        fun peekBootMeta(context: Context): JSONObject? {
            val landing = SafBootPrefetch.readBootLanding(context)
            val foldersJson = SafBootPrefetch.readBootFoldersJson(context)
            // Neither value is stored, so there is nothing to report and null is returned.
            if (landing == null && foldersJson == null) {
                return null
            }
            val meta = JSONObject()
            if (landing != null) {
                meta.put("bootLanding", landing)
            }
            when {
                // With no stored folders string, no folder fields are added.
                foldersJson == null -> Unit
                foldersJson.isEmpty() -> meta.put("hasSavedFolders", false)
                else -> {
                    // A string that fails to parse adds neither hasSavedFolders nor folders.
                    val folders = runCatching { JSONObject(foldersJson) }.getOrNull()
                    if (folders != null) {
                        meta.put("hasSavedFolders", true)
                        meta.put("folders", folders)
                    }
                }
            }
            // Example: landing null and an unparsable folders string leave meta empty, so null is
            // returned rather than {}.
            return meta.takeIf { it.length() > 0 }
        }
    }
}
