package com.velrelia.launcher.dualdisplay

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.getcapacitor.BridgeActivity

/**
 * The activity that shows the secondary display surface. At most one is meant to be alive;
 * its state is shared through the companion so placement code can read it.
 */
class SecondaryDisplayActivity : BridgeActivity() {

    /**
     * Set only by retireTo() and cleared in onDestroy after the reclaim. While non-null, this
     * surface is already finishing and further dismisses are ignored.
     */
    private var retiringTo: Activity? = null
    private var retiringReason: String? = null

    /**
     * Finish this surface and its task. Once it is destroyed, input focus is handed back to
     * [primary] (see [SurfacePlacement.reclaimInputFocus]).
     */
    fun retireTo(primary: Activity, reason: String) {
        if (retiringTo != null) {
            // finish() is asynchronous, so a second dismiss can reach a surface already on
            // its way out. It must not overwrite what onDestroy is about to read.
            return
        }
        retiringTo = primary
        retiringReason = reason
        Log.d(TAG, "secondary retiring: $reason")
        finishAndRemoveTask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `finishAndRemoveTask()` does not complete synchronously, so the old surface may
        // still be alive when its replacement's onCreate runs. Closing it here keeps a
        // single surface.
        instance?.let { other ->
            if (other !== this && !other.isFinishing) {
                Log.w(TAG, "secondary onCreate: replacing the surface already at " +
                    "display $liveDisplayId")
                other.finish()
            }
        }
        // Assigned only after the older surface has been told to finish. When that surface is
        // destroyed it sees instance !== itself and leaves the shared state alone.
        instance = this
        liveDisplayId = DisplayRouting.currentDisplayId(this)
        Log.d(TAG, "secondary onCreate display=$liveDisplayId " +
            "ensured=${intent.getBooleanExtra(EXTRA_ENSURE, false)}")
    }

    override fun onResume() {
        super.onResume()
        // Re-read rather than trusting onCreate: the task may have been moved between
        // displays without being recreated.
        liveDisplayId = DisplayRouting.currentDisplayId(this)
        surfaceVisible = true
        // Set again on resume so that placement code reads the surface that is actually in front.
        instance = this
        Log.d(TAG, "secondary onResume display=$liveDisplayId")
    }

    override fun onPause() {
        // A duplicate that is being replaced can pause after its replacement has resumed. Clearing
        // the flag then would mark the live surface as hidden.
        if (instance === this) {
            surfaceVisible = false
        }
        Log.d(TAG, "secondary onPause display=$liveDisplayId")
        super.onPause()
    }

    override fun onDestroy() {
        if (instance === this) {
            surfaceVisible = false
            liveDisplayId = NO_DISPLAY
            instance = null
            // Drops the pending guard for this class, so a later place() to the same display is
            // not skipped.
            SurfacePlacement.forget(this)
            Log.d(TAG, "secondary onDestroy")
            retiringTo?.let { primary ->
                // Kept here rather than in retireTo(), which runs while this activity is
                // still visible.
                SurfacePlacement.reclaimInputFocus(primary, requireNotNull(retiringReason))
                retiringTo = null
                retiringReason = null
            }
        } else {
            // A surface that lost the onCreate race. Clearing the shared state here would
            // erase the surface that actually replaced it.
            Log.d(TAG, "secondary onDestroy: duplicate, leaving shared state alone")
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "DualDisplay"

        /**
         * Launch extra marking an intent that ensures a surface exists rather than opening
         * one on purpose.
         */
        const val EXTRA_ENSURE = "com.velrelia.launcher.extra.SECONDARY_ENSURE"

        /** Value of [liveDisplayId] while no secondary surface is alive. */
        const val NO_DISPLAY = -1

        /** The live secondary surface, or null if none has been created or it was destroyed. */
        @Volatile
        var instance: SecondaryDisplayActivity? = null

        /** Whether the surface is actually drawn right now, i.e. its activity is resumed. */
        @Volatile
        var surfaceVisible: Boolean = false

        /** The display the secondary surface is on, as recorded by the activity itself. */
        @Volatile
        var liveDisplayId: Int = NO_DISPLAY
    }
}
