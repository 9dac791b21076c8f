/*
 * Runs the plugin's upload and folder-hashing calls, each validating its arguments synchronously
 * and then doing its work on a background thread that resolves or rejects the PluginCall. Folder
 * uploads walk a tree with buildLocalTree, zip it into a cache file through zipTree and stream
 * that file over an HttpURLConnection from openUpload; single files stream straight from the
 * ContentResolver. Every transfer shares the Transfers maps by transferId: openUpload registers
 * the connection in activeConnections, checkNotCancelled is polled between chunks and files, and
 * each finally block removes both map entries and disconnects. Progress is reported through
 * TransferProgress in a "compressing" phase and then an "uploading" phase.
 */
package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.velrelia.launcher.safbridge.Transfers.activeConnections
import com.velrelia.launcher.safbridge.Transfers.cancelledTransfers
import com.velrelia.launcher.safbridge.Transfers.checkNotCancelled
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

/**
 * Uploads local files and folders and hashes local folder trees.
 * Each transfer is tracked in [Transfers] by its `transferId` so it can be cancelled.
 */
internal class TransferUploads(
    private val context: Context,
    private val archives: StagedArchives,
    private val progress: TransferProgress,
) {
    /**
     * Zips the whole tree to a temporary file first, so the compressed size is known and can be
     * sent as the exact Content-Length of a PUT.
     */
    fun uploadTreeAsZip(call: PluginCall) {
        val transferId = call.getString("transferId", null)
        val treeUri = call.getString("uri", null)
        val uploadUrl = call.getString("uploadUrl", null)
        if (transferId == null || treeUri == null || uploadUrl == null) {
            call.reject("Must provide transferId, uri, and uploadUrl", null, null, null)
            return
        }
        // Clears any cancellation mark left under this id before the new transfer starts polling
        // checkNotCancelled.
        cancelledTransfers.remove(transferId)

        // Argument errors were rejected above on the caller's thread; everything from here on runs
        // on a new thread.
        thread {
            // Temporary archive, deleted when the upload ends.
            val tempFile = File(archives.archiveCacheDir(), "upload-$transferId.zip")
            var connection: HttpURLConnection? = null
            try {
                val tree = buildLocalTree(context, Uri.parse(treeUri))
                // Sorting gives the same order on every run; for an empty tree the list is empty
                // and firstFile below is null.
                val files = tree.files.keys.sorted()

                val treeSize = files.sumOf { path -> tree.files.getValue(path).size }

                // Total uncompressed bytes, used to report how far zipping has gotten.
                val totalBytes = if (treeSize < 1L) 1L else treeSize
                // Chunk-level compression events are emitted only when this clock reports due,
                // while per-file events in onFile are always emitted.
                val compressThrottle = ProgressClock(200L)

                val firstFile = files.firstOrNull()
                progress.emit(transferId, treeUri, uploadUrl, 0L, totalBytes, firstFile, "compressing")
                ZipOutputStream(BufferedOutputStream(FileOutputStream(tempFile))).use { zip ->
                    zipTree(
                        zip,
                        tree,
                        transferId,
                        onFile = { relative, bytes ->
                            progress.emit(transferId, treeUri, uploadUrl, bytes, totalBytes, relative, "compressing")
                        },
                        onByte = { relative, bytes ->
                            if (compressThrottle.due()) {
                                progress.emit(transferId, treeUri, uploadUrl, bytes, totalBytes, relative, "compressing")
                            }
                        },
                    )
                }
                // Closes the compressing phase at totalBytes of totalBytes even if the last
                // throttled chunk event was skipped.
                progress.emit(
                    transferId,
                    treeUri,
                    uploadUrl,
                    totalBytes,
                    totalBytes,
                    files.lastOrNull(),
                    "compressing",
                )

                // Gives a cancellation issued while zipping finished a chance to stop the transfer
                // before any connection is opened.
                checkNotCancelled(transferId)

                // The compressed archive size, not treeSize, is the body length the connection is
                // fixed to.
                val size = tempFile.length()
                connection = openUpload(transferId, uploadUrl, "PUT", size, "application/zip")

                // Only a leading "s3-backup:" is stripped: "s3-backup:abc" reports "abc.zip",
                // while "xyz" reports "xyz.zip".
                val uploadName = "${transferId.removePrefix("s3-backup:")}.zip"
                val uploadThrottle = ProgressClock(200L)
                progress.emit(transferId, treeUri, uploadUrl, 0L, size, uploadName, "uploading")
                BufferedOutputStream(connection.outputStream).use { output ->
                    BufferedInputStream(FileInputStream(tempFile)).use { input ->
                        val buf = ByteArray(64 * 1024)
                        var bytesUploaded = 0L
                        while (true) {
                            // Checked once per 64 KiB chunk, so a cancellation takes effect within
                            // one chunk of the upload.
                            checkNotCancelled(transferId)
                            val read = input.read(buf)
                            if (read < 0) break
                            output.write(buf, 0, read)
                            bytesUploaded += read
                            if (uploadThrottle.due()) {
                                progress.emit(transferId, treeUri, uploadUrl, bytesUploaded, size, uploadName, "uploading")
                            }
                        }
                    }
                }
                progress.emit(transferId, treeUri, uploadUrl, size, size, uploadName, "uploading")
                // Reading the status only after the output stream is closed makes the server's
                // answer to the complete body decide success.
                requireAccepted(connection)

                val result = JSObject()
                result.put("size", size)
                result.put("files", files.size)
                // Reports the uncompressed total next to the compressed size and the file count.
                result.put("treeSize", files.sumOf { path -> tree.files.getValue(path).size })
                call.resolve(result)
            } catch (e: Exception) {
                call.reject(e.message ?: "Could not upload the folder", null, e, null)
            } finally {
                // Runs on success, failure and cancellation alike, so the id is unregistered and
                // the temporary archive removed in every case.
                activeConnections.remove(transferId)
                cancelledTransfers.remove(transferId)
                connection?.disconnect()
                tempFile.delete()
            }
        }
    }

    /**
     * Streams one content URI as the body of a PUT without staging a copy.
     */
    fun uploadFile(call: PluginCall) {
        val transferId = call.getString("transferId", null)
        val fileUri = call.getString("uri", null)
        val uploadUrl = call.getString("uploadUrl", null)
        if (transferId == null || fileUri == null || uploadUrl == null) {
            call.reject("Must provide transferId, uri, and uploadUrl", null, null, null)
            return
        }
        cancelledTransfers.remove(transferId)

        thread {
            var connection: HttpURLConnection? = null
            try {
                val source = Uri.parse(fileUri)
                // A missing descriptor or a negative statSize makes the upload fail before
                // connecting; a size of zero is allowed.
                val size = context.contentResolver.openFileDescriptor(source, "r")
                    ?.use { fd -> fd.statSize }
                    ?.takeIf { bytes -> bytes >= 0 }
                    ?: throw Exception("Could not read the size of $fileUri")
                connection = openUpload(transferId, uploadUrl, "PUT", size, "application/octet-stream")

                val uploadThrottle = ProgressClock(200L)
                var bytesUploaded = 0L
                context.contentResolver.openInputStream(source)?.use { input ->
                    BufferedOutputStream(connection.outputStream).use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            checkNotCancelled(transferId)
                            val read = input.read(buf)
                            if (read < 0) break
                            output.write(buf, 0, read)
                            bytesUploaded += read
                            // A zero-byte file emits no progress events at all, here or after the
                            // loop.
                            if (size > 0 && uploadThrottle.due()) {
                                progress.emit(transferId, fileUri, uploadUrl, bytesUploaded, size)
                            }
                        }
                        output.flush()
                    }
                } ?: throw Exception("Could not open input stream for $fileUri")
                if (size > 0) {
                    progress.emit(transferId, fileUri, uploadUrl, bytesUploaded, size)
                }

                // A cancellation that arrives after the last chunk still rejects the call instead
                // of reading the response.
                checkNotCancelled(transferId)
                requireAccepted(connection)

                val result = JSObject()
                // Reports the bytes actually streamed, which the fixed-length mode requires to
                // equal the stat size.
                result.put("size", bytesUploaded)
                call.resolve(result)
            } catch (e: Exception) {
                call.reject(e.message ?: "Could not upload the file", null, e, null)
            } finally {
                activeConnections.remove(transferId)
                cancelledTransfers.remove(transferId)
                connection?.disconnect()
            }
        }
    }

    /**
     * Uploads a single file, or the given folders zipped together, as a multipart/form-data POST
     * with a bearer token. Redirects are not followed.
     */
    fun uploadMultipart(call: PluginCall) {
        val transferId = call.getString("transferId", null)
        val uploadUrl = call.getString("uploadUrl", null)
        val bearerToken = call.getString("bearerToken", null)
        val fieldName = call.getString("fieldName", null)
        val fileName = call.getString("fileName", null)
        val fileUri = call.getString("fileUri", null)
        val folders = call.getArray("folders")
        if (transferId == null || uploadUrl == null || bearerToken == null || fieldName == null || fileName == null) {
            call.reject("Must provide transferId, uploadUrl, bearerToken, fieldName, and fileName", null, null, null)
            return
        }
        // Rejects calls that pass both fileUri and folders, and calls that pass neither.
        if ((fileUri != null) == (folders != null)) {
            call.reject("Pass either fileUri or folders", null, null, null)
            return
        }
        cancelledTransfers.remove(transferId)

        thread {
            // Temporary archive for folders, deleted when the upload ends.
            val backupFile = File(archives.archiveCacheDir(), "upload-$transferId.zip")
            var connection: HttpURLConnection? = null
            try {
                // Both branches assign the length and a stream opener, so the multipart code below
                // handles either source the same way.
                val contentLength: Long
                val openSource: () -> InputStream
                if (fileUri != null) {
                    val source = Uri.parse(fileUri)
                    // The size comes from the OpenableColumns.SIZE column; an absent cursor or an
                    // empty result ends the call with an error.
                    contentLength = context.contentResolver
                        .query(source, arrayOf(OpenableColumns.SIZE), null, null, null)
                        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
                        ?: throw Exception("Could not read ${fileName}")
                    // Opening is deferred until the multipart header has been written to the
                    // connection.
                    openSource = {
                        context.contentResolver.openInputStream(source)
                            ?: throw Exception("Could not read $fileName")
                    }
                } else {
                    // The uncompressed total is not computed on this path, so the compressing
                    // event carries zero for both counts.
                    progress.emit(transferId, fileName, uploadUrl, 0L, 0L, fileName, "compressing")
                    ZipOutputStream(BufferedOutputStream(FileOutputStream(backupFile))).use { zip ->
                        for (i in 0 until folders!!.length()) {
                            val folder = folders.getJSONObject(i)
                            val tree = buildLocalTree(context, Uri.parse(folder.getString("uri")))
                            // Each folder goes under its path with slashes trimmed, so "/mods/"
                            // becomes entries under "mods/"; no progress callbacks are passed
                            // here.
                            zipTree(zip, tree, transferId, folder.getString("path").trim('/'))
                        }
                    }
                    contentLength = backupFile.length()
                    openSource = { FileInputStream(backupFile) }
                }
                checkNotCancelled(transferId)

                // The body length is known up front: header, payload and footer.
                val boundary = "----launcher${UUID.randomUUID().toString().replace("-", "")}"
                // Escaping quotes and dropping CR and LF keeps the name inside its quoted header
                // value on a single line.
                val safeFileName = fileName.replace("\"", "%22").replace("\r", "").replace("\n", "")
                val header =
                    "--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$safeFileName\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n"
                val headerBytes = header.toByteArray(Charsets.UTF_8)
                val footerBytes = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
                // Must equal every byte written below: a 150-byte header, 1000 bytes of content
                // and the 52-byte footer give 1202.
                val bodyLength = headerBytes.size + contentLength + footerBytes.size
                connection = openUpload(
                    transferId,
                    uploadUrl,
                    "POST",
                    bodyLength,
                    "multipart/form-data; boundary=$boundary",
                )
                // With redirects off, a 3xx response is returned as the status below instead of
                // being followed.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
                connection.setRequestProperty("Accept", "application/json")
                val uploadThrottle = ProgressClock(200L)
                var bytesUploaded = 0L
                BufferedOutputStream(connection.outputStream).use { multipartStream ->
                    multipartStream.write(headerBytes)
                    openSource().use { archiveStream ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            checkNotCancelled(transferId)
                            val read = archiveStream.read(buf)
                            if (read < 0) break
                            multipartStream.write(buf, 0, read)
                            bytesUploaded += read
                            if (uploadThrottle.due()) {
                                progress.emit(
                                    transferId,
                                    fileName,
                                    uploadUrl,
                                    bytesUploaded,
                                    contentLength,
                                    fileName,
                                    "uploading",
                                )
                            }
                        }
                    }
                    multipartStream.write(footerBytes)
                }
                // Progress counts only the payload, not the header and footer bytes.
                progress.emit(transferId, fileName, uploadUrl, contentLength, contentLength, fileName, "uploading")

                // Unlike the PUT uploads this path does not use requireAccepted: any status,
                // including 4xx and 5xx, is resolved together with the response body.
                val status = connection.responseCode
                // If the chosen stream is null, orEmpty below turns the body into an empty string.
                val responseStream = if (status >= 400) connection.errorStream else connection.inputStream
                val responseBody = responseStream?.use { stream ->
                    stream.readBytes().toString(Charsets.UTF_8)
                }.orEmpty()
                call.resolve(JSObject().put("status", status).put("body", responseBody))
            } catch (e: Exception) {
                call.reject(e.message ?: "Could not upload $fileName", null, e, null)
            } finally {
                activeConnections.remove(transferId)
                cancelledTransfers.remove(transferId)
                connection?.disconnect()
                backupFile.delete()
            }
        }
    }

    /**
     * Produces a fingerprint of a folder's listing that changes when any path, size or
     * modification time changes.
     */
    fun hashLocalTree(call: PluginCall) {
        val treeUri = call.getString("uri", null)
        if (treeUri == null) {
            call.reject("Must provide uri", null, null, null)
            return
        }

        // Hashes path, size and modification time of every file; file contents are not read.
        thread {
            try {
                val tree = buildLocalTree(context, Uri.parse(treeUri))
                val files = tree.files.keys.sorted()
                val digest = MessageDigest.getInstance("SHA-256")
                var totalSize = 0L
                // Fields are separated by a zero byte, so path "ab" with size 1 and path "a" with
                // size "b1"-like splits cannot hash the same byte sequence.
                for (path in files) {
                    val file = tree.files.getValue(path)
                    digest.update(path.toByteArray(Charsets.UTF_8))
                    digest.update(0)
                    digest.update(file.size.toString().toByteArray(Charsets.UTF_8))
                    digest.update(0)
                    digest.update(file.modified.toString().toByteArray(Charsets.UTF_8))
                    digest.update(0)
                    totalSize += file.size
                }
                val result = JSObject()
                // Each digest byte becomes two lowercase hex digits, giving a 64-character string
                // for SHA-256.
                result.put("hash", digest.digest().joinToString("") { byte -> "%02x".format(byte) })
                result.put("files", tree.files.size)
                result.put("size", totalSize)
                call.resolve(result)
            } catch (e: Exception) {
                call.reject(e.message ?: "Could not read the local folder", null, e, null)
            }
        }
    }

    /**
     * Builds the connection for one upload and registers it under the transfer id before any body
     * byte is written.
     */
    private fun openUpload(
        transferId: String,
        url: String,
        method: String,
        contentLength: Long,
        contentType: String,
    ): HttpURLConnection {
        // A URL whose scheme does not yield an HttpURLConnection fails this cast, and the caller's
        // catch turns that into a rejection.
        val connection = (URL(url).openConnection() as HttpURLConnection)
        connection.requestMethod = method
        connection.doOutput = true
        // Streams the body without buffering it in memory.
        connection.setFixedLengthStreamingMode(contentLength)
        connection.setRequestProperty("Content-Type", contentType)
        // Connecting may take up to 30 seconds and each read up to 60 seconds before a timeout
        // exception rejects the call.
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        // Registered here so the transfer can be reached by id while streaming; each caller's
        // finally removes the entry.
        activeConnections[transferId] = connection
        return connection
    }

    /**
     * Any 2xx status passes, so 204 is accepted while 301 or 403 throws with the status in the
     * message.
     */
    private fun requireAccepted(connection: HttpURLConnection) {
        val status = connection.responseCode
        if (status !in 200..299) throw Exception("The storage provider refused the upload with HTTP $status")
    }

    /**
     * [tree] is a [LocalTree] containing a list of LocalTree.files mapped to their [String] path.
     * We add each file to the [ZipOutputStream] by reading off the disk using ContentResolver.
     */
    private fun zipTree(
        zip: ZipOutputStream,
        tree: LocalTree,
        transferId: String,
        prefix: String? = null,
        onFile: (String, Long) -> Unit = { _, _ -> },
        onByte: (String, Long) -> Unit = { _, _ -> },
    ) {
        // Entry names are the tree's relative paths under an optional prefix.
        val namePrefix = if (prefix == null) "" else "$prefix/"
        // Directory entries are written first, each name ending in "/" as zip directory entries
        // do.
        for (dir in tree.directories.keys.sorted()) {
            // The root directory itself is implicit, so we skip it.
            if (dir.isEmpty() && prefix == null) continue
            // With prefix "saves", directory "" becomes "saves/" and "a" becomes "saves/a/";
            // without a prefix, "a" becomes "a/".
            val name = namePrefix + if (dir.isEmpty()) "" else "$dir/"
            zip.putNextEntry(ZipEntry(name))
            zip.closeEntry()
        }
        // Running total of bytes read across all files, so callbacks report progress through the
        // whole tree, not one file.
        var zippedBytes = 0L
        for (relative in tree.files.keys.sorted()) {
            // Allows cancelling between files.
            checkNotCancelled(transferId)
            val entryName = namePrefix + relative
            zip.putNextEntry(ZipEntry(entryName))
            // Called before the file is read, with the bytes completed by all earlier files.
            onFile(relative, zippedBytes)
            context.contentResolver.openInputStream(tree.files.getValue(relative).uri)?.use { input ->
                val buf = ByteArray(64 * 1024)
                var fileBytes = 0L
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    zip.write(buf, 0, read)
                    fileBytes += read
                    // If the first file had 100 bytes and 50 of the second have been read, the
                    // callback receives 150.
                    onByte(relative, zippedBytes + fileBytes)
                }
                zippedBytes += fileBytes
            } ?: throw Exception("Could not read $entryName")
            zip.closeEntry()
        }
    }
}
