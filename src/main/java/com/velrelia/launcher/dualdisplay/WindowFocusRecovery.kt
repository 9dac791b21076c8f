/*
 * Connects one activity's lifecycle and window focus changes to a WindowFocusRecoveryCoordinator,
 * and carries out the window and timer work the coordinator asks for. attach gives the coordinator
 * the current resumed and focus state, then adds a focus listener on the decor view and a
 * lifecycle observer. Delayed work runs on a main-looper handler, and the posted Runnable doubles
 * as its cancel token. Focusability is switched through FLAG_NOT_FOCUSABLE, and focus requests go
 * to the bridge's WebView.
 */
package com.velrelia.launcher.dualdisplay

import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.launcher.diagnosticlog.DiagnosticTrail
import com.getcapacitor.Bridge

/**
 * Runs a [WindowFocusRecoveryCoordinator] for [activity]'s window. [attach] feeds it the
 * activity's resume, pause and destroy and the window's focus changes.
 */
internal class WindowFocusRecovery(
    private val activity: AppCompatActivity,
    private val bridge: () -> Bridge,
) : WindowFocusRecoveryCoordinator.Host {
    private val handler = Handler(Looper.getMainLooper())
    private val coordinator = WindowFocusRecoveryCoordinator(this)
    /**
     * Kept in a field so the same instance can be removed on destroy.
     */
    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener(coordinator::onWindowFocusChanged)

    fun attach() {
        // Created from the plugin's resume, where the lifecycle is still STARTED; ON_RESUME follows.
        coordinator.setInitialResumed(
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            activity.hasWindowFocus(),
        )
        activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        // Each call to attach adds another observer, so it is meant to run once per activity.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> coordinator.onResume()
                Lifecycle.Event.ON_PAUSE -> coordinator.onPause()
                Lifecycle.Event.ON_DESTROY -> {
                    coordinator.onDestroy()
                    // After this, no focus change reaches the coordinator once it has been
                    // destroyed.
                    activity.window.decorView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
                }
                else -> Unit
            }
        })
    }

    fun onTransitionStarted(reason: String) = coordinator.onTransitionStarted(reason)

    fun onTransitionSettled(reason: String) = coordinator.onTransitionSettled(reason)

    override fun postDelayed(delayMs: Long, runnable: Runnable): Any {
        handler.postDelayed(runnable, delayMs)
        // The token is the runnable itself; cancelPosted casts it back, so a token of another type
        // throws ClassCastException.
        return runnable
    }

    override fun cancelPosted(token: Any) = handler.removeCallbacks(token as Runnable)

    override fun hasWindowFocus(): Boolean = activity.hasWindowFocus()

    /**
     * True only while FLAG_NOT_FOCUSABLE is clear in the window's flags.
     */
    override fun isWindowFocusable(): Boolean =
        (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0

    /** A game on a display, or the owner's content shown by the panel, keeps focus elsewhere. */
    override fun shouldYieldFocus(): Boolean =
        DualDisplayCoordinator.gameDisplayId != null || SecondarySurface.foregroundActivity(activity) !== activity

    override fun setWindowNotFocusable(notFocusable: Boolean) {
        if (notFocusable) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    override fun requestContentFocus() {
        // The bridge is fetched on each call, and nothing happens while it has no WebView.
        bridge().webView?.requestFocus()
    }

    override fun recordDiagnostic(tag: String, message: String) {
        DiagnosticTrail.record(tag, message)
    }
}
