package com.velrelia.launcher.safbridge

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.documents.LocalFolderDocumentsProvider
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun note(channel: String, title: String, text: String = "x") =
        JSONObject().put("channel", channel).put("title", title).put("text", text)

    private fun startService(bridge: SafBridgeCalls, channel: String, title: String): ProgressForegroundService {
        assertTrue(bridge.ok("startForegroundService", note(channel, title)).getBoolean("success"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(ProgressForegroundService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(ProgressForegroundService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun foregroundTitle(service: ProgressForegroundService) =
        shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startUpdateAndStopOnTwoChannels() {
        val bridge = SafBridgeCalls()
        val service = startService(bridge, "transfers", "Downloading")
        assertEquals("Downloading", foregroundTitle(service))

        bridge.ok("startForegroundService", note("backup", "Backing up"))
        bridge.ok("updateNotificationProgress", note("backup", "Backing up", "3 of 8").put("progress", 3).put("progressMax", 8))
        val backup = shown().single { it.channelId == "backup" }
        assertEquals(3, backup.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(8, backup.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals(2, shown().size)

        // Stopping the channel that holds the foreground hands the foreground to the other one.
        bridge.ok("stopForegroundService", JSONObject().put("channel", "transfers"))
        assertEquals("Backing up", foregroundTitle(service))
        assertEquals(listOf("backup"), shown().map { it.channelId })
        assertFalse(shadowOf(service).isStoppedBySelf)

        bridge.ok("stopForegroundService")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shown().isEmpty())
    }

    @Test
    fun unknownChannelsAndMissingFieldsAreRefused() {
        val bridge = SafBridgeCalls()
        assertEquals("Must provide a known notification channel", bridge.error("startForegroundService", note("nope", "t")).getString("message"))
        assertEquals("Missing text", bridge.error("startForegroundService", JSONObject().put("channel", "backup").put("title", "t")).getString("message"))
        assertEquals("Unknown notification channel", bridge.error("stopForegroundService", JSONObject().put("channel", "nope")).getString("message"))
        // An update for a channel that shows nothing shows nothing.
        assertFalse(bridge.ok("updateNotificationProgress", note("extraction", "t")).has("success"))
        assertTrue(shown().isEmpty())
    }

    @Test
    fun theSystemsTimeoutStopsDownloadsUntilANewNotification() {
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val body = "x".repeat(64 * 1024)
            server.enqueue(MockResponse.Builder().body(body).throttleBody(1024, 100, TimeUnit.MILLISECONDS).build())
            server.enqueue(MockResponse.Builder().body(body).build())
            val bridge = SafBridgeCalls()
            val folder = app.filesDir.resolve("timeout")
            val tree = LocalFolderDocumentsProvider.install(folder).let { LocalFolderDocumentsProvider.treeUri("") }
            val service = startService(bridge, "transfers", "Downloading")
            fun transfer(id: String) = JSONObject().put("transferId", id).put("sourceUrl", server.url("/a").toString())
                .put("destParentUri", tree.toString()).put("fileName", "$id.bin")
            val running = bridge.post("transferUrlToSaf", transfer("t1"))
            server.takeRequest()

            service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            assertEquals("TRANSFER_CANCELLED", bridge.failure(bridge.await(running)).getString("code"))
            bridge.harness.idle(200)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertEquals(emptyList<String>(), folder.list()!!.toList())
            // Paused until a notification starts again.
            assertEquals("TRANSFER_CANCELLED", bridge.error("transferUrlToSaf", transfer("t2")).getString("code"))
            bridge.ok("startForegroundService", note("transfers", "Downloading"))
            assertEquals(body.length, bridge.ok("transferUrlToSaf", transfer("t3")).getInt("bytesWritten"))
            bridge.ok("stopForegroundService")
        }
    }
}
