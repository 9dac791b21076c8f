/*
 * A p1.p_2 completion handler for prefetch or refresh work. a(obj, obj2) casts the pair to a Void
 * result and a Throwable, then forwards them with the stored long and Context to
 * onPrefetchComplete for selector 0 or onRefreshComplete otherwise.
 */
package com.velrelia.launcher.safbridge;

import android.content.Context;

public final class SafBootPrefetchCallback implements p1.p_2 {
    public final int selector;
    public final long value;
    public final Context context;

    public SafBootPrefetchCallback(int selector, long value, Context context) {
        this.selector = selector;
        this.value = value;
        this.context = context;
    }

    @Override
    public final Object a(Object obj, Object obj2) {
        int selector = this.selector;
        Void result = (Void) obj;
        Throwable th = (Throwable) obj2;
        switch (selector) {
            case 0:
                return SafBootPrefetch.onPrefetchComplete(this.value, this.context, result, th);
            default:
                return SafBootPrefetch.onRefreshComplete(this.value, this.context, result, th);
        }
    }
}
