/*
 * Records the mounted state of each storage volume from media broadcasts and reports only real
 * changes through the callback. treeStorageVolumeId turns an external-storage tree URI into the
 * same lowercase volume id, so a granted tree can be matched against these events.
 */
package com.velrelia.launcher.safbridge

import android.content.Intent
import android.net.Uri
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.util.Log
import java.util.Locale

internal class StorageVolumes(private val changed: (String, Boolean) -> Unit) {
    private val mountedByVolume = mutableMapOf<String, Boolean>()

    fun receive(intent: Intent) {
        // MEDIA_MOUNTED counts as mounted, and the four removal or unmount actions count as not
        // mounted. Intents with any other action are ignored.
        val mounted = when (intent.action) {
            Intent.ACTION_MEDIA_MOUNTED -> true
            Intent.ACTION_MEDIA_REMOVED,
            Intent.ACTION_MEDIA_UNMOUNTED,
            Intent.ACTION_MEDIA_EJECT,
            Intent.ACTION_MEDIA_BAD_REMOVAL -> false
            else -> return
        }
        @Suppress("DEPRECATION")
        val volume = intent.getParcelableExtra<StorageVolume>(StorageVolume.EXTRA_STORAGE_VOLUME)
        if (volume == null) {
            Log.w("SafBridge", "Storage event did not identify its volume")
            return
        }
        // The primary volume is keyed as "primary" and other volumes by their uuid, both
        // lowercased with Locale.ROOT.
        val volumeId = (if (volume.isPrimary) "primary" else volume.uuid)?.lowercase(Locale.ROOT)
        if (volumeId == null) {
            Log.w("SafBridge", "Storage event volume has no identifier")
            return
        }
        // put returns the previous value, so the callback fires on a volume's first event (null
        // differs from either Boolean) and on each flip. An UNMOUNTED followed by EJECT reports
        // only once.
        if (mountedByVolume.put(volumeId, mounted) != mounted) changed(volumeId, mounted)
    }
}

internal fun treeStorageVolumeId(uriString: String): String? {
    val uri = Uri.parse(uriString)
    if (
        !uri.authority.equals("com.android.externalstorage.documents", ignoreCase = true) ||
        !DocumentsContract.isTreeUri(uri)
    ) {
        return null
    }
    val documentId = DocumentsContract.getTreeDocumentId(uri)
    val separator = documentId.indexOf(':')
    // "primary:Download" yields "primary". An id with no colon, or one that starts with a colon,
    // yields null.
    if (separator <= 0) return null
    return documentId.substring(0, separator).lowercase(Locale.ROOT)
}
