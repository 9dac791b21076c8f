/*
 * Creates threads for an executor by asking the bound Documents instance for one of two thread
 * kinds: mode 0 selects newPrimaryThread and any other mode selects newSecondaryThread, both
 * receiving the owner and the runnable.
 */
package com.velrelia.launcher.safbridge;

import java.util.concurrent.ThreadFactory;

public final class DocumentsThreadFactory implements ThreadFactory {
    // Selects which kind of thread Documents creates.
    public final int mode;
    public final Documents owner;

    public DocumentsThreadFactory(Documents documents, int mode) {
        this.mode = mode;
        this.owner = documents;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                return Documents.newPrimaryThread(this.owner, runnable);
            default:
                return Documents.newSecondaryThread(this.owner, runnable);
        }
    }

}
