package com.velrelia.launcher.dualdisplay

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import app.launcher.diagnosticlog.DiagnosticTrail
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide coordinator for the dual display setup. It listens for display
 * events while at least one [Surface] is registered, relays routing changes,
 * surface state and back-channel messages between the registered surfaces,
 * and stores the dual display preferences.
 *
 * Only the application [Context] is kept, so no Activity is held alive.
 */
object DualDisplayCoordinator {
    private const val TAG = "DualDisplay"
    private const val PREFS_NAME = "dual_display_prefs"
    private const val KEY_DETECTION_MODE = "detection_mode"
    private const val KEY_SWAP_SCREENS = "swap_screens"

    interface Surface {
        fun onBackChannel(state: String)

        /**
         * Called when display routing changes, with the reason and the
         * display id involved, if any.
         */
        fun onRoutingChanged(reason: String, displayId: Int?)

        /**
         * Receives surface state published by the other surfaces.
         */
        fun onSurfaceState(state: String)

        /** As [onSurfaceState], with the publisher's sequence number (0 when unsequenced). */
        fun onSurfaceState(state: String, sequence: Long) = onSurfaceState(state)
    }

    private val surfaces = CopyOnWriteArrayList<Surface>()
    private var displayListener: DisplayManager.DisplayListener? = null
    private var appContext: Context? = null
    private var lastSurfaceState: String? = null

    /**
     * The display id the game is routed to, or null if unknown.
     */
    @Volatile
    var gameDisplayId: Int? = null

    @Synchronized
    fun register(context: Context, surface: Surface) {
        // Only the first caller's context is used. It stays set after the listener stops, so
        // preferences still work.
        if (appContext == null) {
            appContext = context.applicationContext
        }
        // addIfAbsent keeps a surface from being notified twice when it registers again.
        surfaces.addIfAbsent(surface)
        // Only one listener exists for the whole process; later registrations reuse it, and it is
        // created again after the last surface leaves.
        if (displayListener == null) {
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {
                    DiagnosticTrail.record(
                        "dual_display_event",
                        "kind=added ${describe(displayId)}",
                    )
                    // Both resets run before the surfaces hear about the new display, so they
                    // react to cleared placement state.
                    SecondarySurface.reset(reason = "added")
                    ActivityPlacement.reset(reason = "added")
                    announce("added", displayId)
                }

                override fun onDisplayChanged(displayId: Int) {
                    DiagnosticTrail.record(
                        "dual_display_event",
                        "kind=changed ${describe(displayId)}",
                    )
                    announce("changed", displayId)
                }

                override fun onDisplayRemoved(displayId: Int) {
                    DiagnosticTrail.record(
                        "dual_display_event",
                        "kind=removed display=$displayId",
                    )
                    SecondarySurface.reset(reason = "removed")
                    ActivityPlacement.reset(reason = "removed")
                    announce("removed", displayId)
                }
            }
            // Posting to the main looper means every display callback, and thus every surface
            // notification it triggers, runs on the main thread.
            displayManager.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
            displayListener = listener
            Log.d(TAG, "coordinator started")
        }
    }

    /**
     * Replays the latest published surface state to the given surface.
     */
    fun replaySurfaceState(surface: Surface) {
        // Does nothing if no state has been published yet.
        lastSurfaceState?.let(surface::onSurfaceState)
    }

    @Synchronized
    fun unregister(surface: Surface) {
        surfaces.remove(surface)
        if (surfaces.isEmpty()) {
            // Stops display events once nobody is listening.
            displayListener?.let(displayManager::unregisterDisplayListener)
            displayListener = null
            Log.d(TAG, "coordinator stopped, no surfaces left")
        }
    }

    fun announce(reason: String, displayId: Int? = null) {
        // The copy-on-write list is iterated as a snapshot, so a surface may unregister from
        // inside a callback.
        for (surface in surfaces) {
            surface.onRoutingChanged(reason, displayId)
        }
    }

    /**
     * Clears the game display when it is [displayId], resets the placement state and announces
     * the change. Returns false when [displayId] is not the game display. Needs no registration.
     */
    fun releaseGameDisplay(displayId: Int): Boolean {
        if (gameDisplayId != displayId) return false
        gameDisplayId = null
        DiagnosticTrail.record("dual_display_game_released", "display=$displayId")
        SecondarySurface.reset(reason = "game-released")
        ActivityPlacement.reset(reason = "game-released")
        announce("game-released", displayId)
        return true
    }

    fun publishSurfaceState(sender: Surface, state: String) {
        // Stored even when no other surface is registered, so a surface that joins later can get
        // it through replaySurfaceState.
        lastSurfaceState = state
        for (surface in surfaces) {
            if (surface != sender) {
                surface.onSurfaceState(state)
            }
        }
    }

    fun publishBackChannel(sender: Surface, state: String) {
        for (surface in surfaces) {
            if (surface == sender) continue
            surface.onBackChannel(state)
        }
    }

    /** Whether the two screens are swapped. */
    var swapScreens: Boolean
        get() = preferences.getBoolean(KEY_SWAP_SCREENS, false)
        set(value) {
            // apply() writes to disk in the background, but the getter sees the new value at once.
            preferences.edit().putBoolean(KEY_SWAP_SCREENS, value).apply()
        }

    /**
     * How the game display is detected. Defaults to [DetectionMode.AUTO].
     */
    var detectionMode: DetectionMode
        get() = DetectionMode.fromWire(
            preferences.getString(KEY_DETECTION_MODE, DetectionMode.AUTO.wire)!!,
        )
        set(value) {
            preferences.edit().putString(KEY_DETECTION_MODE, value.wire).apply()
        }

    /** The stored detection mode, read through [context] before any surface has registered. */
    fun detectionMode(context: Context): DetectionMode = DetectionMode.fromWire(
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DETECTION_MODE, DetectionMode.AUTO.wire)!!,
    )

    /** Whether a detection mode has ever been stored. */
    val hasDetectionModeChoice: Boolean
        get() = preferences.contains(KEY_DETECTION_MODE)

    /** Human-readable summary of a display for the diagnostic trail. */
    fun describe(displayId: Int): String {
        // getDisplay returns null for a display that no longer exists.
        val display = displayManager.getDisplay(displayId) ?: return "display=$displayId gone"
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        return "display=$displayId size=${size.x}x${size.y} " +
            "rotation=${display.rotation} state=${display.state} densityDpi=${metrics.densityDpi}"
    }

    /**
     * Throws IllegalArgumentException if register has never been called.
     */
    val displayManager: DisplayManager
        get() = requireNotNull(appContext) { "Dual display coordinator was never started" }
            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private val preferences: SharedPreferences
        get() = requireNotNull(appContext) { "Dual display coordinator was never started" }
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
