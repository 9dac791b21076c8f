/*
 * Adapts a SafBootPrefetchCallback into a java.util.function.BiConsumer, handing each pair to
 * SafBootPrefetch.invokePrefetchComplete for selector 0 or invokeRefreshComplete otherwise. The
 * stored p1.p_2 must be a SafBootPrefetchCallback, or accept throws ClassCastException.
 */
package com.velrelia.launcher.safbridge;

import java.util.function.BiConsumer;

public final class SafBootPrefetchConsumer implements BiConsumer {
    public final int selector;
    public final p1.p_2 callback;

    public SafBootPrefetchConsumer(p1.p_2 callback, int selector) {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        switch (this.selector) {
            case 0:
                SafBootPrefetch.invokePrefetchComplete((SafBootPrefetchCallback) this.callback, obj, obj2);
                return;
            default:
                SafBootPrefetch.invokeRefreshComplete((SafBootPrefetchCallback) this.callback, obj, obj2);
                return;
        }
    }
}
