/*
 * Wraps deferred actions as Kotlin zero-argument functions that return the called method's result:
 * the display swap, the display yield or a Documents task. Each constructor fixes its kind, and
 * argument order selects it: Integer then boolean gives kind 0, boolean then Integer gives kind 1,
 * and String first gives kind 2.
 */
package com.velrelia.launcher.dualdisplay;

import com.getcapacitor.PluginCall;
import com.velrelia.launcher.safbridge.Documents;

import kotlin.jvm.functions.Function0;

public final class PluginResultSupplier implements Function0 {
    public final int kind;       // 0: swapGameDisplayAction; 1: yieldDisplayAction; sonst: Documents-Aufgabe
    /**
     * first and second are untyped: in kinds 0 and 1 they hold the index and the plugin, in kind 2
     * the text and the Documents instance.
     */
    public final Object first; public final boolean flag; public final Object second; public final PluginCall call;
    public PluginResultSupplier(Integer index, boolean flag, DualDisplayPlugin plugin, PluginCall call) { this.kind = 0; this.first = index; this.flag = flag; this.second = plugin; this.call = call; }
    public PluginResultSupplier(String text, Documents documents, PluginCall call, boolean flag)       { this.kind = 2; this.first = text; this.second = documents; this.call = call; this.flag = flag; }
    public PluginResultSupplier(boolean flag, Integer index, DualDisplayPlugin plugin, PluginCall call) { this.kind = 1; this.flag = flag; this.first = index; this.second = plugin; this.call = call; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return DualDisplayPlugin.swapGameDisplayAction((Integer) first, flag, (DualDisplayPlugin) second, call);
            case 1: return DualDisplayPlugin.yieldDisplayAction((Integer) first, flag, (DualDisplayPlugin) second, call);
            // Reached only through the String constructor, so kinds 0 and 1 never get here.
            default: return Documents.callTaskWithFlag((String) first, (Documents) second, call, flag);
        }
    }
}
