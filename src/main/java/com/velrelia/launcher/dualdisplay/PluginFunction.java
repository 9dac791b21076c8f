/*
 * Adapts the plugin's error and keyboard-mode reporters to Kotlin's one-argument function type, so
 * Kotlin code can call back with a reason string or a keyboard mode.
 */
package com.velrelia.launcher.dualdisplay;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

public final class PluginFunction implements Function1 {
    public final int kind;       // 0: reportSwapError; 1: reportYieldError; sonst: sendKeyboardMode
    public final PluginCall call;
    public PluginFunction(PluginCall call, int kind) { this.kind = kind; this.call = call; }
    @Override public final Object invoke(Object reason) {
        switch (kind) {
            case 0: return DualDisplayPlugin.reportSwapError(call, (String) reason);
            case 1: return DualDisplayPlugin.reportYieldError(call, (String) reason);
            // Kinds other than 0 and 1 expect a KeyboardRelay.Mode argument; a String here fails
            // the cast.
            default: return DualDisplayPlugin.sendKeyboardMode(call, (KeyboardRelay.Mode) reason);
        }
    }
}
