/*
 * Converts app icons to PNG files in the app's private files directory, naming each file by a
 * SHA-256 hash of identity, update time and screen density, and records which names a listing
 * used. A caller creates one instance per listing, calls path for each entry, then calls
 * discardUnlisted to delete every file the listing did not touch. The listed set is a plain
 * HashSet, so one instance belongs to one thread.
 */
package com.velrelia.launcher.appmanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.HashSet

/** Stores app icons as PNG files and remembers which ones were listed, so the others can be discarded. */
class ListedIcons(private val context: Context) {
    companion object {
        private const val TAG = "AppManager"
        private const val APP_ICON_DIRECTORY = "app-icons"
        private const val ICON_SIZE = 96
        private val HEX_DIGITS = "0123456789abcdef".toCharArray()
    }

    private val directory = File(context.filesDir, APP_ICON_DIRECTORY).also {
        // Construction throws IllegalStateException if the directory neither exists nor can be
        // created.
        check(it.isDirectory || it.mkdirs()) { "Could not create the app icon directory $it" }
    }
    private val density = context.resources.displayMetrics.densityDpi
    private val listed = HashSet<String>()

    private fun Drawable.drawableToBitmap(): Bitmap {
        // BitmapDrawables are returned as they are; others are drawn into a bitmap of their
        // intrinsic size, falling back to 96 pixels per side when a size is zero or negative, as
        // with a plain color drawable.
        if (this is BitmapDrawable) return bitmap
        val width = if (intrinsicWidth > 0) intrinsicWidth else ICON_SIZE
        val height = if (intrinsicHeight > 0) intrinsicHeight else ICON_SIZE
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(result).let { canvas ->
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
        }
        return result
    }

    private fun String.sha256Hex(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        // Each byte becomes two lowercase hex digits, high nibble first, so a 32-byte digest gives
        // 64 characters.
        val hex = CharArray(bytes.size * 2)
        bytes.forEachIndexed { index, byte ->
            val unsigned = byte.toInt() and 0xff
            hex[index * 2] = HEX_DIGITS[unsigned ushr 4]
            hex[index * 2 + 1] = HEX_DIGITS[unsigned and 0x0f]
        }
        return String(hex)
    }

    fun discardUnlisted() {
        // Also deletes leftover .part files and icons from other densities, since their names
        // never enter listed.
        directory.listFiles()
            ?.filterNot { file -> file.name in listed }
            ?.forEach { file -> if (!file.delete()) Log.e(TAG, "Could not delete the unlisted app icon ${file.absolutePath}") }
    }

    /** [drawable] is only called when the icon is not yet stored on disk. */
    fun path(identity: String, lastUpdated: Long, drawable: () -> Drawable?): String? {
        val name = "${"$identity|$lastUpdated|$density".sha256Hex()}.png"
        val file = File(directory, name)
        // A zero-length file counts as missing and is rewritten.
        if (!file.isFile || file.length() == 0L) {
            val icon = drawable() ?: return null
            // Writing to a temporary file and renaming it means a half-written PNG never appears
            // under the final name.
            val temporary = File.createTempFile(name, ".part", directory)
            try {
                FileOutputStream(temporary).use { output ->
                    check(icon.drawableToBitmap().compress(Bitmap.CompressFormat.PNG, 100, output)) { "Could not encode the icon of $identity" }
                }
                check(temporary.renameTo(file)) { "Could not store the icon of $identity" }
            } finally {
                // After a successful rename the temporary path no longer exists, so this only
                // removes a failed write.
                temporary.delete()
            }
        }
        // Recorded even when the file already existed, so discardUnlisted keeps it.
        listed += name
        return file.absolutePath
    }
}
