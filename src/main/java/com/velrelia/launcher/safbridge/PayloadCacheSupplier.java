/*
 * Defers one PayloadCache operation on a plugin call as a NetworkAction. Modes 0 to 3 write an
 * entry, begin a replacement, commit it, or prune partitions. Any other value aborts the
 * replacement, so an unexpected mode runs the abort path instead of failing.
 */
package com.velrelia.launcher.safbridge;

import callbacks.NetworkAction;

public final class PayloadCacheSupplier implements NetworkAction {
    // Selects which cache operation invoke() applies.
    public final int mode;
    public final PayloadCache cache;
    public final com.getcapacitor.PluginCall call;

    /**
     * The mode is not checked here, and its effect is only seen when invoke() runs.
     */
    public PayloadCacheSupplier(PayloadCache payloadCache, com.getcapacitor.PluginCall call, int mode) {
        this.mode = mode;
        this.cache = payloadCache;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return PayloadCache.applyWriteCacheReplacementEntry(this.cache, this.call);
            case 1:
                return PayloadCache.applyBeginCacheReplacement(this.cache, this.call);
            case 2:
                return PayloadCache.applyCommitCacheReplacement(this.cache, this.call);
            case 3:
                return PayloadCache.applyPruneCachePartitions(this.cache, this.call);
            default:
                return PayloadCache.applyAbortCacheReplacement(this.cache, this.call);
        }
    }

}
