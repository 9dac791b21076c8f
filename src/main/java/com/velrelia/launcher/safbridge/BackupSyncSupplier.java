/*
 * Packages the arguments for a deferred upload or sync routine so it can be passed around as a
 * NetworkAction and run later through invoke(). The mode fixed at construction decides which
 * routine runs and how the five untyped fields are cast back. The six-argument constructor accepts
 * plain Objects, so a mismatch between mode and field types shows up as a ClassCastException when
 * invoke() runs, not when the object is built.
 */
package com.velrelia.launcher.safbridge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import callbacks.NetworkAction;

public final class BackupSyncSupplier implements NetworkAction {
    // Selects which routine invoke() calls; the field types depend on it.
    public final int mode;
    public final Object name;
    public final Object owner;
    public final Serializable detail;
    public final Serializable entries;
    public final Object target;

    /**
     * Fixes mode 1, so invoke() runs the single-file upload with these already typed arguments.
     */
    public BackupSyncSupplier(TransferUploads owner, String name, String detail, String entries, com.getcapacitor.PluginCall target) {
        this.mode = 1;
        this.name = name;
        this.owner = owner;
        this.detail = detail;
        this.entries = entries;
        this.target = target;
    }

    public BackupSyncSupplier(Object owner, Object name, Serializable detail, Serializable entries, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.name = name;
        this.detail = detail;
        this.entries = entries;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return TransferUploads.runUploadTreeAsZip((TransferUploads) this.owner, (String) this.name, (String) this.detail, (String) this.entries, (com.getcapacitor.PluginCall) this.target);
            case 1:
                return TransferUploads.runUploadFile((TransferUploads) this.owner, (String) this.name, (String) this.detail, (String) this.entries, (com.getcapacitor.PluginCall) this.target);
            // Any mode other than 0 or 1 treats owner, name, detail, entries and target as the
            // sync task's reference, controller, counter, list and callback, in that order.
            default:
                return BackupSync.runSyncTask((AtomicReference) this.owner, (BackupSync) this.name, (AtomicInteger) this.detail, (ArrayList) this.entries, (BackupSyncBiFunction) this.target);
        }
    }

}
