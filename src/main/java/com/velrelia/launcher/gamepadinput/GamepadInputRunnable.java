/*
 * Binds a GamepadInputPlugin and a Capacitor PluginCall into a Runnable, so one of two plugin
 * routines can be posted and run later. Selector 0 runs runDisarmHomeTouchDrag and any other value
 * runs runResetInputState, each with the same plugin and call.
 */
package com.velrelia.launcher.gamepadinput;

import com.getcapacitor.PluginCall;

public final class GamepadInputRunnable implements Runnable {
    public final int selector;
    public final GamepadInputPlugin plugin;
    public final PluginCall call;

    public GamepadInputRunnable(GamepadInputPlugin gamepadInputPlugin, PluginCall pluginCall, int selector) {
        this.selector = selector;
        this.plugin = gamepadInputPlugin;
        this.call = pluginCall;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                GamepadInputPlugin.runDisarmHomeTouchDrag(this.plugin, this.call);
                return;
            default:
                GamepadInputPlugin.runResetInputState(this.plugin, this.call);
                return;
        }
    }
}
