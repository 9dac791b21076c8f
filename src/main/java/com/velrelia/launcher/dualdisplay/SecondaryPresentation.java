package com.velrelia.launcher.dualdisplay;

import android.app.Presentation;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Fullscreen, non-cancelable [Presentation] shown on a secondary display.
 *
 * - Hides the system bars.
 * - Ignores BACK and touch-outside dismissals.
 */
public final class SecondaryPresentation extends Presentation {

    /**
     * True only while a request to become unfocusable waits for the window to lose focus.
     */
    private boolean unfocusableOnFocusLoss;

    public SecondaryPresentation(Context outerContext, Display display) {
        super(outerContext, display);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        // Failing here stops construction before any window setup runs.
        if (window == null) throw new IllegalArgumentException("Presentation has no window");

        window.setBackgroundDrawable(new ColorDrawable(SecondarySurface.SURFACE_BACKGROUND));

        // Let the content extend into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // ALWAYS needs API 30; on API 28–29 SHORT_EDGES is the closest mode.
            lp.layoutInDisplayCutoutMode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Reassigning the attributes makes the window apply the changed cutout mode.
            window.setAttributes(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window == null) throw new IllegalArgumentException("Presentation has no window");

        // Immersive / fullscreen: hide the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a pending request is applied, and the pending mark is cleared first, so later focus
        // losses add nothing.
        if (!hasFocus && unfocusableOnFocusLoss) {
            unfocusableOnFocusLoss = false;
            Window window = getWindow();
            if (window != null) {
                window.addFlags(UNFOCUSABLE_FLAGS);
            }
        }
    }

    /**
     * Toggles whether this presentation can take focus. If the window currently holds focus when
     * focus is being removed, the unfocusable flags are applied once the window loses focus.
     */
    public final void setFocusable(boolean focusable) {
        Window window = getWindow();
        if (window == null) throw new IllegalArgumentException("Presentation has no window");
        // Making the window focusable cancels any pending request, so a later focus loss won't
        // re-add the flags.
        if (focusable) {
            unfocusableOnFocusLoss = false;
            window.clearFlags(UNFOCUSABLE_FLAGS);
        } else if (window.getDecorView().hasWindowFocus()) {
            // Defer the flags until the window loses focus.
            unfocusableOnFocusLoss = true;
        } else {
            unfocusableOnFocusLoss = false;
            window.addFlags(UNFOCUSABLE_FLAGS);
        }
    }

    @Override
    public void onBackPressed() {
        // Ignore BACK entirely.
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Consumes BACK on both key-down and key-up before the dialog's own key handling, so BACK
        // never cancels or dismisses.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            return true; // consume and drop
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * These two flags are always added and cleared together.
     */
    private static final int UNFOCUSABLE_FLAGS =
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
}
