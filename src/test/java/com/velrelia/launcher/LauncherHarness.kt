package com.velrelia.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.Plugin
import com.velrelia.launcher.appmanager.UntypedFileProvider
import com.velrelia.launcher.assetguard.WebViewStartupProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * Starts MainActivity under Robolectric as Android starts it and talks to its bridge the way
 * Capacitor's native-bridge.js does: a call is posted as JSON through the `androidBridge`
 * interface, and answers and events come back as `window.Capacitor.fromNative(...)` scripts.
 */
class LauncherHarness private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    val webView: WebView get() = bridge.webView
    private var nextId = 1
    private var read = 0

    /**
     * Posts one call as native-bridge.js does and gives back its callback id; [into] is the page's
     * WebView, or another bridge's (the companion surface's).
     */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject(), callbackId: String = "t${nextId++}", into: WebView = webView): String {
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
        val handler = shadowOf(into).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, message.toString())
        return callbackId
    }

    /**
     * Adds a listener for [eventName] as the page does, and waits until the plugin holds it, so
     * that no event is missed; gives back the callback id the events come with.
     */
    fun listen(pluginId: String, eventName: String, callbackId: String = "t${nextId++}"): String {
        post(pluginId, "addListener", JSONObject().put("eventName", eventName), callbackId)
        val plugin = bridge.getPlugin(pluginId).instance
        val hasListeners = Plugin::class.java.getDeclaredMethod("hasListeners", String::class.java).apply { isAccessible = true }
        poll(10_000) { (hasListeners.invoke(plugin, eventName) as Boolean).takeIf { it } }
            ?: throw AssertionError("$pluginId did not take the $eventName listener")
        return callbackId
    }

    /** Posts a call and waits for its first answer: `{success, data | error, ...}`. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject {
        val id = post(pluginId, methodName, options)
        return await(timeoutMs) { it.optString("callbackId") == id }
            ?: throw AssertionError("no answer to $pluginId.$methodName within $timeoutMs ms")
    }

    /** Every message the bridge has sent back so far, in order. */
    fun messages(): List<JSONObject> = RecordingWebViewShadow.SCRIPTS.mapNotNull(::parse)

    /** Messages not handed out by [next] yet. */
    fun next(): List<JSONObject> {
        val all = messages()
        return all.drop(read).also { read = all.size }
    }

    /** Runs the main looper until a message matches, or gives null after [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean): JSONObject? =
        poll(timeoutMs) { messages().firstOrNull(match) }

    /** Lets [ms] of real time pass while the main looper runs. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Answers the screen the program opened last for a result (a document picker) as Android
     * would, once it has been opened; gives back the intent that opened it.
     */
    fun answerActivityResult(resultCode: Int, data: Intent?, timeoutMs: Long = 10_000): Intent {
        val shadow = shadowOf(activity)
        val started = poll(timeoutMs) { shadow.nextStartedActivityForResult } ?: throw AssertionError("no screen was opened for a result")
        shadow.receiveResult(started.intent, resultCode, data)
        idle(20)
        return started.intent
    }

    /**
     * Answers the permission dialog the program opened last, as Android does: through the
     * dialog's activity result, once the activity holds the request.
     */
    fun answerPermissions(grant: Boolean, timeoutMs: Long = 10_000) {
        val shadow = shadowOf(activity)
        val dialog = poll(timeoutMs) {
            shadow.nextStartedActivityForResult?.takeIf { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        } ?: throw AssertionError("no permission was asked for")
        poll(timeoutMs) { ReflectionHelpers.getField<Boolean>(activity, "mHasCurrentPermissionsRequest").takeIf { it } }
        val names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant) shadowOf(activity.application).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        idle(20)
    }

    /** Runs the main looper until [get] gives a value, or gives null after [timeoutMs]. */
    fun <T> poll(timeoutMs: Long, get: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(5)
        }
    }

    companion object {
        /** Builds MainActivity (attachBaseContext, onCreate with load(), start, resume) with its bridge. */
        @JvmStatic
        @JvmOverloads
        fun start(intent: Intent? = null): LauncherHarness {
            RecordingWebViewShadow.SCRIPTS.clear()
            // Robolectric creates no ContentProvider of the manifest; Android would.
            Robolectric.setupContentProvider(UntypedFileProvider::class.java, "com.velrelia.launcher.untypedfiles")
            Robolectric.setupContentProvider(WebViewStartupProvider::class.java, "com.velrelia.launcher.webviewstartup")
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.0.6099.230"
            })
            val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)
            return LauncherHarness(controller.setup()).also { shadowOf(Looper.getMainLooper()).idle() }
        }

        private fun parse(script: String): JSONObject? {
            val prefix = "window.Capacitor.fromNative("
            if (!script.startsWith(prefix)) return null
            return JSONObject(script.substring(prefix.length, script.length - 1))
        }
    }
}
