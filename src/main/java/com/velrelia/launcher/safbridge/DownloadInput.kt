package com.velrelia.launcher.safbridge

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Wraps a download body so that read failures other than handshake and peer verification errors
 * become [DownloadInterruptedException].
 */
internal fun downloadInput(stream: InputStream): InputStream =
  object : FilterInputStream(stream) {
    // FilterInputStream.read(ByteArray) goes through this overload, so both are covered;
    // single-byte read() is not wrapped.
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
      try {
        super.read(buffer, offset, length)
      } catch (error: IOException) {
        // Certificate failures keep their own type instead of looking like a dropped connection.
        if (error is SSLHandshakeException || error is SSLPeerUnverifiedException) throw error
        throw DownloadInterruptedException(error.message ?: "Connection interrupted", error)
      }
  }

/**
 * Runs [block], turning network failures other than handshake and peer verification errors into
 * [DownloadInterruptedException].
 */
private fun <T> networkRead(block: () -> T): T =
  try {
    block()
  } catch (error: IOException) {
    if (error is SSLHandshakeException || error is SSLPeerUnverifiedException) throw error
    throw DownloadInterruptedException(error.message ?: "Connection interrupted", error)
  }
