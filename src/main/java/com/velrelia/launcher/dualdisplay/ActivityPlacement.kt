package com.velrelia.launcher.dualdisplay

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import android.view.Display
import app.launcher.diagnosticlog.DiagnosticTrail

/**
 * Places the launcher Activity on a target Display.
 *
 * Relocation re-targets the running activity: a new Intent for the same class,
 * launched with a launch display id and [MOVE_FLAGS] and marked with
 * [EXTRA_RELOCATE]. The target is kept as pending until the move is reported as
 * settled or is dropped.
 *
 * A home-task launcher is only ever moved to the default display.
 */
object ActivityPlacement {

    private const val TAG = "DualDisplay"
    private const val EXTRA_RELOCATE = "dual_display_relocate"
    // Target display of a relocation that was started but not yet confirmed;
    // a second request for the same display is skipped while it is set.
    @Volatile private var pending: Int? = null

    internal fun isRelocateIntent(intent: Intent): Boolean =
        intent.getBooleanExtra(EXTRA_RELOCATE, false)

    fun newIntent(intent: Intent) {
        // An intent carrying the relocate extra is the move in progress and must keep the pending
        // target; any other new intent drops it.
        if (isRelocateIntent(intent)) return
        reset("new-intent")
    }

    /**
     * Re-target this Activity to [display]. [settled]/[settledIfAt] release the
     * pending target once the move has landed.
     *
     * [canRelocateTo] is checked first: a home-task launcher may only go to the
     * default display. A move already pending to [display] is skipped.
     */
    fun relocate(activity: AppCompatActivity, display: Int, reason: String) {
        val homeTask = isHomeTask(activity)
        if (!canRelocateTo(homeTask, display)) {
            DiagnosticTrail.record(
                "dual_display_relocate_blocked",
                "to=$display reason=$reason cause=home_task",
            )
            return
        }
        val current = pending
        // Only the same target is skipped; a request for a different display replaces the pending
        // one.
        if (current == display) {
            DiagnosticTrail.record("dual_display_relocate_skipped", "to=$display reason=$reason")
            return
        }
        // Returning here happens before pending is set, so a refused placement leaves nothing
        // pending.
        if (!SecondarySurface.canPlace(activity, reason)) return
        Log.d(TAG, "relocate $reason: activity to display $display")
        DiagnosticTrail.record("dual_display_relocate", "to=$display reason=$reason")
        // Set before startActivity so a repeat request made during the launch is skipped.
        pending = display
        // Zero enter and exit animations; the options mainly carry the launch display id.
        val options = ActivityOptions.makeCustomAnimation(activity, 0, 0)
            .setLaunchDisplayId(display)
        val intent = Intent(activity, activity::class.java).apply {
            addFlags(MOVE_FLAGS)
            putExtra(EXTRA_RELOCATE, true)
        }
        activity.startActivity(intent, options.toBundle())
    }

    /**
     * Drop the pending target without treating it as a completed move.
     */
    fun reset(reason: String) {
        pending?.let { canceledTarget ->
            pending = null
            DiagnosticTrail.record(
                "dual_display_relocation_dropped",
                "to=$canceledTarget reason=$reason",
            )
        }
    }

    /** The relocate landed; release the in-flight guard. */
    fun settled() {
        pending?.let { target ->
            pending = null
            DiagnosticTrail.record("dual_display_relocated", "at=$target")
        }
    }

    /** Settle the relocate only when it has actually landed on [display]. */
    fun settledIfAt(display: Int): Boolean {
        // Landing on any other display leaves the pending target in place and returns false.
        if (pending != display) return false
        settled()
        return true
    }

    fun canRelocateTo(activity: Activity, display: Int): Boolean =
        canRelocateTo(isHomeTask(activity), display)

    internal fun canRelocateTo(homeTask: Boolean, display: Int): Boolean {
        // E.g. a home task may go to display 0 but not to display 2; a task that is not a home
        // task may go anywhere.
        return display == Display.DEFAULT_DISPLAY || !homeTask
    }

    @Suppress("DEPRECATION")
    internal fun isHomeTask(activity: Activity): Boolean {
        // Checks in order: the launch intent's HOME category, the base intent of this activity's
        // app task, then a RoleManager check that also requires being on the default display.
        if (activity.intent?.hasCategory(Intent.CATEGORY_HOME) == true) return true
        activity.getSystemService(ActivityManager::class.java)
            ?.appTasks
            ?.firstOrNull { it.taskInfo.id == activity.taskId }
            ?.taskInfo
            ?.baseIntent
            ?.takeIf { it.hasCategory(Intent.CATEGORY_HOME) }
            ?.let { return true }
        // RoleManager exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = activity.getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_HOME) &&
                DisplayRouting.currentDisplayId(activity) == Display.DEFAULT_DISPLAY
            ) {
                return true
            }
        }
        return false
    }

    // NEW_TASK | SINGLE_TOP: the relocate intent goes to the running launcher
    // instead of spawning a second instance.
    private const val MOVE_FLAGS =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
}
