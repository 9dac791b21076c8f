/*
 * Wraps a plugin call, a path and a NetworkAction into a Runnable that hands them to a guarded
 * runner in Documents or SecureStorePlugin. The two constructors differ only in argument order,
 * and that order alone sets the mode. The order (callback, call, path) gives mode 1 and the
 * SecureStorePlugin runner, and the order (callback, path, call) gives mode 0 and the Documents
 * runner.
 */
package com.velrelia.launcher.safbridge;

import com.velrelia.launcher.securestore.SecureStorePlugin;

import callbacks.NetworkAction;

public final class DocumentPersistRunnable implements Runnable {
    // Selects which target run() forwards to.
    public final int mode;
    public final NetworkAction callback;
    public final com.getcapacitor.PluginCall call;
    public final String path;

    public DocumentPersistRunnable(NetworkAction callback, com.getcapacitor.PluginCall call, String path) {
        this.mode = 1;
        this.callback = callback;
        this.call = call;
        this.path = path;
    }

    public DocumentPersistRunnable(NetworkAction callback, String path, com.getcapacitor.PluginCall call) {
        this.mode = 0;
        this.callback = callback;
        this.path = path;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Documents.runGuarded(this.call, this.path, this.callback);
                return;
            default:
                SecureStorePlugin.runGuarded(this.call, this.path, this.callback);
                return;
        }
    }

}
