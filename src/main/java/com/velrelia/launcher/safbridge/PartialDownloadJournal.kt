/*
 * Keeps a record of unfinished staged downloads in private SharedPreferences, keyed by the
 * document URI string and holding JSON with the parent, uri, identity and staged name. createOwned
 * records each new staged file, and pending later lists the entries for a folder so that unowned
 * leftovers can be deleted and forgotten.
 */
package com.velrelia.launcher.safbridge

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONObject
import java.io.IOException

internal class PartialDownloadJournal(context: Context) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences("partial_downloads", Context.MODE_PRIVATE)

    data class Entry(val uri: Uri, val identity: String?, val stagedName: String?)

    fun record(parent: Uri, uri: Uri, identity: String?, stagedName: String) {
        val metadata = JSONObject()
            .put("parent", parent.toString())
            .put("uri", uri.toString())
            .put("identity", identity)
            .put("stagedName", stagedName)
            .toString()
        // commit writes synchronously, so a failed write surfaces here as IOException instead of
        // being lost.
        if (!preferences.edit().putString(uri.toString(), metadata).commit()) {
            throw IOException("Could not record incomplete download ownership")
        }
    }

    fun pending(parent: Uri): List<Entry> {
        val parentId = documentIdOf(appContext, parent)
        // Values that are not strings, malformed JSON, or entries for another authority or parent
        // document id are all dropped instead of failing the whole list.
        return preferences.all.values.mapNotNull { value ->
            val metadata = value as? String ?: return@mapNotNull null
            runCatching {
                val json = JSONObject(metadata)
                val partialParent = Uri.parse(json.getString("parent"))
                if (partialParent.authority != parent.authority) {
                    return@runCatching null
                }
                if (documentIdOf(appContext, partialParent) != parentId) {
                    return@runCatching null
                }
                Entry(
                    Uri.parse(json.getString("uri")),
                    json.optString("identity").takeIf { it.isNotEmpty() },
                    json.optString("stagedName").takeIf { it.isNotEmpty() }
                )
            }.getOrNull()
        }
    }

    fun forget(uri: Uri) {
        if (!preferences.edit().remove(uri.toString()).commit()) {
            throw IOException("Could not release incomplete download ownership")
        }
    }
}
