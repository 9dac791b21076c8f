/*
 * A fragment owned by one activity whose view is placed as the content of a separate
 * `SecondaryPanelActivity`. That view holds a Capacitor `Bridge` WebView, or an empty view in
 * single-screen mode. Two flags decide whether the bridge runs: `covered` follows the panel task's
 * resume and stop, and `yielded` follows `hide` and `show`. The bridge is started only when
 * neither flag is set. `teardown` is final: it releases the surface, destroys the bridge with a
 * timed WebView destroy, and closes the panel.
 */
package com.velrelia.launcher.dualdisplay

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.launcher.diagnosticlog.DiagnosticTrail
import com.getcapacitor.Bridge
import com.getcapacitor.PluginManager

class SecondarySurfaceFragment : Fragment() {
    companion object {
        const val MIN_WEBVIEW_WARMUP_BEFORE_DESTROY_MS = 450L
        const val MIN_WEBVIEW_POST_TEARDOWN_DRAIN_MS = 120L
        private const val ARG_DISPLAY_ID = "displayId"

        /** Only this path binds a fragment to a panel. */
        fun newInstance(
            panel: SecondaryPanelActivity,
            displayId: Int,
            singleScreen: Boolean
        ) = SecondarySurfaceFragment().also {
            it.panel = panel
            it.singleScreen = singleScreen
            it.arguments = Bundle().apply { putInt(ARG_DISPLAY_ID, displayId) }
        }

        /**
         * Zero when destroying immediately; otherwise the rest of the warm-up time,
         * but never less than the drain time.
         */
        internal fun webViewDestroyDelayMs(
            createdAtUptimeMs: Long,
            nowUptimeMs: Long,
            destroyImmediately: Boolean
        ): Long {
            if (destroyImmediately) return 0L
            // No creation time (0) counts as no elapsed time. For example, created at 1000 and now
            // 1200: elapsed 200, remaining 250, returns 250. Now 1500: remaining 0, returns the
            // 120 floor.
            val elapsedMs = if (createdAtUptimeMs <= 0L) {
                0L
            } else {
                (nowUptimeMs - createdAtUptimeMs).coerceAtLeast(0L)
            }
            val remainingWarmupMs = (MIN_WEBVIEW_WARMUP_BEFORE_DESTROY_MS - elapsedMs)
                .coerceAtLeast(0L)
            return remainingWarmupMs.coerceAtLeast(MIN_WEBVIEW_POST_TEARDOWN_DRAIN_MS)
        }
    }

    /**
     * Set only by `newInstance`; null after a restore and after teardown.
     */
    internal var panel: SecondaryPanelActivity? = null
    @Volatile
    private var bridge: Bridge? = null
    /**
     * Keeps `onStart`/`onResume` and `onPause`/`onStop` of the bridge paired, so each runs once
     * per cycle.
     */
    private var bridgeStarted = false
    private var createdAtUptimeMs = 0L
    /**
     * Set only when `stopWithActivity` paused a running bridge, so `startWithActivity` restarts
     * only what it stopped.
     */
    private var stoppedWithActivity = false
    @Volatile
    private var tornDown = false
    @Volatile
    private var yielded = false
    @Volatile
    var singleScreen = false
        private set
    @Volatile
    private var covered = true
    /** Set by a hide for a launch. */
    private var launchPending = false
    /**
     * True once a launch hide has seen the panel covered, either at hide time or at a later
     * `taskStopped`.
     */
    private var launchReturned = false

    /**
     * -1 when the fragment has no arguments.
     */
    val displayId get() = arguments?.getInt(ARG_DISPLAY_ID) ?: -1

    val hidden get() = covered || yielded

    /**
     * Also matches a bridge whose fragment is this one while `bridge` is still unassigned, as it
     * is during `Bridge.Builder.create()`.
     */
    internal fun hasBridge(candidate: Bridge) =
        !tornDown && !singleScreen &&
            bridge.let { it === candidate || (it === null && candidate.fragment === this) }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bridge?.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val panelActivity = panel ?: return null
        if (singleScreen) {
            // Single-screen mode creates no bridge and shows only a blank view.
            return View(panelActivity)
        }
        // Inflated with no parent because `onViewCreated` makes the view the panel's content.
        return panelActivity.layoutInflater.inflate(
            R.layout.activity_bridge,
            null,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment restored without its panel is torn down.
        if (panel == null) teardown("fragment-restored")
    }

