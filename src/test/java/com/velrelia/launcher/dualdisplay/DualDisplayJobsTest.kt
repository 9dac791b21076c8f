/*
 * Exercises the DualDisplay plugin through the bridge, with Robolectric's display manager standing
 * in for real screens. Before each test the fixture clears the process-wide static fields of the
 * dual-display classes, and then a fresh launcher starts. After each test the activity is paused,
 * stopped and destroyed. Second displays are added through ShadowDisplayManager. Screens the
 * plugin asks Android to start (companion panel, secondary Home, focus handoff) are built by hand
 * with startNext, so their own lifecycles run. Answers and events are awaited by callback id;
 * routingChanged events are also matched on the reason in their data.
 */
package com.velrelia.launcher.dualdisplay

import android.app.role.RoleManager
import android.content.res.Configuration
import android.view.Display
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import com.getcapacitor.android.R
import com.velrelia.launcher.LauncherHarness
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.addPanel
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.awaitAdvancing
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.idleFor
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.routing
import com.velrelia.launcher.dualdisplay.DualDisplayFixture.startNext
import android.view.inputmethod.EditorInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** The DualDisplay jobs as the web page calls them through the bridge. */
@RunWith(RobolectricTestRunner::class)
class DualDisplayJobsTest {
    private lateinit var launcher: LauncherHarness

    /**
     * newProcess must run before start, so the new launcher does not see displays, flags or
     * collections left in static fields by an earlier test sharing the class loader.
     */
    @Before fun start() {
        DualDisplayFixture.newProcess()
        launcher = LauncherHarness.start()
    }

    @After fun stop() {
        // Runs the launcher through its last lifecycle steps, so the next test begins without this
        // one's activity still live.
        launcher.controller.pause().stop().destroy()
    }

    /**
     * Calls a method and fails the test, printing the whole answer, unless it reports success; the
     * answer is returned for further checks.
     */
    private fun ok(method: String, options: JSONObject = JSONObject()): JSONObject =
        launcher.call("DualDisplay", method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }

    /**
     * One listener receives routingChanged events with several reasons, so the wait matches the
     * listener id and the reason in the event's data.
     */
    private fun event(id: String, reason: String) = launcher.await { it.optString("callbackId") == id && it.routingReason() == reason }
        ?: throw AssertionError("no routingChanged $reason")

    /**
     * Null when the message has no data object, so other messages never match a reason.
     */
    private fun JSONObject.routingReason() = optJSONObject("data")?.optString("reason")

    /** Opens the companion for a new second display and gives its panel. */
    private fun openCompanion(): Pair<Int, SecondaryPanelActivity> {
        // addPanel gives the new display the presentation flag; the plugin then asks Android to
        // start SecondaryPanelActivity, which startNext builds and sets up.
        val id = addPanel()
        return id to startNext(launcher.activity, SecondaryPanelActivity::class.java).get()
    }

