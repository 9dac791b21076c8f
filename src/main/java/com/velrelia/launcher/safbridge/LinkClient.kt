/*
 * Makes authenticated HTTP calls to a paired link server: text requests, file uploads that may
 * come back with an optimized replacement, and downloads written to a content URI. Each public
 * method opens its own connection and passes it through prepare, which needs linkAuthToken and
 * linkCertificateSha256 set beforehand and hands the connection to LinkTls for certificate pinning
 * and the bearer header. Any status outside 200..299 becomes an exception built by failure from
 * the status and error body. A completed flag in each method decides whether the finally block
 * disconnects.
 */
package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class LinkClient(
  private val context: Context,
  private val linkTls: LinkTls,
) {
  data class UploadOutcome(
    val optimizedPath: String?,
    val size: Long,
    val bytes: ByteArray?,
  )

  /**
   * Both fields must be set before any call, because prepare throws while either is null; volatile
   * makes values written on one thread visible to callers on another.
   */
  @Volatile var linkAuthToken: String? = null
  @Volatile var linkCertificateSha256: String? = null

  fun request(url: String, method: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Only connections that failed before a response was handled are disconnected.
    var completed = false
    try {
      prepare(connection, method)
      val status = connection.responseCode
      // The error stream can be null, in which case the body becomes an empty string.
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      val body =
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
      // Set before the status check, so an HTTP failure whose body was fully read is thrown
      // without a disconnect.
      completed = true
      if (status !in 200..299) throw failure(status, body)
      return body
    } finally {
      if (!completed) connection.disconnect()
    }
  }

  fun uploadFile(url: String, input: InputStream, size: Long, lastModified: Long): UploadOutcome {
    val connection = URL(url).openConnection() as HttpURLConnection
    var completed = false
    try {
      prepare(connection, "PUT")
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/octet-stream")
      connection.setRequestProperty("X-Optimize-Images", "1")
      // A zero or negative timestamp means no X-Last-Modified header is sent.
      if (lastModified > 0L) {
        connection.setRequestProperty("X-Last-Modified", lastModified.toString())
      }
      // Only a positive size switches to fixed-length streaming; otherwise the connection's
      // default body handling applies.
      if (size > 0L) connection.setFixedLengthStreamingMode(size)
      connection.outputStream.use { output -> input.copyTo(output, 64 * 1024) }
      val status = connection.responseCode
      if (status !in 200..299) {
        val body =
          connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        completed = true
        throw failure(status, body)
      }
      val optimizedPath = connection.getHeaderField("X-Optimized-Path")
      val bytes = connection.inputStream.use { it.readBytes() }
      completed = true
      // A missing or empty X-Optimized-Path header means no replacement, so the outcome reports
      // the input size and no bytes even though the body was read.
      if (optimizedPath.isNullOrEmpty()) return UploadOutcome(null, size, null)
      // Example: header 2048 with a 2048-byte body passes; header 2048 with a 2000-byte body
      // throws; no header makes the body length the expected size, so the check always passes.
      val optimizedSize =
        connection.getHeaderField("X-Optimized-Size")?.toLongOrNull() ?: bytes.size.toLong()
      if (bytes.size.toLong() != optimizedSize) {
        throw Exception("Optimized file size mismatch for $optimizedPath")
      }
      return UploadOutcome(optimizedPath, optimizedSize, bytes)
    } finally {
      if (!completed) connection.disconnect()
    }
  }

  fun downloadFile(url: String, destination: Uri): Long {
    val connection = URL(url).openConnection() as HttpURLConnection
    var completed = false
    try {
      prepare(connection, "GET")
      val status = connection.responseCode
      if (status !in 200..299) {
        val body =
          connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        completed = true
        throw failure(status, body)
      }
      // Mode "wt" truncates the destination, so a shorter download leaves none of the old file's
      // trailing bytes.
      val output =
        context.contentResolver.openOutputStream(destination, "wt")
          ?: throw Exception("Could not write imported backup file")
      // Both streams are closed by use, and the returned count is the number of bytes copied.
      val size = connection.inputStream.use { input -> output.use { input.copyTo(it, 64 * 1024) } }
      completed = true
      return size
    } finally {
      if (!completed) connection.disconnect()
    }
  }

  private fun prepare(connection: HttpURLConnection, method: String) {
    val token = linkAuthToken ?: throw Exception("Link device credential is missing")
    val certificateSha256 =
      linkCertificateSha256 ?: throw Exception("Link certificate fingerprint is missing")
    linkTls.configurePinnedLink(connection, token, certificateSha256)
    connection.requestMethod = method
    // Timeouts are in milliseconds: 15 seconds to connect, 30 seconds between reads.
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
  }

  /**
   * Example: status 404 with body "missing" gives "Link request failed with HTTP 404: missing"; an
   * empty body adds no colon suffix.
   */
  private fun failure(status: Int, body: String): Exception =
    Exception(
      "Link request failed with HTTP $status" +
        body.takeIf { it.isNotEmpty() }?.let { ": $it" }.orEmpty(),
    )
}
