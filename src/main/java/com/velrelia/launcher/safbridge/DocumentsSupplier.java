/*
 * Defers one of four Documents static operations on a PluginCall and a string value until invoke()
 * runs. Selector 0 calls loadEntry, 1 openEntry, 2 probeEntry, and any other value statEntry. The
 * constructor taking the call first always selects 2, the one taking the string first always
 * selects 3, and the four-argument one takes the selector explicitly.
 */
package com.velrelia.launcher.safbridge;

import p1.a_2;

public final class DocumentsSupplier implements a_2 {
    public final int selector;
    public final com.getcapacitor.PluginCall callback;
    public final Documents documents;
    public final String value;

    public DocumentsSupplier(com.getcapacitor.PluginCall callback, Documents documents, String value) {
        this.selector = 2;
        this.callback = callback;
        this.documents = documents;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return Documents.loadEntry(this.callback, this.documents, this.value);
            case 1:
                return Documents.openEntry(this.callback, this.documents, this.value);
            case 2:
                return Documents.probeEntry(this.callback, this.documents, this.value);
            // Selector 3 and every out-of-range value land here.
            default:
                return Documents.statEntry(this.callback, this.documents, this.value);
        }
    }

    public DocumentsSupplier(Documents documents, String value, int selector, com.getcapacitor.PluginCall callback) {
        this.selector = selector;
        this.documents = documents;
        this.value = value;
        this.callback = callback;
    }

    public DocumentsSupplier(String value, Documents documents, com.getcapacitor.PluginCall callback) {
        this.selector = 3;
        this.value = value;
        this.documents = documents;
        this.callback = callback;
    }
}
