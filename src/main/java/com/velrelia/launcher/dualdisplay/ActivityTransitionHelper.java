package com.velrelia.launcher.dualdisplay;

/** Setzt die Schließ-Übergangsanimation der Übergabe-Activity außer Kraft. */
public abstract class ActivityTransitionHelper {
    public static void suppressTransition(DisplayFocusHandoffActivity activity) {
        // Type 1 is the close transition; zero enter and exit resources mean no animation.
        activity.overrideActivityTransition(1, 0, 0);
    }
}
