/*
 * A Runnable whose two Object fields are cast according to the selector. Selector 0 treats them as
 * a Context and String key for SafBootPrefetch.prefetchKey, 1 does the same for refreshKey, and
 * any other value treats them as a p1.a_2 and a PluginCall for
 * LibraryScanner.runScanPageOperation; wrong types throw ClassCastException when run.
 */
package com.velrelia.launcher.safbridge;

import android.content.Context;

import p1.a_2;

public final class ScanTask implements Runnable {
    public final int selector;
    public final Object context;
    public final Object value;

    public ScanTask(Object obj, Object obj2, int selector) {
        this.selector = selector;
        this.context = obj;
        this.value = obj2;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                SafBootPrefetch.prefetchKey((Context) this.context, (String) this.value);
                return;
            case 1:
                SafBootPrefetch.refreshKey((Context) this.context, (String) this.value);
                return;
            default:
                LibraryScanner.runScanPageOperation((a_2) this.context, (com.getcapacitor.PluginCall) this.value);
                return;
        }
    }
}
