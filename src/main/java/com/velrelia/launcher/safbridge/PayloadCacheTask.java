/*
 * Pairs an object with a long for one of two routines. Selector 0 casts the target to Documents
 * and calls runScheduled, and any other selector casts it to PayloadCache for
 * applyStartBootPrefetch; a mismatched target throws ClassCastException in run.
 */
package com.velrelia.launcher.safbridge;

public final class PayloadCacheTask implements Runnable {
    public final int selector;
    public final Object target;
    public final long value;

    public PayloadCacheTask(Object obj, long value, int selector) {
        this.selector = selector;
        this.target = obj;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                Documents.runScheduled((Documents) this.target, this.value);
                return;
            default:
                PayloadCache.applyStartBootPrefetch((PayloadCache) this.target, this.value);
                return;
        }
    }
}
