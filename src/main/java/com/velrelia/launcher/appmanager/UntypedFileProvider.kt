package com.velrelia.launcher.appmanager

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import java.io.FileNotFoundException
import kotlin.text.Charsets.UTF_8

/**
 * Serves a `content://` document read-only under a URI of this provider that reports no content
 * type and carries the file name it was built with.
 *
 * Reads of the wrapped document run with this provider's own identity.
 */
class UntypedFileProvider : ContentProvider() {
    /**
     * Holds no state, so there is no setup and every request is served from its URI alone.
     */
    override fun onCreate(): Boolean = true

    /**
     * With no type reported, receivers have to go by the file name carried in the URI.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(
        uri: Uri,
        mode: String,
    ): ParcelFileDescriptor {
        // Only the exact mode "r" passes; "w", "rw" and even "rt" throw SecurityException.
        if (mode != "r") {
            throw SecurityException("Untyped game files are read-only: $mode")
        }
        val document = documentOf(uri)
        val owner = context ?: throw FileNotFoundException("Provider is not attached: $uri")

        // The restore sits in finally, so an exception from openFileDescriptor cannot leave this
        // binder thread running under the provider's identity.
        val origin = Binder.clearCallingIdentity()
        try {
            return owner.contentResolver.openFileDescriptor(document, "r")
                ?: throw FileNotFoundException("Document could not be opened: $document")
        } finally {
            Binder.restoreCallingIdentity(origin)
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val document = documentOf(uri)
        val name = nameOf(uri)
        val owner = context ?: throw FileNotFoundException("Provider is not attached: $uri")

        // Same identity pattern as openFile, with the size lookup as the only step done under this
        // process's identity.
        val size =
            Binder.clearCallingIdentity().let { origin ->
                try {
                    (
                        owner.contentResolver.query(document, arrayOf(OpenableColumns.SIZE), null, null, null)
                            ?: throw FileNotFoundException("Document could not be queried: $document")
                    ).use { cursor ->
                        if (!cursor.moveToFirst()) {
                            throw FileNotFoundException("Document not found: $document")
                        }
                        // Column 0 is SIZE, the only column asked for.
                        cursor.getLong(0)
                    }
                } finally {
                    Binder.restoreCallingIdentity(origin)
                }
            }

        // Unknown requested columns are dropped, e.g. a projection of _data and _size keeps only
        // _size; a null projection gives both columns, and an empty one gives a row with no
        // columns.
        val columns =
            projection
                ?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
                ?.toTypedArray() ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        cursor.addRow(
            Array<Any>(columns.size) { index ->
                if (columns[index] == OpenableColumns.DISPLAY_NAME) name else size
            },
        )
        return cursor
    }

    /**
     * Writes are refused like the write modes in openFile.
     */
    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? = throw UnsupportedOperationException("Untyped game files are read-only")

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Untyped game files are read-only")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Untyped game files are read-only")

    companion object {
        // Appended to the package name, e.g. package a.b gives the authority a.b.untypedfiles.
        private const val AUTHORITY_SUFFIX = ".untypedfiles"

        /** The authority that serves [context]'s untyped game files. */
        fun authority(context: Context): String = context.packageName + AUTHORITY_SUFFIX

        /**
         * Builds a URI that streams the contents of [document], presented to the receiving app
         * as [fileName].
         */
        fun uriFor(
            context: Context,
            document: Uri,
            fileName: String,
        ): Uri {
            // Only content documents are wrapped, and the name must be non-blank with no slash,
            // e.g. "saves/1.bin" is refused.
            require(document.scheme == "content") { "Not a content:// document: $document" }
            require(fileName.isNotBlank() && '/' !in fileName) { "Invalid file name: $fileName" }
            // These are the same flags documentOf decodes with, so the segment holds no '=', '+'
            // or '/'.
            return Uri
                .Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath(
                    Base64.encodeToString(
                        document.toString().toByteArray(UTF_8),
                        Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
                    ),
                ).appendPath(fileName)
                .build()
        }

        private fun documentOf(uri: Uri): Uri {
            val segments = uri.pathSegments
            // A valid path is exactly encoded-document/file-name; any other shape is reported as
            // not found.
            if (segments.size != 2) {
                throw FileNotFoundException("Not an untyped game file URI: $uri")
            }
            val raw =
                try {
                    Base64
                        .decode(
                            segments[0],
                            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
                        ).toString(UTF_8)
                } catch (_: IllegalArgumentException) {
                    // Bad Base64 is turned into FileNotFoundException, the error callers of
                    // openFile and query already get for a missing document.
                    throw FileNotFoundException("Untyped game file URI does not carry a document: $uri")
                }
            val document = Uri.parse(raw)
            // A decoded URI with another scheme, such as file:, is refused, so only content
            // documents are ever opened.
            if (document.scheme != ContentResolver.SCHEME_CONTENT) {
                throw FileNotFoundException("Untyped game file URI does not carry a document: $uri")
            }
            return document
        }

        /** The file name the URI was built with. */
        private fun nameOf(uri: Uri): String = uri.pathSegments[1]
    }
}