    override fun onDestroy() {
        teardown("fragment-destroyed")
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val panelActivity = panel ?: return
        if (!singleScreen) {
            // Plugins are read from the owner activity's assets.
            val plugins = PluginManager(requireActivity().assets).loadPluginClasses()
            createdAtUptimeMs = SystemClock.uptimeMillis()
            bridge = Bridge.Builder(this).apply { addPlugins(plugins) }.create()
        }
        // The Bridge is created before the view is shown on the panel.
        panelActivity.setContentView(view)
        DiagnosticTrail.record(
            "dual_display_surface_shown",
            "at=$displayId task=${panelActivity.taskId}"
        )
    }

    /** Replaces the detail view with an empty placeholder and drops the Bridge. */
    internal fun keepBrowserOnly(detailRoot: View) {
        // The cast throws if `detailRoot` has no parent `ViewGroup`.
        val group = detailRoot.parent as ViewGroup
        singleScreen = true
        group.removeView(detailRoot)
        group.addView(View(group.context), detailRoot.layoutParams)
        // Not treated as an activity destroy, so the WebView is destroyed after the warm-up or
        // drain delay.
        destroyBridge(false)
    }

    private fun destroyBridge(activityDestroyed: Boolean) {
        // The WebView is detached now and destroyed after a bounded delay.
        val old = bridge ?: return
        // State is cleared first, so start, stop and `hasBridge` calls during the destroy see no
        // bridge.
        bridge = null
        bridgeStarted = false
        stoppedWithActivity = false
        old.onPause()
        old.webView?.run {
            stopLoading()
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                try { WebViewCompat.removeWebMessageListener(this, "androidBridge") } catch (_: Throwable) {}
            }
            removeJavascriptInterface("androidBridge")
            removeJavascriptInterface("__launcherSecondarySurface")
            webChromeClient = null
            onPause()
            (parent as? ViewGroup)?.removeView(this)
        }
        val handler = Handler(Looper.getMainLooper())
        val destroyDelay = webViewDestroyDelayMs(
            createdAtUptimeMs = createdAtUptimeMs,
            nowUptimeMs = SystemClock.uptimeMillis(),
            destroyImmediately = activityDestroyed
        )
        // The bridge's `onDestroy` runs in a later main-thread message; the WebView itself is
        // destroyed then or after `destroyDelay`.
        handler.post {
            old.onDestroy()
            val destroy = Runnable {
                old.webView?.webViewClient = WebViewClient()
                val webView = old.webView
                webView.removeAllViews()
                webView.destroy()
            }
            if (destroyDelay <= 0L) {
                destroy.run()
            } else {
                handler.postDelayed(destroy, destroyDelay)
            }
        }
    }

    fun startWithActivity() {
        // Does nothing unless `stopWithActivity` stopped the bridge.
        if (!stoppedWithActivity) return
        stoppedWithActivity = false
        if (hidden || tornDown) return
        startBridge()
    }

    fun stopWithActivity() {
        // A hidden surface has already had its bridge stopped by `hide` or `taskStopped`.
        if (hidden || tornDown || !bridgeStarted) return
        stoppedWithActivity = true
        stopBridge()
    }

    /**
     * Yields the surface. Returns false when it was already yielded or torn down.
     */
    fun hide(reason: String): Boolean {
        if (yielded || tornDown) return false
        yielded = true
        // Only a hide with reason "launch" keeps the panel task in place; any other reason sends
        // it to the back.
        launchPending = reason == "launch"
        launchReturned = launchPending && covered
        DiagnosticTrail.record(
            "dual_display_surface_hidden",
            "at=$displayId reason=$reason"
        )
        stopBridge()
        if (!launchPending) panel?.moveTaskToBack(true)
        return true
    }

    fun show(reason: String) {
        if (!yielded || tornDown) return
        yielded = false
        launchPending = false
        launchReturned = false
        DiagnosticTrail.record(
            "dual_display_surface_reshown",
            "at=$displayId reason=$reason"
        )
        // If the panel is visible, the bridge starts now; otherwise the task is brought forward,
        // and the bridge starts on `taskResumed`.
        if (!covered) startBridge()
        if (covered) panel?.let(SecondarySurface::bringTaskForward)
    }

    private fun startBridge() {
        if (bridgeStarted) return
        // Single-screen mode has no bridge, so only the shown state is settled.
        if (singleScreen) {
            SecondarySurface.settleShown(this)
            return
        }
        val current = bridge ?: return
        bridgeStarted = true
        current.onStart()
        // The app is marked active, and `settleShown` runs, between the bridge's `onStart` and
        // `onResume`.
        current.app.fireStatusChange(true)
        SecondarySurface.settleShown(this)
        current.onResume()
    }

    private fun stopBridge() {
        if (!bridgeStarted) return
        val current = bridge ?: return
        bridgeStarted = false
        // The reverse of `startBridge`: pause, mark the app inactive, then stop.
        current.onPause()
        current.app.fireStatusChange(false)
        current.onStop()
    }

    /** The single content roots of the owner activity and of the panel, if both exist. */
    fun roots(): Pair<View, View>? {
        val source = activity?.findViewById<ViewGroup>(
            android.R.id.content
        ) ?: return null
        val target = panel?.findViewById<ViewGroup>(
            android.R.id.content
        ) ?: return null
        // Returns null unless each content frame has exactly one child.
        if (source.childCount != 1 || target.childCount != 1) return null
        return source.getChildAt(0) to target.getChildAt(0)
    }

    /** Only a hide for a launch may release the returned game. */
    fun releaseReturnedGame() = !covered && launchReturned &&
        DualDisplayCoordinator.releaseGameDisplay(displayId)

    fun taskResumed() {
        if (tornDown) return
        covered = false
        // Once the game display has been released, the bridge is not started and nothing is
        // announced.
        if (!releaseReturnedGame()) {
            if (!yielded) startBridge()
            if (singleScreen) DualDisplayCoordinator.announce(
                "single-screen-companion-resumed",
                null
            )
        }
    }

    fun taskStopped() {
        if (covered || tornDown) return
        // Called while `covered` is still false.
        SecondarySurface.beforePanelHidden(this)
        covered = true
        stopBridge()
        // A launch hide followed by this stop counts as returned, which `releaseReturnedGame`
        // checks on the next resume.
        if (launchPending) launchReturned = true
        val owner = activity as? AppCompatActivity
        if (owner != null && SecondarySurface.usesSingleScreenCompanion(owner)) {
            DualDisplayCoordinator.announce("single-screen-companion-covered", null)
        }
    }

    /**
     * Teardown is idempotent.
     */
    fun teardown(reason: String, restoreFocus: Boolean = true) {
        if (tornDown) return
        // Set first so that a re-entrant call, such as `onDestroy` during the fragment removal
        // below, returns at once.
        tornDown = true
        DiagnosticTrail.record(
            "dual_display_surface_destroyed",
            "at=$displayId reason=$reason"
        )
        val owner = activity as? AppCompatActivity
        SecondarySurface.release(this)
        // The WebView is destroyed at once when the owner is destroyed or finishing; otherwise
        // after the computed delay.
        destroyBridge(
            activityDestroyed = reason == "activity-destroyed" || owner?.isDestroyed == true ||
                owner?.isFinishing == true
        )
        val closingPanel = panel
        // Cleared before the panel finishes, so later lifecycle calls find no panel.
        panel = null
        closingPanel?.findViewById<ViewGroup>(
            android.R.id.content
        )?.removeAllViews()
        if (closingPanel?.isFinishing == false) closingPanel.finishAndRemoveTask()
        if (isAdded && !parentFragmentManager.isDestroyed) {
            // State loss is allowed because teardown can run after the activity saved its state.
            // Not committed now: a restored fragment tears down inside the manager's own pass.
            parentFragmentManager.beginTransaction()
                .remove(this).commitAllowingStateLoss()
        }
        // Owner focus is not restored for "task-closed" or "activity-destroyed" teardowns.
        if (restoreFocus && reason != "task-closed" && reason != "activity-destroyed") {
            SecondarySurface.restoreOwnerFocus(owner)
        }
    }
}
