/*
 * Runs HTTP downloads on background threads and reports each result through a Capacitor
 * PluginCall. One path writes a single staged archive into the archive cache, and the other
 * streams into a Storage Access Framework document. Both paths open connections through
 * openDownload, which registers each connection in Transfers.activeConnections under its
 * transferId. They call Transfers.checkNotCancelled between steps and before every buffer read,
 * and they clear the transfer's cancellation and connection entries when they finish.
 * requireSuccess sorts failures into TLS errors, retryable interruptions and plain I/O errors. The
 * SAF path also brackets its work with Transfers.downloads begin/end, and on failure it deletes
 * any partial file.
 */
package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.concurrent.thread

// Downloads URLs into the archive cache or into SAF documents.
class TransferDownloads(
    private val context: Context,
    private val linkTls: LinkTls,
    private val archives: StagedArchives,
    private val progress: TransferProgress,
) {
    /**
     * Creates the connection without sending anything yet. The connection is stored under
     * transferId before it is configured, and the callers' finally blocks remove that entry again.
     */
    private fun openDownload(
        transferId: String,
        sourceUrl: String,
        bearerToken: String?,
        authToken: String? = null,
        certificateSha256: String? = null,
    ): HttpURLConnection =
        (URL(sourceUrl).openConnection() as HttpURLConnection).also { connection ->
            Transfers.activeConnections[transferId] = connection
            // Pinning is applied only when both values are present; transferUrlToSaf rejects calls
            // that supply just one of them.
            if (authToken != null && certificateSha256 != null) {
                // Pins the certificate and attaches the Link credential for this connection only.
                linkTls.configurePinnedLink(connection, authToken, certificateSha256)
            }
            if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            // The timeouts are in milliseconds: 15 seconds to connect and 30 seconds of silence
            // between reads.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Redirects are followed only for requests without credentials.
            connection.instanceFollowRedirects = bearerToken == null && authToken == null
        }

    // HttpURLConnection throws instead of returning a code for a handshake refusal.
    // TLS failures are rethrown as they are; other I/O errors count as interruptions.
    private fun requireSuccess(connection: HttpURLConnection, label: String) {
        // Reading responseCode is what actually connects and sends the request, so connection and
        // TLS failures first surface here.
        val status = try {
            connection.responseCode
        } catch (error: IOException) {
            if (
                error is SSLHandshakeException ||
                error is SSLPeerUnverifiedException
            ) {
                throw error
            }
            throw DownloadInterruptedException(error.message ?: "Connection interrupted", error)
        }
        // Only 408, 429 and 5xx count as interruptions. For example, 503 becomes
        // DownloadInterruptedException, while 404 or 403 becomes a plain IOException.
        if (status !in 200..299) {
            val detail = "$label failed with HTTP $status"
            throw if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT || status == 429 || status in 500..599) {
                DownloadInterruptedException(detail)
            } else {
                IOException(detail)
            }
        }
    }

    /**
     * Downloads sourceUrl into the archive cache under the staged name for fileName, then resolves
     * with the file's path and size on disk.
     */
    fun downloadToCache(call: PluginCall) {
        val transferId = call.getString("transferId")
        val sourceUrl = call.getString("sourceUrl")
        val fileName = call.getString("fileName")
        if (transferId == null || sourceUrl == null || fileName == null) {
            call.reject("Must provide transferId, sourceUrl, and fileName")
            return
        }
        val bearerToken = call.getString("bearerToken")
        // Clears any leftover cancellation flag for this id, so an earlier cancel does not abort
        // the new download.
        Transfers.cancelledTransfers.remove(transferId)
        thread {
            // Deletes every file already in the cache directory, so at most one staged archive
            // exists after a successful download.
            archives.archiveCacheDir().listFiles()?.forEach { it.delete() }
            val archiveFile = File(archives.archiveCacheDir(), archives.stagedArchiveName(fileName))
            var connection: HttpURLConnection? = null
            try {
                Transfers.checkNotCancelled(transferId)
                connection = openDownload(transferId, sourceUrl, bearerToken)
                requireSuccess(connection, "Download")

                // A missing, unparsable or negative Content-Length becomes 0, which this method
                // treats as an unknown total.
                val contentLength = connection.getHeaderField("Content-Length")
                    ?.toLongOrNull()?.takeIf { it >= 0L } ?: 0L
                // Intermediate progress events are sent only when throttle.due() returns true. The
                // start and end events are always sent.
                val throttle = ProgressClock(250L)
                fun emitProgress(bytes: Long, total: Long) = progress.emit(
                    transferId, sourceUrl, archiveFile.path,
                    bytes, total, fileName, "downloading"
                )
                emitProgress(0L, contentLength)

                var bytesWritten = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(archiveFile).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked before each read, so a cancel takes effect
                            // after at most one more 64 KiB chunk.
                            Transfers.checkNotCancelled(transferId)
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            bytesWritten += read
                            if (throttle.due()) emitProgress(bytesWritten, contentLength)
                        }
                        output.flush()
                    }
                }
                // When the length was unknown, the final event uses the byte count as the total.
                // For example, 0 and 5,000,000 bytes written gives 5,000,000 of 5,000,000.
                emitProgress(bytesWritten, if (contentLength > 0) contentLength else bytesWritten)

                call.resolve(JSObject().apply {
                    put("path", archiveFile.path)
                    put("size", archiveFile.length())
                })
            } catch (e: Throwable) {
                // Any failure, including cancellation, removes the partly written archive before
                // rejecting.
                archiveFile.delete()
                call.reject(e.message ?: "Download error", null, e as? Exception, null)
            } finally {
                connection?.disconnect()
                Transfers.cancelledTransfers.remove(transferId)
                Transfers.activeConnections.remove(transferId)
            }
        }
    }

    // Streams a URL into an existing SAF document or into a new one under destParentUri.
    fun transferUrlToSaf(call: PluginCall) {
        val transferId = call.getString("transferId")
        val sourceUrl = call.getString("sourceUrl")
        val destUri = call.getString("destUri")
        val destParentUri = call.getString("destParentUri")
        val requestedFileName = call.getString("fileName")
        val mimeType = call.getString("mimeType") ?: "application/octet-stream"
        val linkToken = call.getString("authToken")
        val certificateSha256 = call.getString("certificateSha256")
        val bearerToken = call.getString("bearerToken")
        // expectedBytes is accepted only as a JSON number; any other type is ignored, as if it
        // were absent.
        val expectedBytes = (call.data.opt("expectedBytes") as? Number)?.toLong()

        // Requires exactly one destination form: destUri alone, or destParentUri together with
        // fileName. For example, destUri plus fileName is rejected, and so is destParentUri
        // without fileName.
        if (
            transferId == null ||
            sourceUrl == null ||
            (destUri == null && (destParentUri == null || requestedFileName == null)) ||
            (destUri != null && (destParentUri != null || requestedFileName != null))
        ) {
            call.reject("Provide transferId, sourceUrl, and either destUri or destParentUri/fileName")
            return
        }
        // The Link credential and its certificate fingerprint must be given together or not at
        // all.
        if ((linkToken == null) != (certificateSha256 == null)) {
            call.reject("Encrypted Link downloads require both a device credential and certificate fingerprint")
            return
        }
        if (bearerToken != null && linkToken != null) {
            call.reject("A transfer takes either a Link credential or a bearer token, not both")
            return
        }
        // Registers the transfer before any thread starts. When begin throws
        // TransferCancelledException, the rejection carries the TRANSFER_CANCELLED code.
        val download = try {
            Transfers.downloads.begin(transferId)
        } catch (error: Exception) {
            call.reject(
                error.message,
                if (error is TransferCancelledException) "TRANSFER_CANCELLED" else null,
                error,
            )
            return
        }
        Transfers.cancelledTransfers.remove(transferId)
        try {
            thread(name = "transfer-download") {
                // When no destUri is given, the transfer creates and owns a new document. That
                // document is tracked in a journal, opened with mode "w" and published at the end.
                // An existing document is instead opened with "wt" so that old content is
                // truncated.
                val ownsNewUri = destUri == null
                var journal: PartialDownloadJournal? = null
                var connection: HttpURLConnection? = null
                var targetUri: Uri? = null
                var operationError: Throwable? = null
                val response = try {
                    if (ownsNewUri) journal = PartialDownloadJournal(context)
                    Transfers.checkNotCancelled(transferId)
                    connection = openDownload(
                        transferId, sourceUrl, bearerToken, linkToken, certificateSha256
                    )
                    Transfers.checkNotCancelled(transferId)
                    requireSuccess(connection, "Transfer")
                    Transfers.checkNotCancelled(transferId)

                    // Prefers the Content-Length header and falls back to contentLength. Negative
                    // values, such as the -1 HttpURLConnection reports for an unknown length,
                    // become 0.
                    val contentLength = (
                        connection.getHeaderField("Content-Length")?.toLongOrNull()
                            ?: connection.contentLength.toLong()
                        )
                        .takeIf { it >= 0L } ?: 0L
                    // Checked only when both sizes are known, before any file is created. For
                    // example, an expected size of 1000 with a header of 900 fails immediately
                    // with an IOException.
                    if (expectedBytes != null && contentLength > 0L && contentLength != expectedBytes) {
                        throw IOException(
                            "Listed file size was $expectedBytes bytes, server sent $contentLength"
                        )
                    }

                    // A PartialCleanupException is rethrown unchanged so it keeps its own reject
                    // code. Any other creation failure is wrapped with the requested file name.
                    val outputUri = destUri?.let(Uri::parse) ?: try {
                        PartialDownloadFiles.createOwned(
                            context,
                            download,
                            Uri.parse(destParentUri!!),
                            requestedFileName!!,
                            mimeType,
                        )
                    } catch (error: PartialCleanupException) {
                        throw error
                    } catch (error: Exception) {
                        throw Exception("Failed to create file $requestedFileName in SAF: ${error.message}", error)
                    }
                    targetUri = outputUri
                    Transfers.checkNotCancelled(transferId)
                    var bytesWritten = 0L
                    val throttle = ProgressClock(250L)
                    // Opening the body stream can fail like responseCode does, so it uses the same
                    // TLS-versus-interruption split as requireSuccess.
                    val networkInput = try {
                        connection.inputStream
                    } catch (error: IOException) {
                        if (error is SSLHandshakeException || error is SSLPeerUnverifiedException) {
                            throw error
                        }
                        throw DownloadInterruptedException(error.message ?: "Connection interrupted", error)
                    }
                    val input = downloadInput(
                        networkInput,
                    )
                    input.use { stream ->
                        Transfers.checkNotCancelled(transferId)
                        val output = context.contentResolver.openOutputStream(
                            outputUri,
                            if (ownsNewUri) "w" else "wt",
                        ) ?: throw Exception("Could not open output stream for URI: $outputUri")
                        // An existing document is handed to download.ownPartial only after its
                        // output stream has opened successfully.
                        if (!ownsNewUri) download.ownPartial(outputUri.toString())
                        output.use {
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                Transfers.checkNotCancelled(transferId)
                                val read = stream.read(buffer)
                                if (read < 0) break
                                it.write(buffer, 0, read)
                                bytesWritten += read
                                // Progress is sent only while the total is known and not yet
                                // reached. Downloads of unknown length emit no progress events
                                // here, and this path sends no final event.
                                if (
                                    contentLength > 0L &&
                                    bytesWritten < contentLength &&
                                    throttle.due()
                                ) {
                                    progress.emit(
                                        transferId,
                                        sourceUrl,
                                        outputUri.toString(),
                                        bytesWritten,
                                        contentLength,
                                    )
                                }
                            }
                            it.flush()
                        }
                    }
                    // The caller's expectedBytes takes priority, then a positive Content-Length.
                    // For example, an expected 1000 with 998 bytes written throws
                    // DownloadInterruptedException. With neither size known, no check is made.
                    val expectedTotal = expectedBytes ?: contentLength.takeIf { it > 0L }
                    if (expectedTotal != null && bytesWritten != expectedTotal) {
                        throw DownloadInterruptedException(
                            "Incomplete transfer: expected $expectedTotal bytes, received $bytesWritten"
                        )
                    }
                    // Owned files are published only after the byte count checks out.
                    download.beginCommit()
                    // An owned file is published under destParentUri with the requested name. An
                    // existing destination is returned as it is.
                    val committedUri = if (ownsNewUri) {
                        PartialDownloadFiles.publish(
                            context,
                            download,
                            Uri.parse(destParentUri!!),
                            outputUri,
                            requestedFileName!!,
                        )
                    } else outputUri
                    download.complete()
                    // After a successful publish, the journal no longer needs to track the owned
                    // file.
                    if (ownsNewUri) journal!!.forget(outputUri)
                    JSObject()
                        .put("success", true)
                        .put("bytesWritten", bytesWritten)
                        .put("uri", committedUri.toString())
                } catch (error: Throwable) {
                    // Once the download is marked cancelled, any failure is reported as a
                    // cancellation with the original error as its cause. A PartialCleanupException
                    // is the exception and keeps its own type.
                    operationError = if (download.isCancelled && error !is PartialCleanupException) {
                        TransferCancelledException().also { it.initCause(error) }
                    } else error
                    // Deletes the partial file recorded for this download. If that deletion fails,
                    // the reported error becomes a PartialCleanupException that carries the
                    // partial's URI and keeps the original error as suppressed.
                    download.partialUri?.let { rawPartial ->
                        try {
                            val uri = Uri.parse(rawPartial)
                            PartialDownloadFiles.delete(context, uri, download.partialIdentity)
                            if (ownsNewUri) journal!!.forget(targetUri ?: uri)
                        } catch (cleanupError: Throwable) {
                            operationError = PartialCleanupException(
                                rawPartial,
                                cleanupError,
                            ).apply {
                                addSuppressed(error)
                            }
                        }
                    }
                    // A null response tells the code after the finally block to reject using
                    // operationError instead of resolving.
                    null
                } finally {
                    // The nested try makes sure Transfers.downloads.end still runs even if
                    // releasing the connection throws.
                    try {
                        Transfers.releaseConnection(transferId, connection)
                    } finally {
                        Transfers.cancelledTransfers.remove(transferId)
                        Transfers.downloads.end(transferId, download)
                    }
                }
                // Maps error types to reject codes. Only cleanup failures attach data, namely the
                // URI of the partial file that was left behind.
                operationError?.let { error ->
                    val code = when (error) {
                        is PartialCleanupException -> "PARTIAL_CLEANUP_FAILED"
                        is TransferCancelledException -> "TRANSFER_CANCELLED"
                        is DownloadInterruptedException -> "DOWNLOAD_INTERRUPTED"
                        else -> null
                    }
                    val data = (error as? PartialCleanupException)?.let { JSObject().put("uri", it.uri) }
                    call.reject(error.message ?: "Transfer error", code, error as? Exception, data)
                } ?: call.resolve(response!!)
            }
        } catch (error: Throwable) {
            // Reached when the worker thread could not be started, so the registration made by
            // begin is undone here.
            Transfers.cancelledTransfers.remove(transferId)
            Transfers.downloads.end(transferId, download)
            call.reject(error.message ?: "Could not start transfer", null, error as? Exception, null)
        }
    }

}
