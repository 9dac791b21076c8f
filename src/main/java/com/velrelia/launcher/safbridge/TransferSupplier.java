/*
 * Captures a Documents or TransferDownloads target, a URI, a PluginCall and three strings, so that
 * one transfer operation can run later from invoke(). Selector 0 calls writeDocument, 1
 * copyDocument, 2 createDocument, and any other value TransferDownloads.startDownload. The target
 * is held as Object and cast per selector, so the download constructor has to be paired with a
 * selector of 3 or above.
 */
package com.velrelia.launcher.safbridge;

import p1.a_2;

public final class TransferSupplier implements a_2 {
    public final int selector;
    public final String uri;
    public final Object documents;
    public final String name;
    public final com.getcapacitor.PluginCall callback;
    public final String mimeType;
    public final String extra;

    /**
     * Fixes selector 1, so this constructor always yields a copyDocument call.
     */
    public TransferSupplier(
            Documents documents, String uri, com.getcapacitor.PluginCall callback,
            String name, String mimeType, String extra) {
        this.selector = 1;
        this.uri = uri;
        this.documents = documents;
        this.name = name;
        this.callback = callback;
        this.mimeType = mimeType;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return Documents.writeDocument((Documents) this.documents, this.uri, this.callback, this.name, this.mimeType, this.extra);
            case 1:
                return Documents.copyDocument((Documents) this.documents, this.uri, this.callback, this.name, this.mimeType, this.extra);
            case 2:
                return Documents.createDocument((Documents) this.documents, this.uri, this.callback, this.name, this.mimeType, this.extra);
            default:
                // startDownload takes name, mimeType and extra before the callback, while the
                // Documents methods take the callback right after the URI.
                return TransferDownloads.startDownload((TransferDownloads) this.documents, this.uri, this.name, this.mimeType, this.extra, this.callback);
        }
    }

    public TransferSupplier(
            Documents documents, String uri, com.getcapacitor.PluginCall callback,
            String name, String mimeType, String extra, int selector) {
        this.selector = selector;
        this.documents = documents;
        this.uri = uri;
        this.callback = callback;
        this.name = name;
        this.mimeType = mimeType;
        this.extra = extra;
    }

    public TransferSupplier(
            TransferDownloads transferDownloads, String uri, String name,
            String mimeType, String extra, com.getcapacitor.PluginCall callback) {
        this.selector = 3;
        this.documents = transferDownloads;
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
        this.extra = extra;
        this.callback = callback;
    }
}
