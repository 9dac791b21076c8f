/*
 * Posts one of four UI actions as a Runnable, picked by kind: arranging for a swap, restoring root
 * focus, destroying the companion WebView or attaching a focus relay.
 */
package com.velrelia.launcher.dualdisplay;

import android.view.View;

import com.getcapacitor.Bridge;

public final class DispatchTask implements Runnable {
    // Disjoint kinds: 0 arrange . 1 re-anchor . 2 companion-destroy . 3 focus-relay attach.
    public final int kind; public final Object target;
    public DispatchTask(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override public final void run() {
        switch (kind) {
            case 0: DualDisplayPlugin.arrangeForSwap((RoutingSnapshot) target); break;
            case 1: SecondarySurface.restoreRootFocus((View) target); break;
            case 2: SecondarySurfaceFragment.destroyWebView((Bridge) target); break;
            // Kind 3 and every value above 2 land here, so target must then be a
            // WindowFocusRecovery.
            default: WindowFocusRecovery.relayAttach((WindowFocusRecovery) target);
        }
    }
}
