/*
 * Holds a Context and a long and, when run, calls SafBootPrefetch.schedulePrefetch for selector 0
 * or scheduleRefresh for any other selector, passing both values. The constructor takes the
 * selector first, unlike most sibling tasks.
 */
package com.velrelia.launcher.safbridge;

import android.content.Context;

public final class PrefetchRunnable implements Runnable {
    public final int selector;
    public final Context context;
    public final long value;

    public PrefetchRunnable(int selector, long value, Context context) {
        this.selector = selector;
        this.context = context;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                SafBootPrefetch.schedulePrefetch(this.context, this.value);
                return;
            default:
                SafBootPrefetch.scheduleRefresh(this.context, this.value);
                return;
        }
    }
}
