/*
 * A checked exception with the fixed message "Transfer cancelled" and no cause.
 */
package com.velrelia.launcher.safbridge;

public final class TransferCancelledException extends Exception {
    public TransferCancelledException() {
        super("Transfer cancelled");
    }
}
