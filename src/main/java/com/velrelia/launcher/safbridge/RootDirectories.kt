package com.velrelia.launcher.safbridge

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.Locale

/** "primary" or the lower-case uuid: the id StorageVolumes and treeStorageVolumeId give a volume. */
internal fun storageVolumeIdOf(volume: StorageVolume): String? =
    (if (volume.isPrimary) "primary" else volume.uuid)?.lowercase(Locale.ROOT)

internal fun isMountedState(state: String?): Boolean =
    state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY

/** The storage volumes the device has, as roots the web layer can offer for folder picking. */
class RootDirectories(private val context: Context) {
    fun discover(call: PluginCall) {
        try {
            val roots = JSArray()
            for (volume in context.getSystemService(StorageManager::class.java).storageVolumes) {
                val volumeId = storageVolumeIdOf(volume) ?: continue
                // The external storage provider names a volume's root document "<root id>:", where
                // the root id is "primary" or the volume's uuid as the volume spells it.
                val rootId = if (volume.isPrimary) "primary" else volume.uuid
                val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory?.path else null
                roots.put(
                    JSObject()
                        .put("volumeId", volumeId)
                        .put("description", volume.getDescription(context))
                        .put("primary", volume.isPrimary)
                        .put("removable", volume.isRemovable)
                        .put("mounted", isMountedState(volume.state))
                        // Same form as pickDirectory's path.
                        .put("path", path ?: if (volume.isPrimary) "/storage/emulated/0" else "/storage/$rootId")
                        // Passed back as pickDirectory's initialUri, it opens the picker on this volume.
                        .put("initialUri", DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "$rootId:").toString()),
                )
            }
            call.resolve(JSObject().put("roots", roots))
        } catch (e: Exception) {
            Log.e("SafBridge", "Could not list storage volumes", e)
            call.reject("Could not list storage roots: ${e.message}", null, e, null)
        }
    }

    private companion object {
        const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    }
}
