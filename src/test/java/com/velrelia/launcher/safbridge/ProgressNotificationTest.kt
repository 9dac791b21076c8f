/*
 * Checks SafBridge's progress notifications and their foreground service: starting, updating and
 * stopping notifications per channel, handing the foreground from one channel to another, refusing
 * unknown channels, and a system timeout that cancels a running URL transfer and blocks new
 * transfers until a notification is started again. startService runs ProgressForegroundService
 * itself from the intent the bridge started, so later checks can read what the service placed in
 * the foreground. Notifications are read back from the shadow NotificationManager.
 */
package com.velrelia.launcher.safbridge

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bridge = SafBridgeCalls()
    /**
     * Every notification currently posted through the app's NotificationManager.
     */
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun note(channel: String, title: String, text: String = "x") = obj("channel" to channel, "title" to title, "text" to text)

    /**
     * Asserts the bridge asked to start ProgressForegroundService, then creates it and delivers
     * that intent as a start command, since Robolectric only records started services and does not
     * run them.
     */
    private fun startService(channel: String, title: String): ProgressForegroundService {
        assertTrue(bridge.ok("startForegroundService", note(channel, title)).getBoolean("success"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(ProgressForegroundService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(ProgressForegroundService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Title of the notification the service last put in the foreground.
     */
    private fun foregroundTitle(service: ProgressForegroundService) =
        shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startUpdateAndStopOnTwoChannels() {
        val service = startService("transfers", "Downloading")
        assertEquals("Downloading", foregroundTitle(service))
        bridge.ok("startForegroundService", note("backup", "Backing up"))
        // Progress 3 of 8 is carried in the notification extras checked below.
        bridge.ok("updateNotificationProgress", note("backup", "Backing up", "3 of 8").put("progress", 3).put("progressMax", 8))
        val backup = shown().single { it.channelId == "backup" }
        assertEquals(3 to 8, backup.extras.getInt(Notification.EXTRA_PROGRESS) to backup.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        // One notification per channel: transfers and backup.
        assertEquals(2, shown().size)

        // Stopping the channel that holds the foreground hands the foreground to the other one.
        bridge.ok("stopForegroundService", obj("channel" to "transfers"))
        assertEquals("Backing up", foregroundTitle(service))
        assertEquals(listOf("backup"), shown().map { it.channelId })
        // The service keeps running while a channel is still shown.
        assertFalse(shadowOf(service).isStoppedBySelf)
        // With no channel given, every notification is stopped and the service stops itself.
        bridge.ok("stopForegroundService")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shown().isEmpty())
    }

    @Test
    fun unknownChannelsAndMissingFieldsAreRefused() {
        assertEquals("Must provide a known notification channel", bridge.message("startForegroundService", note("nope", "t")))
        assertEquals("Unknown notification channel", bridge.message("stopForegroundService", obj("channel" to "nope")))
        // An update for a channel that shows nothing shows nothing.
        assertFalse(bridge.ok("updateNotificationProgress", note("extraction", "t")).has("success"))
        assertTrue(shown().isEmpty())
    }

    @Test
    fun theSystemsTimeoutStopsDownloadsUntilANewNotification(): Unit = localServer().use { server ->
        val body = "x".repeat(65_536)
        // Throttled to 1024 bytes per 100 ms, the first body needs 64 × 100 ms = 6.4 s, so t1 is
        // still running when the timeout comes; the second, unthrottled response is the one t3
        // receives.
        server.enqueue(MockResponse.Builder().body(body).throttleBody(1024, 100, TimeUnit.MILLISECONDS).build())
        server.enqueue(MockResponse.Builder().body(body).build())
        val folder = app.filesDir.resolve("timeout")
        val tree = documentTree(folder)
        val service = startService("transfers", "Downloading")
        fun transfer(id: String) = obj("transferId" to id, "sourceUrl" to server.url("/a").toString(), "destParentUri" to tree, "fileName" to "$id.bin")
        val running = bridge.post("transferUrlToSaf", transfer("t1"))
        // Waits until t1 has reached the server before the timeout.
        server.takeRequest()

        // Delivers the system's foreground-service timeout for the data-sync type.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertEquals("TRANSFER_CANCELLED", bridge.failure(bridge.await(running)).getString("code"))
        // Lets the main looper run 200 ms so the service can stop itself.
        bridge.harness.idle(200)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The cancelled transfer leaves no file behind in the folder, not even a partial one.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        // Paused until a notification starts again.
        assertEquals("TRANSFER_CANCELLED", bridge.error("transferUrlToSaf", transfer("t2")).getString("code"))
        bridge.ok("startForegroundService", note("transfers", "Downloading"))
        // t3 gets the second response and writes all 65,536 bytes.
        assertEquals(body.length, bridge.ok("transferUrlToSaf", transfer("t3")).getInt("bytesWritten"))
        // Stops every channel so no service is left running.
        bridge.ok("stopForegroundService")
    }
}
