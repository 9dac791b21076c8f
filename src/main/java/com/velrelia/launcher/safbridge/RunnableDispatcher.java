/*
 * Wraps a task so that running the wrapper hands the task to one owner's worker routine: mode 0 to
 * Documents, mode 1 to SafBootPrefetch, and any other value to ThumbnailStore's low-priority
 * runner.
 */
package com.velrelia.launcher.safbridge;

public final class RunnableDispatcher implements Runnable {
    // Selects which owner runs the wrapped task.
    public final int mode;
    public final Runnable task;

    public RunnableDispatcher(Runnable runnable, int mode) {
        this.mode = mode;
        this.task = runnable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Documents.runWorker(this.task);
                return;
            case 1:
                SafBootPrefetch.runWorker(this.task);
                return;
            default:
                ThumbnailStore.runAtLowPriority(this.task);
                return;
        }
    }

}
