/*
 * A fullscreen activity used as the Companion panel. It draws under the cutout and the hidden
 * system bars. It asks `SecondarySurface.attachTask` for its `SecondarySurfaceFragment` and passes
 * its own resume, stop and destroy on to that fragment. Back is swallowed both in key dispatch and
 * in `onBackPressed`.
 */
package com.velrelia.launcher.dualdisplay

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Fullscreen Companion panel.
 */
class SecondaryPanelActivity : AppCompatActivity() {

    /**
     * Null when `attachTask` returned no fragment; the task is then removed at once.
     */
    private var surface: SecondarySurfaceFragment? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // BACK key events are consumed here.
        return event.keyCode == KeyEvent.KEYCODE_BACK ||
            super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(SecondarySurface.SURFACE_BACKGROUND))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            // On R and later, content may always use the cutout area; on P and Q, only along the
            // short edges.
            params.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = params
        }
        // Content lays out behind the system bars, which are hidden below and come back briefly on
        // a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Insets controller for this window, chosen by platform version.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        surface = SecondarySurface.attachTask(this)
        // Without a fragment to host, the whole panel task is closed.
        if (surface == null) finishAndRemoveTask()
    }

    override fun onResume() {
        super.onResume()
        surface?.taskResumed()
    }

    override fun onStop() {
        // The fragment is told before `super.onStop`, while the activity is still in its started
        // state.
        surface?.taskStopped()
        super.onStop()
    }

    override fun onDestroy() {
        // `taskDestroyed` is told whether this destroy is final (`isFinishing`).
        surface?.let { SecondarySurface.taskDestroyed(it, isFinishing) }
        super.onDestroy()
    }

    // Back is ignored on the panel.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() = Unit
}
