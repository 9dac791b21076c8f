package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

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
    val pending = ArrayDeque<Pair<String, String>>()
    pending.add("" to rootId)
    while (pending.isNotEmpty()) {
        val (dirPath, dirId) = pending.removeFirst()
        directories[dirPath] = dirId
        for (entry in queryChildren(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, dirId))) {
            if (entry.name.isEmpty()) continue
            val path = if (dirPath.isEmpty()) entry.name else "$dirPath/${entry.name}"
            if (isDotPrefixedName(entry.name)) {
                unsynced.add(path)
            } else if (entry.isDirectory) {
                pending.add(path to DocumentsContract.getDocumentId(entry.uri))
            } else {
                // An unknown size counts as empty.
                files[path] = LocalTree.LocalFile(entry.uri, entry.size.coerceAtLeast(0L), entry.lastModified)
            }
        }
    }
    return LocalTree(treeUri, rootId, files, directories, unsynced)
}
