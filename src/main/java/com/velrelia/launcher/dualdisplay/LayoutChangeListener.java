/*
 * Forwards layout changes of a watched view to DualDisplayPlugin with the key it was registered
 * under, so one static handler can tell surfaces apart.
 */
package com.velrelia.launcher.dualdisplay;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final String key; public final DualDisplayPlugin plugin;
    public LayoutChangeListener(DualDisplayPlugin plugin, String key) { this.key = key; this.plugin = plugin; }
    @Override public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // All eight bounds pass through unchanged; comparing new and old values is left to the
        // handler.
        DualDisplayPlugin.onSurfaceSizeChanged(key, plugin, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
