/*
 * One Runnable carries a deferred call chosen by kind, so a Handler can post a WebView teardown, a
 * kill-polling step or a prefetch-partition apply without a separate class for each. The fields
 * hold the call's arguments untyped, and run casts them back.
 */
package com.velrelia.launcher.dualdisplay;

import android.app.ActivityManager;
import android.os.Handler;

import com.getcapacitor.Bridge;
import com.velrelia.launcher.pagelifecycle.RendererRecoveryService;
import com.velrelia.launcher.safbridge.PayloadCache;

import java.util.List;

public final class DelayedTask implements Runnable {
    public final int kind;       // 0: postWebViewDestroy; 1: pollKillUntilGone; sonst: applyPrefetchPartitions
    public final Object target; public final long d0; public final Object target2;
    /**
     * This constructor always yields kind 0, the WebView teardown; the other kinds need the
     * four-argument constructor with an explicit kind.
     */
    public DelayedTask(Bridge target, long d0, Handler target2) { this.kind = 0; this.target = target; this.d0 = d0; this.target2 = target2; }
    public DelayedTask(Object target, Object target2, long d0, int kind) { this.kind = kind; this.target = target; this.target2 = target2; this.d0 = d0; }
    @Override public final void run() {
        switch (kind) {
            case 0: SecondarySurfaceFragment.postWebViewDestroy((Bridge) target, d0, (Handler) target2); break;
            case 1: RendererRecoveryService.pollKillUntilGone((RendererRecoveryService) target, (ActivityManager) target2, d0); break;
            // Any kind other than 0 and 1 lands here, so target and target2 must then be a
            // PayloadCache and a List or the casts throw.
            default: PayloadCache.applyPrefetchPartitions((PayloadCache) target, (List) target2, d0);
        }
    }
}
