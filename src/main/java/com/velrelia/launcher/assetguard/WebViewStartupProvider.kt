/*
 * A ContentProvider used only to trigger WebViewStartup when the process creates its providers.
 * All of its data operations do nothing.
 */
package com.velrelia.launcher.assetguard

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class WebViewStartupProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Uses the application context. If context is null nothing starts, yet creation still
        // reports success.
        context?.applicationContext?.let(WebViewStartup::start)
        return true
    }

    /**
     * Queries return no cursor, getType and insert return null, and delete and update return zero.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}
