/*
 * Calls one of ten static SafBridgePlugin accessors on the stored plugin each time invoke() runs.
 * Selectors 0 to 8 map, in order, to transferProgressOf, downloadsOf, uploadsOf, thumbnailsOf,
 * hltbDatasetOf, rootDirectoriesOf, libraryScannerOf, payloadCacheOf and backupSyncOf, and any
 * other value calls archivesOf. The selector is final, so each instance always calls the same
 * accessor.
 */
package com.velrelia.launcher.safbridge;

import p1.a_2;

public final class SafBridgeSupplier implements a_2 {
    public final int selector;
    public final SafBridgePlugin plugin;

    public SafBridgeSupplier(SafBridgePlugin plugin, int selector) {
        this.selector = selector;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return SafBridgePlugin.transferProgressOf(this.plugin);
            case 1:
                return SafBridgePlugin.downloadsOf(this.plugin);
            case 2:
                return SafBridgePlugin.uploadsOf(this.plugin);
            case 3:
                return SafBridgePlugin.thumbnailsOf(this.plugin);
            case 4:
                return SafBridgePlugin.hltbDatasetOf(this.plugin);
            case 5:
                return SafBridgePlugin.rootDirectoriesOf(this.plugin);
            case 6:
                return SafBridgePlugin.libraryScannerOf(this.plugin);
            case 7:
                return SafBridgePlugin.payloadCacheOf(this.plugin);
            case 8:
                return SafBridgePlugin.backupSyncOf(this.plugin);
            default:
                return SafBridgePlugin.archivesOf(this.plugin);
        }
    }
}
