/*
 * Carries a Context and two long values into SafBootPrefetch.runPrefetch when the selector is 0,
 * or runRefresh for any other selector. The longs are passed in constructor order, firstValue then
 * secondValue, so swapping them at construction swaps them in the call.
 */
package com.velrelia.launcher.safbridge;

import android.content.Context;

public final class SafBootPrefetchTask implements Runnable {
    public final int selector;
    public final Context context;
    public final long firstValue;
    public final long secondValue;

    public SafBootPrefetchTask(Context context, long firstValue, long secondValue, int selector) {
        this.selector = selector;
        this.context = context;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                SafBootPrefetch.runPrefetch(this.context, this.firstValue, this.secondValue);
                return;
            default:
                SafBootPrefetch.runRefresh(this.context, this.firstValue, this.secondValue);
                return;
        }
    }
}
