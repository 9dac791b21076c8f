/*
 * Posts a focus request for one WebView, choosing by kind among the browser WebView, the companion
 * WebView and the secondary surface.
 */
package com.velrelia.launcher.dualdisplay;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final int kind;       // 0: browser-WebView focus; 1: companion-WebView focus; sonst: secondary-surface
    public final WebView webView;
    public WebViewTask(WebView webView, int kind) { this.kind = kind; this.webView = webView; }
    @Override public final void run() {
        switch (kind) {
            case 0: DualDisplayPlugin.requestBrowserFocus(webView); break;
            case 1: DualDisplayPlugin.requestCompanionFocus(webView); break;
            // Any kind above 1 goes to SecondarySurface rather than DualDisplayPlugin.
            default: SecondarySurface.requestWebFocus(webView);
        }
    }
}
