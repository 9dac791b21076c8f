package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException

/**
 * A document tree as walked by [buildLocalTree]. Paths are relative to the tree root, such as
 * "a/b.txt"; the root directory is "". Callers that change the tree lock on it.
 */
class LocalTree(
    val treeUri: Uri,
    val rootDocumentId: String,
    /** Files by relative path. */
    val files: Map<String, LocalFile>,
    /** Document ids of the directories by relative path, the root included. */
    val directories: MutableMap<String, String>,
    /** Hidden (dot-prefixed) files and folders, which are left out of [files] and not walked. */
    val unsyncedFiles: Collection<String>,
) {
    /** Files created in the tree since it was walked, by relative path. */
    val created: MutableMap<String, Uri> = HashMap()

    class LocalFile(val uri: Uri, val size: Long, val modified: Long)
}

/** Walks every folder under [treeUri] through the document provider. */
fun buildLocalTree(context: Context, treeUri: Uri): LocalTree {
    val rootId = documentIdOf(context, treeUri)
    val files = HashMap<String, LocalTree.LocalFile>()
    val directories = HashMap<String, String>()
    val unsynced = ArrayList<String>()
    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
    )
    val pending = ArrayDeque<Pair<String, String>>()
    pending.add("" to rootId)
    while (pending.isNotEmpty()) {
        val (dirPath, dirId) = pending.removeFirst()
        directories[dirPath] = dirId
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, dirId)
        context.contentResolver.query(children, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val name = cursor.getString(1) ?: continue
                val path = if (dirPath.isEmpty()) name else "$dirPath/$name"
                if (isDotPrefixedName(name)) {
                    unsynced.add(path)
                } else if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    pending.add(path to id)
                } else {
                    files[path] = LocalTree.LocalFile(
                        DocumentsContract.buildDocumentUriUsingTree(treeUri, id),
                        if (cursor.isNull(3)) 0L else cursor.getLong(3),
                        if (cursor.isNull(4)) 0L else cursor.getLong(4),
                    )
                }
            }
        } ?: throw IOException("Could not list the folder ${dirPath.ifEmpty { treeUri.toString() }}")
    }
    return LocalTree(treeUri, rootId, files, directories, unsynced)
}
