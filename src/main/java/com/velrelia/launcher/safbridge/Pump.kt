/*
 * Copies input to output in 64 KiB chunks and returns the total bytes copied.
 */
package com.velrelia.launcher.safbridge

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Throws(IOException::class)
fun pump(input: InputStream, output: OutputStream, transferId: String?, onChunk: (Long) -> Unit): Long {
  val buffer = ByteArray(65536)
  var copied = 0L
  while (true) {
    // With a transfer id, a cancelled transfer throws here before the next read.
    transferId?.let(Transfers::checkNotCancelled)
    val read = input.read(buffer)
    if (read < 0) return copied
    output.write(buffer, 0, read)
    copied += read
    onChunk(copied)
  }
}
