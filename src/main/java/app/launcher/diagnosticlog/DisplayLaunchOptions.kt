package app.launcher.diagnosticlog

import android.app.ActivityOptions
import android.view.Display

/** These options with the launch aimed at the default display. */
fun ActivityOptions.basicOptionsForDisplay(): ActivityOptions = setLaunchDisplayId(Display.DEFAULT_DISPLAY)
