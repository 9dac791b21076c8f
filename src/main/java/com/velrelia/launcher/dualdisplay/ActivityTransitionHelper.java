package com.velrelia.launcher.dualdisplay;

import android.app.Activity;

/** Setzt die Schließ-Übergangsanimation der Übergabe-Activity außer Kraft. */
public abstract class ActivityTransitionHelper {
    public static void suppressTransition(DisplayFocusHandoffActivity activity) {
        // Zero enter and exit resources mean no animation.
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
    }
}
