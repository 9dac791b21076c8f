/*
 * Carries a timestamp and three untyped values into a Runnable that forwards to one of three
 * routines. Each constructor fixes its own mode and stores its arguments in value, value2 and
 * value3, and run() casts them back in the order that mode expects. Modes 0 and 1 pass a
 * CompletableFuture and a Documents.ProbeKey to a probe routine, with the source being a Documents
 * instance or a Context handled by SafBootPrefetch. Mode 2 runs the WebWidgetPool idle-snapshot
 * routine for a pool entry and its WebView.
 */
package com.velrelia.launcher.safbridge;

import android.content.Context;
import android.webkit.WebView;

import com.velrelia.launcher.webwidgets.WebWidgetPool;
import com.velrelia.launcher.webwidgets.WebWidgetPool$scheduleIdleSnapshot$1;

import java.util.concurrent.CompletableFuture;

public final class ProbeRunnable implements Runnable {
    // Selects which target run() forwards to; the meaning of the values depends on it.
    public final int mode;
    public final long timestamp;
    public final Object value;
    public final Object value2;
    public final Object value3;

    public ProbeRunnable(long timestamp, WebWidgetPool.Entry entry, WebWidgetPool pool, WebView webView) {
        this.mode = 2;
        this.timestamp = timestamp;
        this.value = entry;
        this.value2 = pool;
        this.value3 = webView;
    }

    /**
     * The future goes into value2 and the context into value, the reverse of the argument order,
     * because run() reads the context from value in mode 1.
     */
    public ProbeRunnable(long timestamp, CompletableFuture future, Context context, Documents.ProbeKey key) {
        this.mode = 1;
        this.timestamp = timestamp;
        this.value2 = future;
        this.value = context;
        this.value3 = key;
    }

    public ProbeRunnable(Documents documents, long timestamp, CompletableFuture future, Documents.ProbeKey key) {
        this.mode = 0;
        this.value = documents;
        this.timestamp = timestamp;
        this.value2 = future;
        this.value3 = key;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Documents.runProbe((Documents) this.value, this.timestamp, (CompletableFuture) this.value2, (Documents.ProbeKey) this.value3);
                return;
            case 1:
                SafBootPrefetch.runProbe(this.timestamp, (CompletableFuture) this.value2, (Context) this.value, (Documents.ProbeKey) this.value3);
                return;
            default:
                WebWidgetPool$scheduleIdleSnapshot$1.runIdleSnapshot(this.timestamp, (WebWidgetPool.Entry) this.value, (WebWidgetPool) this.value2, (WebView) this.value3);
                return;
        }
    }

}
