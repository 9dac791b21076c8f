/*
 * Connects a Capacitor plugin named DiagnosticLog to DiagnosticRecorder. It turns activity
 * lifecycle callbacks, WebView renderer deaths and calls from the web layer into native diagnostic
 * records. Each record carries surface and display fields computed at the moment of the event.
 * load initializes the recorder before it registers the renderer listener or writes anything, and
 * handleOnDestroy removes that same listener. The web-facing record methods run through
 * resolveRecorded, which turns recorder exceptions into rejected calls instead of letting them
 * escape.
 */
package app.launcher.diagnosticlog

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.WebViewListener
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor bridge for the diagnostic log.
 */
@CapacitorPlugin(name = "DiagnosticLog")
class DiagnosticLogPlugin : Plugin() {

    /** Surface/display fields attached to native records. */
    private fun surfaceFields(): String {
        // Prefers the hosting fragment when the bridge has one, so the record names the fragment's
        // class rather than the activity's.
        val surface = bridge.fragment ?: activity
        return "surface=${surface.javaClass.simpleName} display=${displayId()}"
    }

    /**
     * Falls back to "unknown" when the WebView has no display, so the display field is always
     * present.
     */
    private fun displayId(): String = bridge.webView.display?.displayId?.toString() ?: "unknown"

    // Added in load and removed in handleOnDestroy.
    private val renderListener = object : WebViewListener() {
        // didCrash tells a renderer crash apart from the system killing the renderer, and the
        // priority records how important the renderer was at exit.
        override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
            DiagnosticRecorder.recordNative(
                "webview_renderer_gone",
                "${surfaceFields()} did_crash=${detail.didCrash()} priority=${detail.rendererPriorityAtExit()}",
            )
            // Does not mark the event as handled.
            return false
        }
    }

    override fun load() {
        DiagnosticRecorder.initialize(context.applicationContext)
        // Registration is posted to the main thread, so it may run after the activity_loaded
        // record below is written.
        bridge.executeOnMainThread { bridge.addWebViewListener(renderListener) }
        DiagnosticRecorder.recordNative("activity_loaded", surfaceFields())
    }

    override fun handleOnPause() { DiagnosticRecorder.recordNative("activity_paused", surfaceFields()) }

    override fun handleOnResume() {
        DiagnosticRecorder.recordNative("activity_resumed", surfaceFields())
        // Exit history is requested on every resume, not only the first.
        DiagnosticRecorder.readExitHistory()
    }

    override fun handleOnStart() { DiagnosticRecorder.recordNative("activity_started", surfaceFields()) }

    override fun handleOnStop() { DiagnosticRecorder.recordNative("activity_stopped", surfaceFields()) }

    override fun handleOnRestart() { DiagnosticRecorder.recordNative("activity_restarted", surfaceFields()) }

    override fun handleOnDestroy() {
        DiagnosticRecorder.recordNative("activity_destroyed", surfaceFields())
        bridge.removeWebViewListener(renderListener)
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        val state = JSObject()
        state.put("enabled", DiagnosticRecorder.isEnabled())
        call.resolve(state)
    }

    @PluginMethod
    fun setEnabled(call: PluginCall) {
        // A missing enabled value rejects the call and returns before the recorder is touched.
        val enabled = call.getBoolean("enabled", null) ?: return call.reject("setEnabled requires enabled")
        // The outcome arrives through callbacks. The first resolves with the enabled state and
        // exported flag that the recorder reports, and the second rejects with the recorder's
        // reason. The export folder URI may be null.
        DiagnosticRecorder.setEnabled(
            enabled,
            call.getString("exportFolderUri", null),
            { enabledNow, exported ->
                val state = JSObject()
                state.put("enabled", enabledNow)
                state.put("exported", exported)
                call.resolve(state)
            },
            { reason -> call.reject(reason) },
        )
    }

    @PluginMethod
    fun recordBreadcrumb(call: PluginCall) {
        resolveRecorded(call) {
            DiagnosticRecorder.recordBreadcrumb(
                call.getString("phase", null),
                call.getString("detail", null),
                surfaceFields(),
            )
        }
    }

    @PluginMethod
    fun recordExternalLaunch(call: PluginCall) =
        resolveRecorded(call) { DiagnosticRecorder.recordExternalLaunch(call.getString("integrationId", null)) }

    @PluginMethod
    fun recordWebStart(call: PluginCall) =
        resolveRecorded(call) { DiagnosticRecorder.recordNative("web_started", surfaceFields()) }

    @PluginMethod
    fun recordJavaScriptError(call: PluginCall) = resolveRecorded(call) {
        DiagnosticRecorder.recordJavaScriptError(
            call.getString("source", null),
            call.getString("errorName", null),
            call.getString("errorMessage", null),
            call.getArray("frames"),
        )
    }

    /**
     * An IllegalArgumentException is treated as invalid input, and its message becomes the
     * rejection reason. Any other Exception is reported only by its type name, for example "Could
     * not write diagnostic log (IOException)".
     */
    private fun resolveRecorded(call: PluginCall, action: () -> Unit) {
        try {
            action()
            call.resolve()
        } catch (exception: IllegalArgumentException) {
            call.reject(exception.message ?: "Invalid diagnostic event")
        } catch (exception: Exception) {
            // Reports the exception type only, not its message.
            call.reject("Could not write diagnostic log (${exception.javaClass.simpleName})")
        }
    }
}
