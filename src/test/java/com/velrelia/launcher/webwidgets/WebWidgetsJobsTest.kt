/*
 * Tests the WebWidgets plugin end to end under Robolectric, calling it through LauncherHarness as
 * the web UI does and checking the native views it adds next to the Capacitor WebView.
 * Robolectric's WebView neither lays out, draws nor runs pages, so playPageReady plays the page's
 * side of a load and giveFrame sets the size a snapshot needs. Events come back as bridge messages
 * whose callbackId is the listener id, and event waits for the first match.
 */
package com.velrelia.launcher.webwidgets

import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.velrelia.launcher.LauncherHarness
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The WebWidgets jobs (local HTML, tiles and preview), each posted through the bridge as the web UI posts it. */
@RunWith(RobolectricTestRunner::class)
class WebWidgetsJobsTest {
    private val launcher = LauncherHarness.start()
    private val app = launcher.activity.application

    /**
     * Returns the call's result JSON, read through success, data and error.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = launcher.call("WebWidgets", method, options)

    /**
     * Returns the listener id, which each later event message carries as its callbackId.
     */
    private fun listen(event: String) = launcher.listen("WebWidgets", event)

    /**
     * The data of the first matching message, or null if none arrives before await gives up.
     */
    private fun event(listenerId: String, match: (JSONObject) -> Boolean = { true }): JSONObject? =
        launcher.await(2_000) { it.optString("callbackId") == listenerId && match(it.getJSONObject("data")) }
            ?.getJSONObject("data")

    private fun saveFromContent(key: String, html: String): JSONObject {
        // The content URI is registered with the shadow resolver, so the plugin can read the HTML
        // through it.
        val uri = Uri.parse("content://com.example.documents/document/$key")
        shadowOf(app.contentResolver).registerInputStream(uri, html.byteInputStream())
        return call("saveLocalHtml", JSONObject().put("sourceUri", uri.toString()).put("key", key))
    }

    /**
     * Runs the main looper for 100 ms so posted layout passes take place.
     */
    private fun layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    // Under Robolectric a WebView's frame stays 0x0 (WebView.setFrame goes to a provider that does
    // nothing) and it draws nothing, so a widget is given its holder's frame by hand before a
    // snapshot; the snapshot is then a WebP of a blank page.
    private fun giveFrame(view: WebView) {
        val holder = view.parent as View
        ReflectionHelpers.setField(view, "mRight", holder.width)
        ReflectionHelpers.setField(view, "mBottom", holder.height)
    }

