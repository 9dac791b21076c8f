/*
 * Stores and serves HTML widgets kept on the device. saveLocalHtml copies a picked document into a
 * per-key folder and returns its asset URL. buildAssetUrl gives that URL only while index.html
 * exists, and createAssetLoader maps the same root folder so the WebView can load it. Every public
 * entry point passes keys through sanitizeKeySegment first, so the folders used for saving, URLs,
 * deleting and pruning agree.
 */
package com.velrelia.launcher.webwidgets

import android.content.Context
import android.net.Uri
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileNotFoundException

/**
 * Local HTML widgets live in filesDir/web-widgets/<sanitized key>/index.html and are served on
 * https://appassets.androidplatform.net/web-widgets/, the host EntryWebViewClient intercepts.
 */
object WebWidgetStorage {
    private const val DIR_NAME = "web-widgets"
    private const val INDEX_FILE = "index.html"

    data class SavedLocalHtml(val key: String, val url: String, val byteSize: Long)

    /**
     * The root folder is not created here; saveLocalHtml makes it with mkdirs when it first
     * writes.
     */
    private fun rootDir(context: Context) = File(context.filesDir, DIR_NAME)

    fun createAssetLoader(context: Context): WebViewAssetLoader =
        WebViewAssetLoader.Builder()
            .addPathHandler("/$DIR_NAME/", WebViewAssetLoader.InternalStoragePathHandler(context, rootDir(context)))
            .build()

    // Letters, digits, '_' and '-' stay; every other UTF-8 byte becomes ".XX", so distinct keys
    // give distinct folder names and no result is "." or "..".
    fun sanitizeKeySegment(key: String): String =
        buildString {
            for (byte in key.toByteArray(Charsets.UTF_8)) {
                val c = byte.toInt().toChar()
                // byte >= 0 admits only ASCII, so letters outside ASCII are escaped too. For
                // example, "a b" becomes "a.20b", "é" becomes ".C3.A9", and "." becomes ".2E".
                if (byte >= 0 && (c.isLetterOrDigit() || c == '_' || c == '-')) {
                    append(c)
                } else {
                    // and 0xFF turns a negative byte into 0 to 255 before it is formatted as two
                    // hex digits.
                    append('.').append("%02X".format(byte.toInt() and 0xFF))
                }
            }
        }

    fun indexFile(context: Context, sanitizedKey: String): File? =
        sanitizedKey.takeIf { it.isNotEmpty() }?.let { File(File(rootDir(context), it), INDEX_FILE) }

    // Null when nothing is stored under the key.
    fun buildAssetUrl(context: Context, key: String): String? {
        val sanitizedKey = sanitizeKeySegment(key)
        // The URL is only built while index.html exists as a regular file.
        if (indexFile(context, sanitizedKey)?.isFile != true) return null
        return "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/$DIR_NAME/$sanitizedKey/$INDEX_FILE"
    }

    // Copies the HTML behind a content:// or file:// URI; the old copy is replaced only once the
    // new one is complete.
    fun saveLocalHtml(context: Context, sourceUri: String, key: String): SavedLocalHtml {
        val uri = Uri.parse(sourceUri)
        if (uri.scheme != "content" && uri.scheme != "file") {
            throw IllegalArgumentException("Unsupported source URI: $sourceUri")
        }
        val sanitizedKey = sanitizeKeySegment(key)
        val target = indexFile(context, sanitizedKey) ?: throw IllegalArgumentException("Invalid key")
        target.parentFile!!.mkdirs()
        // The temporary file sits in the target's own folder, so renameTo stays within one
        // directory.
        val temp = File(target.parentFile, "$INDEX_FILE.tmp")
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException("Cannot open $sourceUri")
            // use closes both streams, even when the copy throws.
            input.use { source -> temp.outputStream().use { source.copyTo(it) } }
            // A failed rename throws. The finally block deletes the temporary file in every case,
            // which does nothing after a successful rename.
            if (!temp.renameTo(target)) {
                throw FileNotFoundException("Cannot store local HTML for $key")
            }
        } finally {
            temp.delete()
        }
        // The !! relies on index.html having just been written under the same sanitized key.
        return SavedLocalHtml(key, buildAssetUrl(context, key)!!, target.length())
    }

    fun deleteLocalHtml(context: Context, key: String) {
        val sanitizedKey = sanitizeKeySegment(key)
        if (sanitizedKey.isNotEmpty()) {
            // Removes the whole key folder with everything in it, not just index.html.
            File(rootDir(context), sanitizedKey).deleteRecursively()
        }
    }

    fun pruneLocalHtml(context: Context, keepKeys: Set<String>) {
        // Keys are compared in sanitized form, and every entry under the root with another name,
        // files included, is deleted; a missing root lists nothing.
        val keep = keepKeys.map(::sanitizeKeySegment).toSet()
        rootDir(context).listFiles()?.forEach { dir ->
            if (dir.name !in keep) {
                dir.deleteRecursively()
            }
        }
    }
}
