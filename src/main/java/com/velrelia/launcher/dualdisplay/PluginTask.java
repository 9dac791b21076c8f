/*
 * Posts one of three plugin notifications by kind: allowing window focus, announcing that the
 * surface is starting, or announcing that it is stopping.
 */
package com.velrelia.launcher.dualdisplay;

public final class PluginTask implements Runnable {
    public final int kind;       // 0: allowWindowFocus; 1: notifySurfaceStarting; sonst: notifySurfaceStopping
    public final DualDisplayPlugin plugin;
    public PluginTask(DualDisplayPlugin plugin, int kind) { this.kind = kind; this.plugin = plugin; }
    @Override public final void run() {
        switch (kind) {
            case 0: DualDisplayPlugin.allowWindowFocus(plugin); break;
            case 1: DualDisplayPlugin.notifySurfaceStarting(plugin); break;
            // Any kind above 1 sends the stopping notice.
            default: DualDisplayPlugin.notifySurfaceStopping(plugin);
        }
    }
}