    @Test fun routingFollowsTheDisplays() {
        val single = ok("getRouting").routing()
        assertEquals(1, single.getJSONArray("panels").length())
        assertFalse(single.getBoolean("dualScreen"))
        launcher.listen("DualDisplay", "routingChanged", "routing")
        // A display added without the presentation flag already counts as a second panel in the
        // added event. Only after the flag is set does a changed event report dualScreen, with
        // that display as the secondary and, per getRouting, the detail display.
        val id = ShadowDisplayManager.addDisplay("w200dp-h300dp")
        assertEquals(2, event("routing", "added").routing().getJSONArray("panels").length())
        shadowOf(DualDisplayCoordinator.displayManager.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        val dual = event("routing", "changed").routing()
        assertTrue(dual.getBoolean("dualScreen"))
        assertEquals(id, dual.getInt("secondaryDisplayId"))
        assertEquals(id, ok("getRouting").routing().getInt("detailDisplayId"))
        ShadowDisplayManager.removeDisplay(id)
        assertFalse(event("routing", "removed").routing().getBoolean("dualScreen"))
        // An orientation change on the launcher is also announced through routingChanged, with
        // reason configuration.
        launcher.controller.configurationChange(Configuration(launcher.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        event("routing", "configuration")
    }

    @Test fun preferences() {
        // Detection mode starts as auto. setSwapScreens needs a boolean swap, and setDetectionMode
        // names any unknown mode in its error.
        assertEquals("auto", ok("getPreferences").getJSONObject("data").getString("detectionMode"))
        assertTrue(ok("setSwapScreens", JSONObject().put("swap", true)).routing().getBoolean("swapScreens"))
        assertEquals("setSwapScreens requires a boolean 'swap'", launcher.call("DualDisplay", "setSwapScreens").getJSONObject("error").getString("message"))
        ok("setDetectionMode", JSONObject().put("mode", "never"))
        val unknown = launcher.call("DualDisplay", "setDetectionMode", JSONObject().put("mode", "sometimes"))
        assertEquals("Unknown detection mode: sometimes", unknown.getJSONObject("error").getString("message"))
        // This answer is awaited with awaitAdvancing, which runs the main looper clock 16 ms per
        // pass for up to ten seconds, so delayed main-thread work behind it can run.
        val id = launcher.post("DualDisplay", "setDetectionMode", JSONObject().put("mode", "always"))
        assertTrue(launcher.awaitAdvancing { it.optString("callbackId") == id }.getBoolean("success"))
        // Both preferences hold across calls: the swap set earlier in this test is still on.
        val prefs = ok("getPreferences").getJSONObject("data")
        assertEquals("always", prefs.getString("detectionMode"))
        assertTrue(prefs.getBoolean("swapScreens"))
    }

    @Test fun gameDisplay() {
        // With no second display, swapGameDisplay fails.
        assertEquals("No second display available to swap.", launcher.call("DualDisplay", "swapGameDisplay").getJSONObject("error").getString("message"))
        val (id, panel) = openCompanion()
        // setGameDisplay with a displayId sets gameDisplayId; without one it clears it to null.
        assertEquals(id, ok("setGameDisplay", JSONObject().put("displayId", id)).routing().getInt("gameDisplayId"))
        assertTrue(ok("setGameDisplay").routing().isNull("gameDisplayId"))
        // The game moves to the launcher's display and the browser to the companion's.
        val swapped = ok("swapGameDisplay").routing()
        assertEquals(0, swapped.getInt("gameDisplayId"))
        assertEquals(id, swapped.getInt("browserDisplayId"))
        // The launcher's WebView now sits in the companion panel's window, whose decor view is its
        // root.
        assertSame(panel.window.decorView, launcher.webView.rootView)
        // A launch on the companion display waits for this app's secondary Home there.
        shadowOf(launcher.activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_HOME)
        val launch = launcher.post("DualDisplay", "yieldDisplay", JSONObject().put("displayId", id).put("forLaunch", true))
        // A short idle lets the plugin ask for the Home screen before startNext looks for it.
        launcher.idle(50)
        val home = startNext(launcher.activity, SecondaryHomeActivity::class.java).get()
        assertEquals(id, home.display.displayId)
        assertTrue(launcher.await { it.optString("callbackId") == launch }!!.getJSONObject("data").getBoolean("yielded"))
        assertFalse(ok("yieldDisplay", JSONObject().put("displayId", id)).getJSONObject("data").getBoolean("yielded"))
        assertEquals("yieldDisplay requires a 'displayId'", launcher.call("DualDisplay", "yieldDisplay").getJSONObject("error").getString("message"))
        // reclaimDisplays finishes the secondary Home started for the yield.
        ok("reclaimDisplays")
        assertTrue(home.isFinishing)
    }

    @Test fun companionSurface() {
        val (id, panel) = openCompanion()
        // R.id.webview is the companion panel's WebView; each WebView has its own named JavaScript
        // interface.
        val companion = panel.findViewById<WebView>(R.id.webview)
        assertNotNull(shadowOf(companion).getJavascriptInterface("__launcherSecondarySurface"))
        assertNotNull(shadowOf(launcher.webView).getJavascriptInterface("__launcherBrowserVisibility"))
        // Posting with into = companion sends the call from the companion's page, so listener
        // companion-state belongs there. State published by the owner reaches that page, and the
        // companion's back channel reaches the owner's backChannel listener.
        launcher.post("DualDisplay", "addListener", JSONObject().put("eventName", "surfaceState"), "companion-state", into = companion)
        launcher.listen("DualDisplay", "backChannel", "owner-back")
        ok("publishSurfaceState", JSONObject().put("state", JSONObject().put("page", "detail")))
        assertEquals("detail", launcher.await { it.optString("callbackId") == "companion-state" }!!.getJSONObject("data").getString("page"))
        launcher.post("DualDisplay", "publishBackChannel", JSONObject().put("state", JSONObject().put("back", 1)), "c-back", into = companion)
        assertEquals(1, launcher.await { it.optString("callbackId") == "owner-back" }!!.getJSONObject("data").getInt("back"))
        // A swap moves the owner's page into the companion's window behind the curtain.
        launcher.listen("DualDisplay", "routingChanged", "routing")
        // The swap event is awaited with the looper clock advancing. After it the two WebViews
        // have traded windows, and the browser display is the companion's.
        assertTrue(ok("setSwapScreens", JSONObject().put("swap", true)).routing().getBoolean("swapScreens"))
        launcher.awaitAdvancing { it.optString("callbackId") == "routing" && it.routingReason() == "swap" }
        assertSame(panel.window.decorView, launcher.webView.rootView)
        assertSame(launcher.activity.window.decorView, companion.rootView)
        assertEquals(id, ok("getRouting").routing().getInt("browserDisplayId"))
    }

    @Test fun keyboard() {
        // Robolectric shows no IME insets, so a direct keyboard is never confirmed and the page learns "none".
        val alone = launcher.post("DualDisplay", "showKeyboard", JSONObject().put("text", "ab"))
        assertEquals("none", launcher.awaitAdvancing { it.optString("callbackId") == alone }.getJSONObject("data").getString("mode"))
        // With a companion the keyboard is relayed through a field on the other window.
        val (_, panel) = openCompanion()
        launcher.listen("DualDisplay", "keyboardText", "text")
        launcher.listen("DualDisplay", "keyboardAction", "action")
        // With a companion open, showKeyboard answers relay and focuses an EditText in the panel's
        // window. Each edit reports the whole text and the caret, so appending c to ab gives abc
        // with selectionStart 3.
        val relayed = launcher.post("DualDisplay", "showKeyboard", JSONObject().put("text", "ab"))
        assertEquals("relay", launcher.awaitAdvancing { it.optString("callbackId") == relayed }.getJSONObject("data").getString("mode"))
        val proxy = panel.window.decorView.findFocus() as EditText
        proxy.append("c")
        val text = launcher.await { it.optString("callbackId") == "text" && it.getJSONObject("data").optString("text") == "abc" }!!
        assertEquals(3, text.getJSONObject("data").getInt("selectionStart"))
        // The editor's done action is forwarded as keyboardAction done; hideKeyboard then detaches
        // the relay field from its parent.
        proxy.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("done", launcher.await { it.optString("callbackId") == "action" }!!.getJSONObject("data").getString("action"))
        ok("hideKeyboard")
        assertEquals(null, proxy.parent)
    }

    @Test fun focusOtherDisplay() {
        // focusOtherDisplay starts DisplayFocusHandoffActivity on the second display.
        val id = addPanel()
        ok("focusOtherDisplay")
        val handoff = startNext(launcher.activity, DisplayFocusHandoffActivity::class.java).get()
        assertEquals(id, handoff.display.displayId)
        // The handoff window can take focus, which is what moves focus to its display.
        assertEquals(0, handoff.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // After 250 ms of looper time the handoff screen has finished itself.
        idleFor(250)
        assertTrue(handoff.isFinishing)
    }
}
