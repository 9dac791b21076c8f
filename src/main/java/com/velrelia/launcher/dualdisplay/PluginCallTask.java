/*
 * Runs either the game-display apply or the display yield for a call and a display index. Only
 * constructor argument order tells the two apart.
 */
package com.velrelia.launcher.dualdisplay;

import com.getcapacitor.PluginCall;

public final class PluginCallTask implements Runnable {
    public final int kind;       // 0: applyGameDisplay; sonst: yieldDisplayOnUi
    public final DualDisplayPlugin plugin; public final Integer index; public final PluginCall call;
    /**
     * Call first means kind 1, the yield; plugin first, on the next line, means kind 0, the apply.
     */
    public PluginCallTask(PluginCall call, Integer index, DualDisplayPlugin plugin)               { this.kind = 1; this.call = call; this.index = index; this.plugin = plugin; }
    public PluginCallTask(DualDisplayPlugin plugin, Integer index, PluginCall call)               { this.kind = 0; this.plugin = plugin; this.index = index; this.call = call; }
    @Override public final void run() {
        switch (kind) {
            // index is a boxed Integer and may be null; it is passed on unchanged.
            case 0: DualDisplayPlugin.applyGameDisplay(call, index, plugin); break;
            default: DualDisplayPlugin.yieldDisplayOnUi(call, index, plugin);
        }
    }
}
