package com.velrelia.launcher.safbridge

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object Transfers {
  /** Open connections by transfer id, so a cancel can disconnect them. */
  val activeConnections = ConcurrentHashMap<String, HttpURLConnection>()

  /** Ids of transfers that were asked to cancel. */
  val cancelledTransfers = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

  /** Downloads tracked by the coordinator. */
  val downloads = PartialDownloadCoordinator()

  private fun disconnectLater(connection: HttpURLConnection) {
    // Disconnects on its own thread so the caller never waits for it.
    thread(name = "transfer-disconnect") {
      try {
        connection.disconnect()
      } catch (error: Exception) {
        Log.e("SafBridge", "Could not disconnect transfer", error)
      }
    }
  }

  fun cancelAll(): List<ActiveDownload> {
    val withPartials = downloads.stopAll()
    for (id in activeConnections.keys.toList()) {
      val download = downloads.get(id)
      // A tracked download still uncancelled after stopAll keeps its connection; untracked or
      // cancelled ones are marked and disconnected.
      if (download != null && !download.isCancelled) continue
      cancelledTransfers.add(id)
      activeConnections.remove(id)?.let(::disconnectLater)
    }
    return withPartials
  }

  fun cancelTransferToSaf(call: PluginCall) {
    val transferId = call.getString("transferId")
    if (transferId == null) {
      call.reject("Must provide transferId")
      return
    }

    // A tracked download reports whether cancel() took effect; an untracked one counts as
    // cancelled only while it has an open connection.
    val cancelled = downloads.get(transferId)?.cancel() ?: activeConnections.containsKey(transferId)
    if (cancelled) {
      cancelledTransfers.add(transferId)
      activeConnections.remove(transferId)?.let(::disconnectLater)
    }
    // Success is true even when nothing was cancelled.
    call.resolve(JSObject().put("success", true).put("cancelled", cancelled))
  }

  fun checkNotCancelled(id: String) {
    val download = downloads.get(id)
    download?.checkNotCancelled()
    // While all downloads are stopping, a transfer without a tracked download counts as cancelled.
    if (download == null && downloads.stopping) throw TransferCancelledException()
    if (cancelledTransfers.contains(id)) throw TransferCancelledException()
  }

  /**
   * Forgets the transfer's registered connection and disconnects [connection], or the registered one
   * when none is given, on a separate thread.
   */
  fun releaseConnection(id: String, connection: HttpURLConnection?) {
    // The registered connection is forgotten even when a different one is disconnected.
    val active = activeConnections.remove(id)
    (connection ?: active)?.let(::disconnectLater)
  }
}
