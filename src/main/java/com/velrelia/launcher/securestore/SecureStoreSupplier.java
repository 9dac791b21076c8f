/*
 * Defers a secure-store operation on a plugin call as a NetworkAction. Mode 0 writes value under
 * key through performWrite. Any other mode passes the same call, plugin, key and value to
 * performRead, so value is carried in both cases. The mode is not validated, so any number other
 * than 0 reads.
 */
package com.velrelia.launcher.securestore;

import com.getcapacitor.PluginCall;

import callbacks.NetworkAction;

public final class SecureStoreSupplier implements NetworkAction {
    // Selects whether invoke() writes or reads.
    public final int mode;
    public final PluginCall call;
    public final SecureStorePlugin plugin;
    public final String key;
    public final String value;

    public SecureStoreSupplier(PluginCall call, SecureStorePlugin secureStorePlugin, String key, String value, int mode) {
        this.mode = mode;
        this.call = call;
        this.plugin = secureStorePlugin;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return SecureStorePlugin.performWrite(this.call, this.plugin, this.key, this.value);
            default:
                return SecureStorePlugin.performRead(this.call, this.plugin, this.key, this.value);
        }
    }

}
