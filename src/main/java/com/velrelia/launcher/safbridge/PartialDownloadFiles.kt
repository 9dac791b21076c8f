/*
 * Creates, publishes and deletes download files through the Storage Access Framework, keeping each
 * one under a hidden random ".part" name until it is complete. createOwned first deletes journaled
 * partial files in the same folder that Transfers.downloads does not own, then creates the staged
 * document, registers it with the ActiveDownload and records it in PartialDownloadJournal. publish
 * later renames it to the final name. Both run under preparationLock, so folder cleanup, the
 * name-clash check and the create or rename steps of different callers do not interleave.
 */
package com.velrelia.launcher.safbridge

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

internal object PartialDownloadFiles {
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    /**
     * Held by createOwned and publish; delete does not take it itself and runs under it only when
     * createOwned calls it.
     */
    private val preparationLock = Any()

    fun createOwned(context: Context, entry: ActiveDownload, parentUri: Uri, name: String, mimeType: String): Uri = synchronized(preparationLock) {
        val journal = PartialDownloadJournal(context)
        // Only entries whose recorded parent has the same authority and document id come back. A
        // cleanup failure for any one of them stops creation with PartialCleanupException.
        journal.pending(parentUri).forEach { partial ->
            if (!Transfers.downloads.owns(partial.uri.toString())) {
                try {
                    delete(context, partial.uri, partial.identity, partial.stagedName)
                    journal.forget(partial.uri)
                } catch (e: Exception) {
                    throw PartialCleanupException(partial.uri.toString(), e)
                }
            }
        }
        // Cancellation is checked between provider calls, so a cancelled download stops before the
        // next document change.
        entry.checkNotCancelled()
        // Separators are rejected so the name stays a single child of the parent; "a/b.zip" fails
        // with IllegalArgumentException.
        require(name.isNotBlank() && '/' !in name && '\\' !in name) { "Invalid destination file name" }
        val resolver = context.contentResolver
        val parentId = documentIdOf(context, parentUri)
        requireDestinationAvailable(resolver, parentUri, parentId, name)
        entry.checkNotCancelled()
        val stagedName = ".download-${UUID.randomUUID()}.part"
        val uri = DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(parentUri, parentId), mimeType, stagedName)
            ?: throw IOException("Failed to create file $name in SAF")
        // Ownership is claimed as soon as the document exists, then claimed again with the
        // MediaStore identity once that lookup is done.
        entry.ownPartial(uri.toString())
        // On Android 12 and later a file of the external storage provider may also have a
        // MediaStore row. Its URI is kept as identity so that delete can check the row still
        // belongs to this file.
        val identity = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && uri.authority == EXTERNAL_STORAGE_AUTHORITY) mediaUriOrNull(context, uri)?.toString() else null
        entry.ownPartial(uri.toString(), identity)
        // The journal entry lets a later createOwned for this folder remove the file if no
        // transfer owns it.
        journal.record(parentUri, uri, identity, stagedName)
        // A provider may store the document under another display name, and this check turns that
        // into an IOException.
        requireDocumentName(resolver, uri, stagedName)
        entry.checkNotCancelled()
        uri
    }

    fun publish(context: Context, entry: ActiveDownload, parentUri: Uri, stagedUri: Uri, name: String): Uri = synchronized(preparationLock) {
        val resolver = context.contentResolver
        requireDestinationAvailable(resolver, parentUri, documentIdOf(context, parentUri), name)
        // renameDocument may return a URI other than stagedUri, so the returned URI is the one
        // owned and checked.
        val completed = DocumentsContract.renameDocument(resolver, stagedUri, name)
            ?: throw IOException("Could not publish completed download: $name")
        entry.ownPartial(completed.toString())
        requireDocumentName(resolver, completed, name)
        completed
    }

    /**
     * A document that is already gone, or whose display name differs from requiredName, is left in
     * place and counts as success.
     */
    fun delete(context: Context, uri: Uri, identity: String? = null, requiredName: String? = null) {
        val resolver = context.contentResolver
        val mimeType = whenDocumentPresent(uri) {
            resolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst() || requiredName != null && cursor.getString(1) != requiredName) return
                cursor.getString(0)
            } ?: throw IOException("Could not inspect incomplete document: $uri")
        } ?: return
        // Directories never go through MediaStore.
        val mediaUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && uri.authority == EXTERNAL_STORAGE_AUTHORITY && mimeType != DocumentsContract.Document.MIME_TYPE_DIR) mediaUriOrNull(context, uri) else null
        if (mediaUri != null) {
            // A media row whose URI differs from the recorded identity is treated as another file
            // and is not deleted. A delete count other than 1 is an error only if the document
            // still exists.
            if ((identity == null || mediaUri.toString() == identity) &&
                resolver.delete(mediaUri, null, null) != 1 &&
                documentExists(resolver, uri)
            ) {
                throw IOException("Media storage did not remove incomplete document: $uri")
            }
            return
        }
        // The file had a media row when it was created but has none now. This is an error only
        // while the document still exists.
        if (identity != null && identity.startsWith("content://media/")) {
            if (documentExists(resolver, uri)) {
                throw IOException("Media storage lost reference to incomplete document: $uri")
            }
            return
        }
        val deleted = try {
            DocumentsContract.deleteDocument(resolver, uri)
        } catch (_: FileNotFoundException) {
            return
        } catch (error: IllegalArgumentException) {
            // For external storage tree URIs a missing document can show up as
            // IllegalArgumentException instead of FileNotFoundException.
            if (uri.authority != EXTERNAL_STORAGE_AUTHORITY || !DocumentsContract.isTreeUri(uri)) throw error
            val id = DocumentsContract.getDocumentId(uri)
            if (!isMissingExternalDocument(id, error)) throw error
            return
        }
        // A false result is accepted when the document is gone anyway.
        if (!deleted && documentExists(resolver, uri)) {
            throw IOException("Provider did not remove incomplete document: $uri")
        }
    }

    /**
     * A null cursor is an error. An empty cursor, FileNotFoundException or the missing-file
     * message of external storage all mean the document does not exist.
     */
    private fun documentExists(resolver: ContentResolver, uri: Uri): Boolean = try {
        resolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { it.moveToFirst() }
            ?: throw IOException("Could not inspect incomplete document: $uri")
    } catch (_: FileNotFoundException) {
        false
    } catch (error: IllegalArgumentException) {
        if (uri.authority != EXTERNAL_STORAGE_AUTHORITY || !DocumentsContract.isTreeUri(uri)) throw error
        if (isMissingExternalDocument(DocumentsContract.getDocumentId(uri), error)) false else throw error
    }

    private fun mediaUriOrNull(context: Context, uri: Uri): Uri? = try {
        MediaStore.getMediaUri(context, uri)
    } catch (_: FileNotFoundException) {
        null
    } catch (error: IllegalArgumentException) {
        val message = error.message.orEmpty()
        // A missing item is recognised by its cause or by the text of the message and yields null.
        // Other argument errors propagate.
        if (error.cause is FileNotFoundException || message.contains("FileNotFoundException") || message.contains("No item at")) null else throw error
    }

    private fun requireDestinationAvailable(resolver: ContentResolver, parent: Uri, parentId: String, fileName: String) {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(parent, parentId)
        resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // The comparison ignores case, so "Game.zip" clashes with an existing "game.ZIP".
                if (fileName.equals(cursor.getString(0), ignoreCase = true)) throw IOException("Destination file already exists: $fileName")
            }
        } ?: throw IOException("Could not inspect destination folder")
    }

    private fun requireDocumentName(resolver: ContentResolver, uri: Uri, expected: String) {
        // A missing row gives null, which never equals expected, so the check fails.
        val actual = resolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: throw IOException("Could not verify destination file name")
        if (actual != expected) throw IOException("Provider changed destination file name to $actual")
    }

    /**
     * Because this function is inline, a return inside action can leave the calling function.
     */
    private inline fun <T> whenDocumentPresent(uri: Uri, action: () -> T): T? = try {
        action()
    } catch (_: FileNotFoundException) {
        null
    } catch (error: IllegalArgumentException) {
        if (uri.authority != EXTERNAL_STORAGE_AUTHORITY || !DocumentsContract.isTreeUri(uri)) throw error
        if (isMissingExternalDocument(DocumentsContract.getDocumentId(uri), error)) null else throw error
    }

    // The external storage provider reports a vanished document through this error message.
    internal fun isMissingExternalDocument(documentId: String, error: IllegalArgumentException): Boolean {
        // Both parts must name the same documentId, so a missing-file error about another document
        // does not match.
        val message = error.message.orEmpty()
        return message.startsWith("Failed to determine if $documentId is child of ") &&
            message.contains(": java.io.FileNotFoundException: Missing file for $documentId at ")
    }
}
