/*
 * Runs a batch of thumbnail items for a plugin call on whichever thread executes it. Mode 0 runs
 * the batch through Thumbnails.runBatch, and any other value runs it through runPrefetchBatch,
 * both with the same list and call.
 */
package com.velrelia.launcher.safbridge;

import java.util.List;

public final class ThumbnailBatchTask implements Runnable {
    // Selects which batch routine run() calls.
    public final int mode;
    public final List items;
    public final com.getcapacitor.PluginCall call;

    public ThumbnailBatchTask(List list, com.getcapacitor.PluginCall call, int mode) {
        this.mode = mode;
        this.items = list;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Thumbnails.runBatch(this.items, this.call);
                return;
            default:
                Thumbnails.runPrefetchBatch(this.items, this.call);
                return;
        }
    }

}
