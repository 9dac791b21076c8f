/*
 * Defers a library scan step on a plugin call as a NetworkAction whose invoke() calls a static
 * LibraryScanner routine. Argument order alone picks the step: the order (scanner, call) gives
 * mode 1, which reads a scan page, and the order (call, scanner) gives mode 0, which releases the
 * scan.
 */
package com.velrelia.launcher.safbridge;

import callbacks.NetworkAction;

public final class LibraryScanSupplier implements NetworkAction {
    // Selects which scan routine invoke() calls.
    public final int mode;
    public final com.getcapacitor.PluginCall call;
    public final LibraryScanner scanner;

    public LibraryScanSupplier(LibraryScanner libraryScanner, com.getcapacitor.PluginCall call) {
        this.mode = 1;
        this.scanner = libraryScanner;
        this.call = call;
    }

    public LibraryScanSupplier(com.getcapacitor.PluginCall call, LibraryScanner libraryScanner) {
        this.mode = 0;
        this.call = call;
        this.scanner = libraryScanner;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return LibraryScanner.releaseLocalLibraryScanTask(this.call, this.scanner);
            default:
                return LibraryScanner.readLocalLibraryScanPageTask(this.call, this.scanner);
        }
    }

}
