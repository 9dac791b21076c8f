/*
 * Defers a PayloadCache read on a plugin call, carrying the name, version, folder and label that
 * locate the data. The value field holds what to read: mode 0 casts it to an ArrayList and reads
 * several entries, while any other mode casts it to a String and reads one entry. The runtime type
 * of value must therefore match the mode, or invoke() throws ClassCastException.
 */
package com.velrelia.launcher.safbridge;

import java.io.Serializable;
import java.util.ArrayList;

import callbacks.NetworkAction;

public final class PayloadSupplier implements NetworkAction {
    // Selects whether a list of entries or a single entry is read.
    public final int mode;
    public final PayloadCache cache;
    public final String name;
    public final int version;
    public final String folder;
    public final String label;
    public final com.getcapacitor.PluginCall call;
    public final Serializable value;

    /**
     * The version is kept as a primitive int and passed unchanged to both read routines.
     */
    public PayloadSupplier(PayloadCache payloadCache, String name, int version, String folder, String label, com.getcapacitor.PluginCall call, Serializable value, int mode) {
        this.mode = mode;
        this.cache = payloadCache;
        this.name = name;
        this.version = version;
        this.folder = folder;
        this.label = label;
        this.call = call;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return PayloadCache.applyReadCacheEntries(this.cache, this.name, this.version, this.folder, this.label, this.call, (ArrayList) this.value);
            default:
                return PayloadCache.applyReadCacheEntry(this.cache, this.name, this.version, this.folder, this.label, this.call, (String) this.value);
        }
    }

}
