package com.velrelia.launcher.dualdisplay

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log

/**
 * The single place that decides whether to launch a surface onto a display, and how.
 */
object SurfacePlacement {
    private const val TAG = "DualDisplay"

    /** Launch into an existing task; SINGLE_TOP reuses the activity already on top. */
    private const val FRONT_FLAGS =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

    /** Create a separate task for the surface. */
    private const val CREATE_FLAGS =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK

    /**
     * Tasks we have asked to go to a particular display, keyed by activity class name.
     * Holds the requested display id, so a request already in flight is not issued again.
     */
    private val pending = HashMap<String, Int>()

    /**
     * Relaunch [activity]'s own class onto [displayId], unless that move is already pending
     * or placing is not possible right now.
     */
    fun place(activity: Activity, displayId: Int, reason: String) {
        val key = activity.javaClass.name
        // The same display is already requested, so there is nothing to do. A request for a
        // different display overwrites the entry below.
        if (pending[key] == displayId) return
        if (!canPlace(activity, reason)) return

        Log.d(TAG, "place $reason: ${activity.javaClass.simpleName} to display $displayId")
        // Recorded before the launch. Only settled(), forget(), reset() or dismissSecondary()
        // clear it, so a move that never settles blocks later requests to the same display.
        pending[key] = displayId
        val options = noAnimation(activity).setLaunchDisplayId(displayId)
        val intent = Intent(activity, activity.javaClass).apply {
            addFlags(FRONT_FLAGS)
            putExtra(SecondaryDisplayActivity.EXTRA_ENSURE, true)
        }
        activity.startActivity(intent, options.toBundle())
    }

    /**
     * The secondary surface onto [displayId]: created in its own task if none exists,
     * otherwise moved. Does nothing if it is already visible on that display.
     */
    fun placeSecondary(activity: Activity, displayId: Int, reason: String) {
        // surfaceVisible is true only while the activity is resumed. A surface that is paused on
        // the right display is therefore still relaunched.
        if (SecondaryDisplayActivity.surfaceVisible &&
            SecondaryDisplayActivity.liveDisplayId == displayId) return
        if (!canPlace(activity, reason)) return

        // A surface that is finishing but not yet destroyed still counts as existing and takes the
        // move path.
        val creating = SecondaryDisplayActivity.instance == null
        Log.d(TAG, "place $reason: secondary to display $displayId " +
            "(visible=${SecondaryDisplayActivity.surfaceVisible}, " +
            "at=${SecondaryDisplayActivity.liveDisplayId}, " +
            (if (creating) "create" else "move") + ")")
        // Creation keeps the default transition. Moves suppress it so the surface does not visibly
        // animate across.
        val options = if (creating) ActivityOptions.makeBasic() else noAnimation(activity)
        options.setLaunchDisplayId(displayId)
        val intent = Intent(activity, SecondaryDisplayActivity::class.java).apply {
            // Adding MULTIPLE_TASK to NEW_TASK forces a fresh task instead of reusing one with the
            // same affinity.
            addFlags(if (creating) CREATE_FLAGS else FRONT_FLAGS)
            putExtra(SecondaryDisplayActivity.EXTRA_ENSURE, true)
        }
        activity.startActivity(intent, options.toBundle())
    }

    /** Drop the pending guard once the task has settled on [displayId]. Safe to call always. */
    fun settled(activity: Activity, displayId: Int) {
        val key = activity.javaClass.name
        // Removes the entry only if it matches. With pending=1, settled(…, 0) keeps the guard for
        // the newer request to display 1.
        if (pending[key] == displayId) pending.remove(key)
    }

    fun forget(activity: Activity) {
        pending.remove(activity.javaClass.name)
    }

    /** Forget every pending request. */
    fun reset() {
        pending.clear()
    }

    /** Finish the secondary task so the launcher reappears on the primary. */
    fun dismissSecondary(primary: Activity, reason: String) {
        val secondary = SecondaryDisplayActivity.instance ?: return
        Log.d(TAG, "dismiss $reason: finishing secondary on display " +
            "${SecondaryDisplayActivity.liveDisplayId}")
        // Clears any guard place() left for the secondary class, so a fresh surface is not blocked
        // after this one goes.
        pending.remove(SecondaryDisplayActivity::class.java.name)
        secondary.retireTo(primary, reason)
        // The reclaim runs from the secondary's onDestroy, not here: calling it now means
        // fronting the primary while the secondary is still the visible activity.
    }

    /** Bring [primary]'s task to the front so it gets input focus back. */
    fun reclaimInputFocus(primary: Activity, reason: String) {
        // Matching the task by TaskInfo.taskId needs API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "reclaim $reason: needs API 29 to identify the task, " +
                "have ${Build.VERSION.SDK_INT}")
            return
        }
        val am = primary.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // appTasks lists only this app's tasks. The primary is found by its task id.
        val task = am.appTasks.firstOrNull { it.taskInfo.taskId == primary.taskId }
        if (task == null) {
            Log.e(TAG, "reclaim $reason: no task ${primary.taskId} for " +
                primary.javaClass.simpleName)
            return
        }
        Log.d(TAG, "reclaim $reason: fronting ${primary.javaClass.simpleName} task " +
            "${primary.taskId}")
        task.moveToFront()
    }

    private fun noAnimation(activity: Activity): ActivityOptions =
        ActivityOptions.makeCustomAnimation(activity, 0, 0)

    private fun canPlace(activity: Activity, what: String): Boolean {
        // ActivityOptions.setLaunchDisplayId requires API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "$what: placing on a chosen display needs API 26, " +
                "have ${Build.VERSION.SDK_INT}")
            return false
        }
        // Leave surfaces alone while the device is not interactive or the keyguard is locked.
        (activity.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.let { if (!it.isInteractive) {
                Log.d(TAG, "$what: device is not interactive, leaving surfaces alone")
                return false
            }
        }
        (activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
            ?.let { if (it.isKeyguardLocked) {
                Log.d(TAG, "$what: keyguard is locked, leaving surfaces alone")
                return false
            }
        }
        return true
    }
}
