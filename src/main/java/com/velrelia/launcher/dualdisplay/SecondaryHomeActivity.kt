/*
 * An activity the app launches as its own secondary Home on one display, used as a gate before a
 * display launch goes on. It runs only while this app holds the Home role on Q and later.
 * `prepare` stores a single shared `Handoff`, enables the component and starts it on the target
 * display. The first resume of the bound instance runs `ready` once. A later resume marks the
 * handoff returned and asks `DualDisplayCoordinator` to release that display. `cancel` ends the
 * handoff: it clears the state, resets the component, finishes the activity and calls any
 * remaining `reject`.
 */
package com.velrelia.launcher.dualdisplay

import android.app.Activity
import android.app.ActivityOptions
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import app.launcher.diagnosticlog.DiagnosticTrail

internal class SecondaryHomeActivity : Activity() {
    /**
     * State of one launch attempt, shared between `prepare` and the activity callbacks. `ready`
     * and `reject` are both nulled once `ready` fires, so a later `cancel` does not call `reject`.
     */
    class Handoff(
        val context: Context,
        val displayId: Int,
        var ready: (() -> Unit)?,
        var reject: ((String) -> Unit)?
    ) {
        /**
         * Set when the bound activity resumes again after `ready` has already run.
         */
        var returned = false
        /**
         * The instance bound to this handoff; lifecycle callbacks compare it by identity, so other
         * instances leave the handoff alone.
         */
        var home: SecondaryHomeActivity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handoff = handoff
        // Started with no pending handoff: the component is switched back off and the activity
        // closes.
        if (handoff == null) {
            setEnabled(this, false)
            finish()
            return
        }
        // If the system placed the activity on another display, the handoff fails and its `reject`
        // gets the reason.
        if (DisplayRouting.currentDisplayId(this) != handoff.displayId) {
            cancel("Android selected a different display for secondary Home.")
            finish()
            return
        }
        handoff.home = this
    }

    override fun onDestroy() {
        val handoff = handoff
        // A destroy that is not finishing only unbinds the instance and keeps the handoff pending.
        if (handoff != null && handoff.home === this) {
            handoff.home = null
            if (isFinishing) cancel("Android removed secondary Home.")
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val handoff = handoff
        if (handoff == null || isFinishing || handoff.home !== this) return
        val ready = handoff.ready
        if (ready != null) {
            // Both callbacks are cleared before `ready` runs, so a `cancel` reached from inside
            // `ready` cannot also reject.
            handoff.ready = null
            handoff.reject = null
            ready()
            return
        }
        handoff.returned = true
        releaseIfReturned()
    }

    companion object {
        private var handoff: Handoff? = null

        fun prepare(
            owner: Activity,
            displayId: Int,
            ready: () -> Unit,
            reject: (String) -> Unit
        ) {
            // Below Q, or when this app does not hold the Home role, no secondary Home is needed and the launch
            // proceeds at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                owner.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_HOME) != true
            ) {
                ready()
                return
            }
            val current = handoff
            // Only one launch may wait for `ready` at a time; the new request is rejected and the
            // pending one keeps going.
            if (current?.ready != null) {
                reject("Another display launch is in progress.")
                return
            }
            // A Home already on the same display that has not come back to the front is reused
            // without a relaunch.
            if (current?.displayId == displayId && current.returned == false) {
                ready()
                return
            }
            // Ends any earlier handoff. This finishes its activity and calls its `reject` if
            // `ready` never ran.
            cancel("Superseded by another launch.")
            handoff = Handoff(owner.applicationContext, displayId, ready, reject)
            val home = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_SECONDARY_HOME)
                .setPackage(owner.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val options = ActivityOptions.makeCustomAnimation(owner, 0, 0)
                .setLaunchDisplayId(displayId)
            try {
                // The component is enabled only for this start; `cancel` sets it back to the
                // manifest default.
                setEnabled(owner, true)
                owner.startActivity(home, options.toBundle())
            } catch (error: RuntimeException) {
                cancel("Could not start secondary Home on display $displayId: ${error.message}")
            }
        }

        /**
         * True only when the Home has resumed again and the coordinator reports the display
         * released.
         */
        fun releaseIfReturned(): Boolean {
            val current = handoff ?: return false
            return current.returned &&
                DualDisplayCoordinator.releaseGameDisplay(current.displayId)
        }

        fun cancel(reason: String) {
            val current = handoff ?: return
            handoff = null
            DiagnosticTrail.record(
                "dual_display_secondary_home_end",
                "display=${current.displayId} reason=$reason"
            )
            setEnabled(current.context, false)
            current.home?.finish()
            current.reject?.invoke(reason)
        }

        private fun setEnabled(context: Context, enabled: Boolean) {
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context, SecondaryHomeActivity::class.java),
                if (enabled) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                },
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
