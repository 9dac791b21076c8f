/*
 * Tests the splash cover, the detaching of the WebView while stopped, the 10 s renderer watchdog
 * armed on resume, and the recovery it starts through RendererRecoveryService and
 * RendererRecoveryActivity. The watchdog and the service keep static state, which newProcess()
 * resets by reflection before each test. newProcess() also fixes the pid at 4242, so the
 * stalled-pid extras and preference values can be compared exactly. The helpers read back started
 * services, started activities and the watchdog's SharedPreferences, and advance the main looper
 * clock to reach deadlines.
 */
package com.velrelia.launcher.pagelifecycle

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import com.velrelia.launcher.LauncherHarness
import com.velrelia.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

/** PageLifecycle's cover and WebView detaching, the renderer watchdog and the recovery it starts. */
@RunWith(RobolectricTestRunner::class)
class PageLifecycleTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the watchdog writes, read back for the recovery pid and the time
     * of the last recovery.
     */
    private val prefs get() = app.getSharedPreferences(RendererWatchdog.PREFERENCES, Context.MODE_PRIVATE)

    /** The watchdog and the service keep their state in statics, as in one process; each test is a new one. */
    @Before
    fun newProcess() {
        // setBoolean(null, …) writes static fields, so these flags go back to false as they would
        // in a fresh process.
        for (field in listOf("pageRendered", "recoveryRequested")) {
            RendererWatchdog::class.java.getDeclaredField(field).apply { isAccessible = true }.setBoolean(null, false)
        }
        RendererWatchdog.disarm()
        RendererRecoveryService::class.java.getDeclaredField("screenWasLeft").apply { isAccessible = true }.setBoolean(null, false)
        RendererRecoveryService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Later assertions expect this pid in the stall extras and preferences, and the recovery
        // test switches to 4343 to stand for the relaunched process.
        ShadowProcess.setPid(4242)
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun recoveryStarts() = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices
        .filter { it.component?.className == RendererRecoveryService::class.java.name }
    /**
     * Each nextStartedActivity call removes one entry until null, so every call returns only the
     * activities started since the last drain.
     */
    private fun startedActivities() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
    /**
     * Signals the first render by calling onPageCommitVisible on the client the launcher set on
     * its WebView.
     */
    private fun rendered(launcher: LauncherHarness) =
        shadowOf(launcher.webView).webViewClient.onPageCommitVisible(launcher.webView, "https://localhost/")

    @Test
    fun splashCoverUntilFirstRenderAndWebViewDetachedWhileStopped() {
        val launcher = LauncherHarness.start()
        val webView = launcher.webView
        val parent = webView.parent as ViewGroup
        // The cover is the WebView parent's last child and has a background. It leaves the
        // hierarchy on the first render.
        val cover = parent.getChildAt(parent.childCount - 1)
        assertNotEquals(webView, cover)
        assertNotNull(cover.background)
        rendered(launcher)
        assertNull(cover.parent)
        assertTrue(RendererWatchdog.hasRendered())
        val index = parent.indexOfChild(webView)
        // Stopping takes the WebView out of its parent, and restarting puts it back in the same
        // parent at the same index.
        launcher.controller.pause().stop()
        assertNull(webView.parent)
        launcher.controller.restart()
        assertSame(parent, webView.parent)
        assertEquals(index, parent.indexOfChild(webView))
    }

    @Test
    fun stalledPageIsReplacedByTheRecoveryServiceAndLeaveScreen() {
        val launcher = LauncherHarness.start()
        // No render arrives within 10 s, so exactly one recovery start is issued.
        advance(10_000)
        val start = recoveryStarts().single()
        assertEquals(4242, start.getIntExtra(RendererWatchdog.EXTRA_STALLED_PID, -1))
        val leave = startedActivities().single { it.component?.className == RendererRecoveryActivity::class.java.name }
        // The leave screen is started with exactly NEW_TASK and NO_ANIMATION and no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION, leave.flags)
        assertEquals(4242, prefs.getInt(RendererWatchdog.KEY_ACTIVE_RECOVERY_PID, -1))
        assertNotEquals(0L, prefs.getLong(RendererWatchdog.KEY_LAST_RECOVERY_AT, 0))

        // From here on the service and the leave screen run in the recovery process on a device.
        val service = Robolectric.buildService(RendererRecoveryService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("launcher_recovery", notification.channelId)
        assertEquals("Restarting the launcher", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("launcher_recovery"))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE, service.get().foregroundServiceType)
        val activityManager = app.getSystemService(ActivityManager::class.java)
        // The stalled pid is listed as a cached process, which the kill and relaunch steps below
        // then examine.
        shadowOf(activityManager).setProcesses(listOf(RunningAppProcessInfo(app.packageName, 4242, null).apply {
            importance = RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        // Only the launcher itself handles HOME here, so the leave screen goes to Settings.
        val screen = Robolectric.buildActivity(RendererRecoveryActivity::class.java).setup().get()
        assertTrue(screen.isFinishing)
        assertEquals(Settings.ACTION_SETTINGS, startedActivities().single().action)
        advance(100)
        // 100 ms after the leave screen, the launcher's package has been asked to be killed as a
        // background process.
        assertEquals(app.packageName, shadowOf(activityManager).backgroundPackage)
        // Os.kill does nothing under Robolectric, so the stalled pid looks alive until the 5 s wait ends.
        assertTrue(startedActivities().isEmpty())
        advance(5_000)
        assertEquals(MainActivity::class.java.name, startedActivities().single().component?.className)

        // The new launcher process arms its watchdog, which tells the service that it is back.
        ShadowProcess.setPid(4343)
        // Clearing the earlier starts leaves only the intent that arm() sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        RendererWatchdog.arm(launcher.activity)
        val resumed = recoveryStarts().single()
        assertEquals(RendererRecoveryService.ACTION_LAUNCHER_RESUMED, resumed.action)
        assertEquals(4343, resumed.getIntExtra(RendererRecoveryService.EXTRA_RESUMED_PID, -1))
        // Once the new pid reports back, the service stops itself and drops the active recovery
        // pid.
        service.withIntent(resumed).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(prefs.contains(RendererWatchdog.KEY_ACTIVE_RECOVERY_PID))
    }

    @Test
    fun leaveScreenGoesToAnotherHomeApp() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        shadowOf(app.packageManager).addResolveInfoForIntent(home, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "other.home"; name = "other.home.Home" }
            priority = 1000
        })
        Robolectric.buildActivity(RendererRecoveryActivity::class.java).setup()
        val started = startedActivities().single()
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun deadlineIsTenSecondsFromResumeAndPauseOrRenderDisarmsIt() {
        val launcher = LauncherHarness.start()
        // At 9.5 s the deadline has not yet passed, and pausing then disarms it so that 20 s more
        // start nothing.
        advance(9_500)
        launcher.controller.pause()
        advance(20_000)
        assertTrue(recoveryStarts().isEmpty())
        // Resuming arms a fresh 10 s deadline; the first render disarms it for good.
        launcher.controller.resume()
        advance(9_500)
        assertTrue(recoveryStarts().isEmpty())
        // After the render, neither the old deadline nor a later pause and resume leads to a
        // recovery.
        rendered(launcher)
        advance(20_000)
        launcher.controller.pause().resume()
        advance(20_000)
        assertTrue(recoveryStarts().isEmpty())
    }

    @Test
    fun loopGuardAllowsOneRecoveryInTenMinutes() {
        // A recovery 4 min ago lies inside the 10 min guard, so the stall is ignored and no pid is
        // stored. Moving it back to 11 min lets the next stall start exactly one recovery.
        prefs.edit().putLong(RendererWatchdog.KEY_LAST_RECOVERY_AT, System.currentTimeMillis() - 4 * 60_000).commit()
        val launcher = LauncherHarness.start()
        advance(10_000)
        assertTrue(recoveryStarts().isEmpty())
        assertFalse(prefs.contains(RendererWatchdog.KEY_ACTIVE_RECOVERY_PID))
        prefs.edit().putLong(RendererWatchdog.KEY_LAST_RECOVERY_AT, System.currentTimeMillis() - 11 * 60_000).commit()
        launcher.controller.pause().resume()
        advance(10_000)
        assertEquals(1, recoveryStarts().size)
    }

    @Test
    fun lateRenderCancelsTheRecoveryItStarted() {
        val launcher = LauncherHarness.start()
        advance(10_000)
        val service = Robolectric.buildService(RendererRecoveryService::class.java, recoveryStarts().single()).create().startCommand(0, 1)
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        // A render after the service has started sends ACTION_CANCEL_RECOVERY with the stalled pid
        // and clears both keys. This resets the loop guard as well.
        rendered(launcher)
        val cancel = recoveryStarts().single()
        assertEquals(RendererRecoveryService.ACTION_CANCEL_RECOVERY, cancel.action)
        assertEquals(4242, cancel.getIntExtra(RendererWatchdog.EXTRA_STALLED_PID, -1))
        assertFalse(prefs.contains(RendererWatchdog.KEY_ACTIVE_RECOVERY_PID))
        assertFalse(prefs.contains(RendererWatchdog.KEY_LAST_RECOVERY_AT))
        service.withIntent(cancel).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Nothing is killed or relaunched afterwards.
        advance(30_000)
        assertNull(shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        assertTrue(startedActivities().none { it.component?.className == MainActivity::class.java.name })
    }
}
