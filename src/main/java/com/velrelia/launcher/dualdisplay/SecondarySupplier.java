/*
 * Supplies, as a Kotlin zero-argument function, either the plugin's bridge or the result of
 * finishing an arrangement.
 */
package com.velrelia.launcher.dualdisplay;

import kotlin.jvm.functions.Function0;

public final class SecondarySupplier implements Function0 {
    public final int kind;       // 0: bridgeOf; sonst: finishArrange
    public final Object target;
    public SecondarySupplier(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return DualDisplayPlugin.bridgeOf((DualDisplayPlugin) target);
            // For any kind but 0, target must be a Function0, which is handed to finishArrange.
            default: return SecondarySurface.finishArrange((Function0) target);
        }
    }
}
