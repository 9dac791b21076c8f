/*
 * Exposes one of two GamepadInputPlugin static calls through invoke(), chosen by the selector
 * fixed at construction. Selector 0 returns getOriginalWindowCallback for the stored plugin, and
 * any other value returns releaseAllInputs.
 */
package com.velrelia.launcher.gamepadinput;

public final class GamepadInputResultSupplier implements p1.a_2 {
    public final int selector;
    public final GamepadInputPlugin plugin;

    public GamepadInputResultSupplier(GamepadInputPlugin gamepadInputPlugin, int selector) {
        this.selector = selector;
        this.plugin = gamepadInputPlugin;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return GamepadInputPlugin.getOriginalWindowCallback(this.plugin);
            default:
                return GamepadInputPlugin.releaseAllInputs(this.plugin);
        }
    }
}