    // Plays the widget page's side of a load, which Robolectric's WebView does not run: the
    // finished page, the results of the scripts the pool's client injects, and the page's 'ready'
    // reply on the port the pool hands it; [meanwhile] runs while that reply is on its way.
    private fun playPageReady(view: WebView, meanwhile: () -> Unit = {}) {
        val shadow = shadowOf(view)
        shadow.webViewClient.onPageFinished(view, shadow.lastLoadedUrl)
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        meanwhile()
        // Posts on the second port of the most recently created channel, the one the pool hands to
        // the page.
        shadow.createdPorts.last()[1].postMessage(WebMessage("ready"))
        // Idles the looper so the ready message is delivered before the helper returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Every widget WebView under the Capacitor WebView's parent, by the URL it loaded.
    private fun widgetViews(): Map<String, WebView> {
        val found = LinkedHashMap<String, WebView>()
        fun walk(view: View) {
            // The Capacitor WebView is skipped, and nothing inside a WebView is searched.
            if (view is WebView && view !== launcher.webView) found[shadowOf(view).lastLoadedUrl] = view
            if (view is ViewGroup && view !is WebView) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(launcher.webView.parent as View)
        return found
    }

    /**
     * A bare main-frame GET request, enough for shouldInterceptRequest.
     */
    private fun request(url: String) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    /**
     * A url tile puts its source under url and any other kind under localKey; rect is in CSS px.
     */
    private fun tile(id: String, kind: String, source: String, left: Int) =
        JSONObject().put("widgetId", id).put("sourceKind", kind)
            .put(if (kind == "url") "url" else "localKey", source)
            .put("rect", JSONObject().put("left", left).put("top", 20).put("width", 60).put("height", 40).put("cornerRadiusPx", 6))

    @Test
    fun localHtmlIsSavedFromContentAndFileUrisThenDeletedAndPruned() {
        val first = saveFromContent("clock", "<p>clock</p>")
        assertTrue(first.toString(), first.getBoolean("success"))
        assertEquals("https://appassets.androidplatform.net/web-widgets/clock/index.html", first.getJSONObject("data").getString("url"))
        // <p>clock</p> is 12 bytes.
        assertEquals(12, first.getJSONObject("data").getInt("byteSize"))
        val source = File(app.cacheDir, "notes.html").apply { writeText("<p>notes</p>") }
        val second = call("saveLocalHtml", JSONObject().put("sourceUri", Uri.fromFile(source).toString()).put("key", "my notes"))
        assertEquals("my notes", second.getJSONObject("data").getString("key"))
        val root = File(app.filesDir, "web-widgets")
        // The key my notes is stored under the folder my.20notes.
        assertEquals("<p>notes</p>", File(root, "my.20notes/index.html").readText())

        assertTrue(call("deleteLocalHtml", JSONObject().put("key", "clock")).getBoolean("success"))
        assertFalse(File(root, "clock").exists())
        assertTrue(File(root, "my.20notes").exists())
        // An empty keepKeys prunes every folder still present.
        assertTrue(call("pruneLocalHtml", JSONObject().put("keepKeys", JSONArray())).getBoolean("success"))
        assertFalse(File(root, "my.20notes").exists())

        // With sourceUri missing, the call fails before anything is read.
        val missing = call("saveLocalHtml", JSONObject().put("key", "x"))
        assertEquals("Missing sourceUri or key", missing.getJSONObject("error").getString("message"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun tilesLoadAboveTheBridgeSnapshotReloadAndEvict() {
        saveFromContent("local", "<p>local</p>")
        val snapshots = listen("snapshotUpdated")
        val errors = listen("widgetLoadError")
        val remoteUrl = "http://127.0.0.1:8765/widget.html"
        val localUrl = "https://appassets.androidplatform.net/web-widgets/local/index.html"
        // The Capacitor WebView is 0x0 under Robolectric, so CSS px scale by density (2 at xhdpi).
        val scale = 2
        val tiles = JSONArray().put(tile("remote", "url", remoteUrl, 10)).put(tile("local", "localHtml", "local", 80))
        val synced = call("syncTiles", JSONObject().put("visible", true).put("viewportWidth", 160).put("viewportHeight", 300).put("tiles", tiles))
        assertTrue(synced.toString(), synced.getBoolean("success"))
        layout()
        val views = widgetViews()
        assertEquals(setOf(remoteUrl, localUrl), views.keys)
        val localView = views.getValue(localUrl)
        val frame = localView.parent as View
        // Each CSS value is doubled: left 160, top 40, width 120, height 80.
        assertEquals(listOf(80 * scale, 20 * scale, 60 * scale, 40 * scale), listOf(frame.left, frame.top, frame.width, frame.height))

        // The local widget's page comes from app storage through the pool's client; other keys get 403.
        val client = shadowOf(localView).webViewClient
        assertEquals("<p>local</p>", client.shouldInterceptRequest(localView, request(localUrl))!!.data.reader().readText())
        // A request for another key's folder is answered with 403 instead of content.
        assertEquals(403, client.shouldInterceptRequest(localView, request(localUrl.replace("/local/", "/other/")))!!.statusCode)

        call("reloadWidget", JSONObject().put("widgetId", "remote"))
        // reloadWidget reloads only the view with that widgetId.
        assertEquals(1, shadowOf(views.getValue(remoteUrl)).reloadInvocations)

        // Without a frame the snapshot has no size to capture.
        giveFrame(localView)
        val captured = call("captureSnapshot", JSONObject().put("widgetId", "local")).getJSONObject("data")
        println("captureSnapshot under Robolectric: " + captured.optString("dataUrl").take(40))
        assertTrue(captured.getString("dataUrl").startsWith("data:image/webp;base64,"))
        // The capture is also sent as a snapshotUpdated event carrying the same data URL.
        assertEquals(captured.getString("dataUrl"), event(snapshots) { it.optString("widgetId") == "local" }!!.getString("dataUrl"))

        // Widgets not listed in activeWidgetIds are destroyed and removed from the view tree.
        call("evictWidgets", JSONObject().put("activeWidgetIds", JSONArray().put("local")))
        assertTrue(shadowOf(views.getValue(remoteUrl)).wasDestroyCalled())
        assertEquals(setOf(localUrl), widgetViews().keys)

        val refused = JSONArray().put(tile("bad", "url", "javascript:alert(1)", 0))
        // The refused URL is reported through widgetLoadError with the tile's id.
        call("syncTiles", JSONObject().put("visible", true).put("viewportWidth", 160).put("tiles", refused))
        assertEquals("bad", event(errors)!!.getString("widgetId"))
    }

    @Test
    fun theReadyReplyCountsAfterASnapshotRequestedMeanwhile() {
        saveFromContent("local", "<p>local</p>")
        val snapshots = listen("snapshotUpdated")
        fun sync(visible: Boolean) = call("syncTiles", JSONObject().put("visible", visible).put("viewportWidth", 160)
            .put("viewportHeight", 300).put("tiles", JSONArray().put(tile("local", "localHtml", "local", 80))))
        sync(true)
        layout()
        val view = widgetViews().values.single()
        giveFrame(view)
        // The tile is placed again while the page's ready reply is on its way, which requests a snapshot.
        playPageReady(view) {
            sync(false)
            sync(true)
            layout()
        }
        // Only a ready widget leaves a snapshot behind when its tile goes.
        sync(false)
        // The snapshotUpdated event shows the ready reply was still counted after the snapshot
        // request.
        assertTrue(event(snapshots) { it.optString("widgetId") == "local" } != null)
    }

    @Test
    fun previewShowsTitleAndHintPausesAndClosesWithSnapshot() {
        saveFromContent("clock", "<p>clock</p>")
        val closed = listen("previewClosed")
        val opened = call("openPreview", JSONObject().put("widgetId", "w1").put("sourceKind", "localHtml").put("localKey", "clock").put("title", "Clock"))
        assertTrue(opened.toString(), opened.getBoolean("success"))
        layout()
        val parent = launcher.webView.parent as ViewGroup
        // The preview is the last child added to the parent.
        val preview = parent.getChildAt(parent.childCount - 1) as ViewGroup
        // The preview's children are the title, a holder for the widget WebView, and the hint, in
        // that order.
        assertEquals("Clock", (preview.getChildAt(0) as TextView).text.toString())
        assertEquals("B / Back: Close", (preview.getChildAt(2) as TextView).text.toString())
        val widget = (preview.getChildAt(1) as ViewGroup).getChildAt(0) as WebView
        // The preview holds focus, so controller keys reach it.
        assertTrue(preview.hasFocus())
        playPageReady(widget)
        // The frame is set after the ready reply so the closing snapshot has a size.
        giveFrame(widget)

        call("setPreviewPaused", JSONObject().put("paused", true))
        assertTrue(shadowOf(widget).wasOnPauseCalled())
        call("closePreview")
        val event = event(closed)!!
        println("previewClosed under Robolectric: " + event.toString().take(80))
        assertEquals("w1", event.getString("widgetId"))
        assertTrue(event.getString("snapshotDataUrl").startsWith("data:image/webp;base64,"))
        // Closing removes the preview from the parent.
        assertEquals(-1, parent.indexOfChild(preview))

        // A preview with no sourceKind is refused with this message.
        val missing = call("openPreview", JSONObject().put("widgetId", "w1"))
        assertEquals("Missing widgetId or sourceKind", missing.getJSONObject("error").getString("message"))
        // A file URL is refused as a preview source.
        val refused = call("openPreview", JSONObject().put("widgetId", "w2").put("sourceKind", "url").put("url", "file:///sdcard/a.html"))
        assertFalse(refused.getBoolean("success"))
    }

    @Test
    fun previewClosesOnBackAndOnTheCloseButtonSwappedByAbXy() {
        saveFromContent("clock", "<p>clock</p>")
        val closed = listen("previewClosed")
        fun open(swap: Boolean) =
            call("openPreview", JSONObject().put("widgetId", "w1").put("sourceKind", "localHtml").put("localKey", "clock").put("swapAbXy", swap))
        fun press(keyCode: Int) {
            launcher.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            launcher.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Each close sends one previewClosed message, so the count rises by one per close.
        fun closedCount() = launcher.messages().count { it.optString("callbackId") == closed }

        open(swap = true)
        // With the swap on, B does not close the preview and A does.
        press(KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(0, closedCount())
        press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(1, closedCount())
        open(swap = false)
        // Without the swap, B closes it.
        press(KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(2, closedCount())
        open(swap = false)
        // Back closes the preview whatever the swap setting.
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(3, closedCount())
    }
}
