/*
 * Defers a plugin call's action to a later run. The action is chosen by kind: swapping the game
 * display, reclaiming displays, hiding the keyboard or focusing the other display.
 */
package com.velrelia.launcher.dualdisplay;

import com.getcapacitor.PluginCall;

public final class PluginActionTask implements Runnable {
    public final int kind;       // 0: swapGameDisplay; 1: reclaimDisplays; 2: hideKeyboard; sonst: focusOtherDisplay
    public final DualDisplayPlugin plugin; public final PluginCall call;
    public PluginActionTask(DualDisplayPlugin plugin, PluginCall call, int kind) { this.kind = kind; this.plugin = plugin; this.call = call; }
    /**
     * The two-argument constructor is fixed to kind 1, reclaiming displays; only argument order
     * tells it apart from the three-argument form.
     */
    public PluginActionTask(PluginCall call, DualDisplayPlugin plugin)           { this.kind = 1; this.call = call; this.plugin = plugin; }
    @Override public final void run() {
        switch (kind) {
            case 0: DualDisplayPlugin.swapGameDisplayNow(call, plugin); break;
            case 1: DualDisplayPlugin.reclaimDisplaysNow(call, plugin); break;
            case 2: DualDisplayPlugin.hideKeyboardNow(call, plugin); break;
            // Any kind other than 0 to 2 focuses the other display.
            default: DualDisplayPlugin.focusOtherDisplayAction(call, plugin);
        }
    }
}
