package com.velrelia.launcher.safbridge

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * A folder served the way a documents provider serves it: tree and document URIs, child queries,
 * and the create, rename and delete calls of DocumentsContract. The root's document id is "root",
 * a file's is "root/" and its path under the folder. (A plain ContentProvider: Robolectric hands
 * ContentResolver's five-argument query to DocumentsProvider's refused pre-O form.)
 */
class FolderDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection ?: COLUMNS)
        val file = fileOf(DocumentsContract.getDocumentId(uri))
        if (uri.lastPathSegment == "children") file.listFiles()!!.sortedBy { it.name }.forEach { row(cursor, it) } else row(cursor, file)
        return cursor
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras!!.getParcelable("uri", Uri::class.java)!!
        val file = fileOf(DocumentsContract.getDocumentId(uri))
        val made = when (method) {
            "android:createDocument" -> create(file, extras.getString(Document.COLUMN_MIME_TYPE)!!, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
            "android:renameDocument" -> File(file.parentFile, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                .also { if (!file.renameTo(it)) throw FileNotFoundException("Could not rename $uri") }
            "android:deleteDocument" -> null.also { if (!file.deleteRecursively()) throw FileNotFoundException("Could not delete $uri") }
            else -> throw UnsupportedOperationException(method)
        } ?: return null
        val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DocumentsContract.getTreeDocumentId(uri))
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(tree, idOf(made))) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /** Like a device's provider, a taken name gets " (n)" before its extension. */
    private fun create(parent: File, mimeType: String, name: String): File {
        val stem = name.substringBeforeLast('.')
        val extension = if ('.' in name) "." + name.substringAfterLast('.') else ""
        var file = File(parent, name)
        var n = 1
        while (file.exists()) file = File(parent, "$stem (${n++})$extension")
        if (!(if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile())) {
            throw FileNotFoundException("Could not create $name")
        }
        return file
    }

    private fun row(cursor: MatrixCursor, file: File) {
        val values = mapOf(
            Document.COLUMN_DOCUMENT_ID to idOf(file),
            Document.COLUMN_DISPLAY_NAME to file.name,
            Document.COLUMN_MIME_TYPE to if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
            Document.COLUMN_SIZE to file.length(),
            Document.COLUMN_LAST_MODIFIED to file.lastModified(),
            Document.COLUMN_FLAGS to (Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or
                Document.FLAG_SUPPORTS_RENAME or Document.FLAG_DIR_SUPPORTS_CREATE),
        )
        cursor.addRow(cursor.columnNames.map { values[it] })
    }

    private fun fileOf(id: String): File {
        val file = File(root, id.removePrefix("root").removePrefix("/"))
        if (!file.exists()) throw FileNotFoundException("No document $id")
        return file
    }

    private fun idOf(file: File): String = "root" + file.relativeTo(root).path.let { if (it.isEmpty()) "" else "/$it" }

    companion object {
        const val AUTHORITY = "com.velrelia.launcher.test.documents"
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )
        lateinit var root: File

        /** Serves [folder] and returns the tree URI of its root. */
        fun install(folder: File): Uri {
            root = folder.apply { mkdirs() }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }

        /** The document URI of [path] under the root, in the tree [install] gave. */
        fun document(path: String): Uri = DocumentsContract.buildDocumentUriUsingTree(
            DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"), if (path.isEmpty()) "root" else "root/$path")
    }
}
