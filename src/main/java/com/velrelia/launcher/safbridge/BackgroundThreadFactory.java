/*
 * Supplies threads to an executor by passing each runnable to one of three owners chosen by mode:
 * mode 0 goes to SafBootPrefetch, mode 1 to ThumbnailStore, and any other value to Thumbnails.
 */
package com.velrelia.launcher.safbridge;

import java.util.concurrent.ThreadFactory;

public final class BackgroundThreadFactory implements ThreadFactory {
    // Selects which owner creates the thread.
    public final int mode;

    public BackgroundThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                return SafBootPrefetch.newPrefetchThread(runnable);
            case 1:
                return ThumbnailStore.newThumbnailThread(runnable);
            default:
                return Thumbnails.newWorkerThread(runnable);
        }
    }

}
