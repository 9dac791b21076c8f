/*
 * An adapter over a SafBridgePlugin. Selector 0 sends a (String, JSObject) pair to emitEvent, and
 * any other selector sends a (String, Boolean) pair to onStorageVolumeChanged, where a null
 * Boolean throws NullPointerException on unboxing.
 */
package com.velrelia.launcher.safbridge;

import com.getcapacitor.JSObject;

public final class SafBridgeBiFunction implements p1.p_2 {
    public final int selector;
    public final SafBridgePlugin plugin;

    public SafBridgeBiFunction(SafBridgePlugin plugin, int selector) {
        this.selector = selector;
        this.plugin = plugin;
    }

    @Override
    public final Object a(Object p1, Object p2) {
        switch (this.selector) {
            case 0:
                return SafBridgePlugin.emitEvent(this.plugin, (String) p1, (JSObject) p2);
            default:
                return SafBridgePlugin.onStorageVolumeChanged(this.plugin, (String) p1, ((Boolean) p2).booleanValue());
        }
    }
}
