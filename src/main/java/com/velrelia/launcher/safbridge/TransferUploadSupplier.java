/*
 * Defers a TransferUploads step as a NetworkAction, with source holding either a plugin call or a
 * Uri depending on the constructor. The (transfers, name, call) form sets mode 0 and hashes a
 * local tree. The (transfers, uri, name) form sets mode 1 and opens an input stream for the Uri,
 * so the cast of source in invoke() always matches its constructor.
 */
package com.velrelia.launcher.safbridge;

import android.net.Uri;

import callbacks.NetworkAction;

public final class TransferUploadSupplier implements NetworkAction {
    // Selects which transfer routine invoke() calls; source is a call or a Uri accordingly.
    public final int mode;
    public final String name;
    public final Object source;
    public final TransferUploads transfers;

    public TransferUploadSupplier(TransferUploads transferUploads, String name, com.getcapacitor.PluginCall source) {
        this.mode = 0;
        this.transfers = transferUploads;
        this.name = name;
        this.source = source;
    }

    public TransferUploadSupplier(TransferUploads transferUploads, Uri uri, String name) {
        this.mode = 1;
        this.transfers = transferUploads;
        this.source = uri;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return TransferUploads.runHashLocalTree(this.transfers, this.name, (com.getcapacitor.PluginCall) this.source);
            default:
                return TransferUploads.openUriInputStream(this.transfers, (Uri) this.source, this.name);
        }
    }

}
