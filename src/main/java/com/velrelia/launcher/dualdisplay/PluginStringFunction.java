/*
 * Turns a failure reason string into a call to the swap-failure or swap-error handler. The display
 * index, flag and call passed in when the function was made go along with it.
 */
package com.velrelia.launcher.dualdisplay;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

public final class PluginStringFunction implements Function1 {
    public final int kind;       // 0: swapGameDisplayFailed; sonst: swapGameDisplayError
    public final Integer n0; public final boolean n1; public final PluginCall call;
    /**
     * kind is passed in explicitly: 0 selects the failure handler and any other value the error
     * handler.
     */
    public PluginStringFunction(Integer n0, boolean n1, PluginCall call, int kind) { this.kind = kind; this.n0 = n0; this.n1 = n1; this.call = call; }
    @Override public final Object invoke(Object reason) {
        switch (kind) {
            case 0: return DualDisplayPlugin.swapGameDisplayFailed(n0, n1, call, (String) reason);
            default: return DualDisplayPlugin.swapGameDisplayError(n0, n1, call, (String) reason);
        }
    }
}
