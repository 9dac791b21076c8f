/*
 * Builds an onTransferProgress event from byte counts and passes it to the supplied listener;
 * currentFile and phase appear only when given.
 */
package com.velrelia.launcher.safbridge

import com.getcapacitor.JSObject

class TransferProgress(private val notifyListeners: (String, JSObject) -> Unit) {
  fun emit(
    transferId: String,
    sourceUrl: String,
    destination: String,
    bytesWritten: Long,
    totalBytes: Long,
    currentFile: String? = null,
    phase: String? = null,
  ) {
    notifyListeners(
      "onTransferProgress",
      JSObject().apply {
        put("transferId", transferId)
        put("sourceUrl", sourceUrl)
        put("destUri", destination)
        put("bytesWritten", bytesWritten)
        put("totalBytes", totalBytes)
        // A fraction: 250 of 1000 bytes gives 0.25; a total of zero or less gives 0.0.
        put("progress", if (totalBytes > 0) bytesWritten.toDouble() / totalBytes else 0.0)
        if (currentFile != null) put("currentFile", currentFile)
        if (phase != null) put("phase", phase)
      },
    )
  }
}
