/*
 * Adapts a callback stored as p1.l_2 into a java.util.function.Function. Selector 0 passes the
 * callback and argument to LinkTransportPlugin.applyTlsFactory, and any other selector passes them
 * to LinkTls.invokePinnedTls. Both paths cast the callback to com.getcapacitor.m, so it must be
 * one.
 */
package com.velrelia.launcher.linktransport;

import com.getcapacitor.m;
import com.velrelia.launcher.safbridge.LinkTls;

import java.util.function.Function;

import p1.l_2;

public final class LinkTransportFunction implements Function {
    public final int selector;
    public final l_2 callback;

    public LinkTransportFunction(l_2 callback, int selector) {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.selector) {
            case 0:
                return LinkTransportPlugin.applyTlsFactory((m) this.callback, obj);
            default:
                return LinkTls.invokePinnedTls((m) this.callback, obj);
        }
    }
}
