/*
 * Moves input focus to another display with a task that has no visible animation. focusDisplay
 * launches the activity in a new task on the target display, and onCreate starts a fallback timer.
 * Gaining focus, the timer firing, or being destroyed can each end the activity, and the completed
 * flag makes sure only the first of these acts.
 */
package com.velrelia.launcher.dualdisplay

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Helper activity launched on a target display to move focus there. It finishes
 * itself without animation once it gains window focus, or after a short
 * fallback delay.
 */
class DisplayFocusHandoffActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Becomes true in finishQuietly or onDestroy; after that, later focus events and timers do
     * nothing.
     */
    private var completed = false

    private val fallbackFinish: Runnable = Runnable { finishQuietly() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler.postDelayed(fallbackFinish, FINISH_FALLBACK_MS)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !completed) {
            // Posted so the finish runs after this focus callback has returned.
            handler.post { finishQuietly() }
        }
    }

    override fun onDestroy() {
        completed = true
        // Removes the pending timer so it cannot run against a destroyed activity.
        handler.removeCallbacks(fallbackFinish)
        super.onDestroy()
    }

    private fun finishQuietly() {
        if (completed) return
        completed = true
        handler.removeCallbacks(fallbackFinish)
        // Removes the whole task that focusDisplay created with NEW_TASK, not just the activity.
        if (!isFinishing && !isDestroyed) finishAndRemoveTask()
        // On API 34 and above, the helper suppresses the close transition; older versions use
        // overridePendingTransition(0, 0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityTransitionHelper.suppressTransition(this)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        /**
         * The most time the activity waits for window focus before it finishes anyway.
         */
        private const val FINISH_FALLBACK_MS = 250L

        /** Opens this activity on [display] without animation. */
        fun focusDisplay(caller: Activity, display: Int) {
            val intent = Intent(caller, DisplayFocusHandoffActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION,
                )
            }
            val options = ActivityOptions.makeCustomAnimation(caller, 0, 0)
                .setLaunchDisplayId(display)
            caller.startActivity(intent, options.toBundle())
        }

    }
}
