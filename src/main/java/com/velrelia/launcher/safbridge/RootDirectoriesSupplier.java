/*
 * Routes invoke() to one of three calls: selector 0 Documents.listEntries, 1
 * RootDirectories.listRootDirectories, and any other value ScanPages.scanPage. Both fields are
 * held as Object and cast in invoke, so their types must match the selector. The two-argument
 * constructor fixes selector 1.
 */
package com.velrelia.launcher.safbridge;

import com.getcapacitor.JSObject;

import p1.a_2;

public final class RootDirectoriesSupplier implements a_2 {
    public final int selector;
    public final Object callback;
    public final Object target;

    public RootDirectoriesSupplier(com.getcapacitor.PluginCall callback, RootDirectories target) {
        this.selector = 1;
        this.callback = callback;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return Documents.listEntries((Documents) this.target, (com.getcapacitor.PluginCall) this.callback);
            case 1:
                return RootDirectories.listRootDirectories((com.getcapacitor.PluginCall) this.callback, (RootDirectories) this.target);
            default:
                // On this path the callback field must hold a JSObject rather than a PluginCall.
                return ScanPages.scanPage((ScanPages) this.target, (JSObject) this.callback);
        }
    }

    public RootDirectoriesSupplier(Object target, Object callback, int selector) {
        this.selector = selector;
        this.target = target;
        this.callback = callback;
    }
}
