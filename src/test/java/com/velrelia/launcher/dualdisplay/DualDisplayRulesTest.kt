/*
 * Tests the rules DisplayRouting derives from a list of panels, and the DualDisplay plugin's error
 * paths: a keyboard hidden at once, cooldowns on mode changes, releasing the game display on
 * resume, cancelled swaps and focus recovery. The pure routing tests call
 * DisplayRouting.snapshotForPanels through route() and need no activity. The other tests start a
 * LauncherHarness, post plugin calls and idle the main looper clock to reach timed steps. Every
 * test begins from DualDisplayFixture.newProcess(), and start() records the harness so that @After
 * can tear it down.
 */
package com.velrelia.launcher.dualdisplay

import android.app.role.RoleManager
import android.view.Display
import android.view.WindowManager
import android.widget.EditText
import com.velrelia.launcher.LauncherHarness
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.addPanel
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.awaitAdvancing
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.idleFor
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.routing
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.startNext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayManager

/** The rules and error paths the DualDisplay jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DualDisplayRulesTest {
    /**
     * Stays null unless a test calls start(), so teardown only runs for tests that built a
     * launcher.
     */
    private var launcher: LauncherHarness? = null

    @Before fun newProcess() = DualDisplayFixture.newProcess()

    @After fun stop() {
        // The safe calls skip teardown when no launcher was started, and pause, stop and destroy
        // follow the activity lifecycle order.
        launcher?.controller?.pause()?.stop()?.destroy()
    }

    /**
     * Records the harness in the field as well, so a test that keeps only a local copy is still
     * torn down.
     */
    private fun start() = LauncherHarness.start().also { launcher = it }

    /**
     * For example, panel(3, 200) is display 3 named "p3" with area 200, switched on, able to show
     * a presentation and not external.
     */
    private fun panel(id: Int, area: Int, presentation: Boolean = true, state: Int = Display.STATE_ON, external: Boolean = false) =
        PanelInfo(id, "p$id", area, 1, state, presentation, external)

    /**
     * Passes the arguments to snapshotForPanels in its own order: current display, the display the
     * page is drawn on, swap, mode, the literal false, game display and panels.
     */
    private fun route(current: Int, panels: List<PanelInfo>, swap: Boolean = false, mode: DetectionMode = DetectionMode.AUTO, game: Int? = null, drawnOn: Int? = null) =
        DisplayRouting.snapshotForPanels(current, drawnOn, swap, mode, false, game, panels)

    /**
     * show() is followed at once by hide(), and 200 ms of idling lets the check that show()
     * scheduled run after the keyboard was hidden.
     */
    @Test fun aHiddenKeyboardIsNotReopenedByTheEarlierCheck() {
        val launcher = start()
        addPanel()
        val panel = startNext(launcher.activity, SecondaryPanelActivity::class.java).get()
        val results = mutableListOf<KeyboardRelay.Mode>()
        val relay = KeyboardRelay(launcher.activity, launcher.bridge, object : KeyboardRelay.Listener {
            override fun onRelayedText(text: String, selectionStart: Int, selectionEnd: Int) = Unit
            override fun onRelayedDone() = Unit
        })
        relay.show("ab", 2, 2) { results += it }
        relay.hide()
        idleFor(200)
        // The check of the hidden show() neither tries the other path nor reports a keyboard.
        assertEquals(listOf(KeyboardRelay.Mode.NONE), results)
        assertFalse(panel.window.decorView.findFocus() is EditText)
    }

    /**
     * With panels of area 100 (display 0) and 200 (display 3), the browser goes to 3. Swapping or
     * a game on 3 moves it to 0, but a game on 0 keeps it on 3 even when swap is set.
     */
    @Test fun snapshotElectsThePrimaryAndPlacesTheBrowser() {
        val large = listOf(panel(0, 100), panel(3, 200))
        route(0, large).run {
            assertTrue(dualScreen)
            assertEquals(3, browserDisplayId) // the larger panel wins
            assertEquals(0, detailDisplayId)
            assertEquals(3, secondaryDisplayId)
            assertTrue(secondaryHostsBrowser)
        }
        assertEquals(0, route(3, listOf(panel(0, 100), panel(3, 100))).browserDisplayId) // equal area: display 0
        assertEquals(0, route(0, large, swap = true).browserDisplayId)
        // The game's display is left to the game; a game elsewhere leaves the browser in place.
        assertEquals(0, route(0, large, game = 3).browserDisplayId)
        assertEquals(3, route(0, large, game = 0).browserDisplayId)
        assertEquals(3, route(0, large, swap = true, game = 0).browserDisplayId)
    }

    /**
     * Each case gives a panel list for which no second screen can be used, or in which the current
     * display is not listed.
     */
    @Test fun snapshotFallsBackToOneScreen() {
        // No panel that can show a presentation: one screen, though a peer is still reported absent.
        route(0, listOf(panel(0, 100), panel(2, 50, presentation = false))).run {
            assertFalse(dualScreen)
            assertNull(secondaryDisplayId)
            assertEquals(0, browserDisplayId)
        }
        // NEVER keeps one screen but follows the display the page is drawn on while it still exists.
        route(0, listOf(panel(0, 100), panel(2, 50)), mode = DetectionMode.NEVER, drawnOn = 2).run {
            assertFalse(dualScreen)
            assertTrue(canUseDualScreen)
            assertEquals(2, browserDisplayId)
        }
        // Display 9 is not in the list, so NEVER cannot follow it and the browser stays on display
        // 0.
        assertEquals(0, route(0, listOf(panel(0, 100)), mode = DetectionMode.NEVER, drawnOn = 9).browserDisplayId)
        // An activity display that is gone suspends routing on the requested id.
        assertEquals(7, route(7, listOf(panel(0, 100), panel(2, 50))).browserDisplayId)
        // On a display without a companion, a default display that has one takes over.
        route(4, listOf(panel(0, 100, presentation = false), panel(4, 80))).run {
            assertEquals(0, relocationDisplayId)
            assertEquals(4, secondaryDisplayId)
        }
    }

    /**
     * Display 2 is external and display 5 is not. Focus hands off to 5 unless the game sits on 2,
     * and this holds even when neither panel can show a presentation. A single panel gives no
     * handoff target.
     */
    @Test fun snapshotAnswersFocusAndSwapQuestions() {
        val three = listOf(panel(0, 100), panel(2, 50, external = true), panel(5, 50))
        assertEquals(5, DisplayRouting.focusHandoffDisplayId(route(0, three))) // the detail display
        assertEquals(2, DisplayRouting.focusHandoffDisplayId(route(0, three, game = 2)))
        assertEquals(5, DisplayRouting.focusHandoffDisplayId(route(0, listOf(panel(0, 100), panel(2, 50, presentation = false, external = true), panel(5, 50, presentation = false)))))
        assertNull(DisplayRouting.focusHandoffDisplayId(route(0, listOf(panel(0, 100)))))
        val base = route(0, three)
        // Against the base snapshot, a browser wanted on 5 means swapping, on 0 means not
        // swapping, and on 2 gives null.
        assertEquals(true, DisplayRouting.swapScreensForBrowser(base, 5))
        assertEquals(false, DisplayRouting.swapScreensForBrowser(base, 0))
        assertNull(DisplayRouting.swapScreensForBrowser(base, 2))
        assertEquals(0, DisplayRouting.relocationForSingleScreen(base, 5))
        assertNull(DisplayRouting.relocationForSingleScreen(base, 0))
    }

    /**
     * The first change applies at once. The next two are posted during its cooldown, so the newer
     * one rejects the older one and then waits until the cooldown ends.
     */
    @Test fun detectionModeChangesWaitOutTheCooldown() {
        val launcher = start()
        assertTrue(launcher.call("DualDisplay", "setDetectionMode", JSONObject().put("mode", "never")).getBoolean("success"))
        val superseded = launcher.post("DualDisplay", "setDetectionMode", JSONObject().put("mode", "always"))
        val last = launcher.post("DualDisplay", "setDetectionMode", JSONObject().put("mode", "auto"))
        val rejected = launcher.await { it.optString("callbackId") == superseded }!!
        assertEquals("Superseded by newer dual-screen mode change.", rejected.getJSONObject("error").getString("message"))
        // At 100 ms before the cooldown ends, the waiting call has not answered and the stored
        // mode is still "never".
        idleFor(DualDisplayPlugin.DETECTION_MODE_COOLDOWN_MS - 100)
        assertNull(launcher.messages().firstOrNull { it.optString("callbackId") == last })
        assertEquals("never", launcher.call("DualDisplay", "getPreferences").getJSONObject("data").getString("detectionMode"))
        // awaitAdvancing moves the clock on until the answer arrives, after which the stored mode
        // is "auto".
        assertTrue(launcher.awaitAdvancing { it.optString("callbackId") == last }.getBoolean("success"))
        assertEquals("auto", launcher.call("DualDisplay", "getPreferences").getJSONObject("data").getString("detectionMode"))
    }

    /**
     * A game display other than the one the launcher resumes on survives the resume. Once the game
     * display is 0, resuming clears it and publishes "game-released" in place of "resume".
     */
    @Test fun resumingOnTheGameDisplayReleasesIt() {
        val launcher = start()
        launcher.listen("DualDisplay", "routingChanged", "routing")
        launcher.call("DualDisplay", "setGameDisplay", JSONObject().put("displayId", 5))
        launcher.controller.pause().resume()
        assertEquals(5, DualDisplayCoordinator.gameDisplayId) // another display: kept, routing published for the resume
        launcher.await { it.optString("callbackId") == "routing" && it.getJSONObject("data").getString("reason") == "resume" }!!
        launcher.next()
        launcher.call("DualDisplay", "setGameDisplay", JSONObject().put("displayId", 0))
        launcher.controller.pause().resume()
        assertNull(DualDisplayCoordinator.gameDisplayId)
        val released = launcher.await { it.optString("callbackId") == "routing" && it.getJSONObject("data").getString("reason") == "game-released" }!!
        assertEquals(0, released.getJSONObject("data").getInt("displayId"))
        // After the release, no "resume" routing event follows.
        assertTrue(launcher.next().none { it.optString("callbackId") == "routing" && it.getJSONObject("data").getString("reason") == "resume" })
    }

    @Test fun aCancelledSwapEndsAtOnceAndARestoredSurfaceGoesAway() {
        val launcher = start()
        addPanel()
        val panel = startNext(launcher.activity, SecondaryPanelActivity::class.java)
        // While paused, the swap animation stops between frames, so the pause at 50 ms lands
        // midway through it.
        ShadowChoreographer.setPaused(true) // animation frames come only as the clock moves
        launcher.call("DualDisplay", "setSwapScreens", JSONObject().put("swap", true))
        idleFor(50)
        panel.pause().stop() // covering the panel cuts the swap short while the curtains come down
        assertFalse(SecondarySurface.swapped)
        // Shown again, the wanted arrangement is applied at once, and a later swap animates again.
        panel.start().resume()
        assertTrue(SecondarySurface.swapped)
        ShadowChoreographer.setPaused(false)
        idleFor(16) // the frame the exchange asked for
        launcher.call("DualDisplay", "setSwapScreens", JSONObject().put("swap", false))
        // 400 ms is long enough for the unswapping animation to finish under running frames.
        idleFor(400)
        assertFalse(SecondarySurface.swapped)
        // The owner comes back from saved state with the surface's fragment in it.
        launcher.controller.recreate()
        idleFor(10)
        // 10 ms after the recreate, the fragment restored from saved state has been removed from
        // the manager.
        assertNull(launcher.activity.supportFragmentManager.findFragmentByTag("dual_display_secondary_surface"))
    }

    @Test fun focusIsBouncedBackAfterATransition() {
        val launcher = start()
        val id = ShadowDisplayManager.addDisplay("w200dp-h300dp")
        // Window focus is reported lost before the swap, as in leavingDualScreenBouncesFocusBack.
        launcher.controller.windowFocusChanged(false)
        // No companion can show there, so the swap moves the launcher itself: a transition.
        assertTrue(launcher.call("DualDisplay", "swapGameDisplay").getBoolean("success"))
        assertFocusBounced(launcher)
    }

    /** After a transition the window is made not focusable for a moment once the check delay has passed. */
    private fun assertFocusBounced(launcher: LauncherHarness) {
        // The lambda reads the window flags again on every call, so each assertion sees the
        // current value.
        val flags = { launcher.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE }
        assertEquals(0, flags())
        idleFor(WindowFocusRecoveryCoordinator.CHECK_DELAY_MS)
        // FLAG_NOT_FOCUSABLE is set once CHECK_DELAY_MS has passed, and it is cleared again after
        // NOT_FOCUSABLE_HOLD_MS.
        assertTrue(flags() != 0)
        idleFor(WindowFocusRecoveryCoordinator.NOT_FOCUSABLE_HOLD_MS)
        assertEquals(0, flags())
    }

    /**
     * The swap is turned on and the home role is granted before two swapGameDisplay calls are
     * posted back to back.
     */
    @Test fun aSwapToThePrimaryOutlastsTheSwapItCancels() {
        val launcher = start()
        addPanel()
        startNext(launcher.activity, SecondaryPanelActivity::class.java)
        launcher.call("DualDisplay", "setSwapScreens", JSONObject().put("swap", true))
        shadowOf(launcher.activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_HOME)
        val waiting = launcher.post("DualDisplay", "swapGameDisplay", JSONObject().put("hasGame", true))
        val superseding = launcher.post("DualDisplay", "swapGameDisplay", JSONObject().put("hasGame", true))
        // The earlier call is answered with an error whose message reports the swap to the
        // primary. The later one succeeds with game display 0, and getRouting confirms that value.
        val cancelled = launcher.awaitAdvancing { it.optString("callbackId") == waiting }
        assertEquals("Swapped game display to primary.", cancelled.getJSONObject("error").getString("message"))
        assertEquals(0, launcher.awaitAdvancing { it.optString("callbackId") == superseding }.routing().getInt("gameDisplayId"))
        assertEquals(0, launcher.call("DualDisplay", "getRouting").routing().getInt("gameDisplayId"))
    }

    /**
     * Removing the panel's display after a finished swap takes the launcher out of dual screen,
     * and this must trigger the same bounce of focus as a transition.
     */
    @Test fun leavingDualScreenBouncesFocusBack() {
        val launcher = start()
        val id = addPanel()
        startNext(launcher.activity, SecondaryPanelActivity::class.java)
        launcher.call("DualDisplay", "setSwapScreens", JSONObject().put("swap", true))
        idleFor(400)
        launcher.controller.windowFocusChanged(false)
        ShadowDisplayManager.removeDisplay(id)
        assertFocusBounced(launcher)
    }
}
