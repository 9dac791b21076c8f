/*
 * Carries a RendererRecoveryService and a long time value into one of two polling steps. Selector
 * 0 calls pollAwaitLauncher and any other selector calls pollAwaitOffScreen, each with the same
 * service and time.
 */
package com.velrelia.launcher.pagelifecycle;

public final class RendererRecoveryTask implements Runnable {
    public final int selector;
    public final RendererRecoveryService service;
    public final long time;

    public RendererRecoveryTask(RendererRecoveryService rendererRecoveryService, long time, int selector) {
        this.selector = selector;
        this.service = rendererRecoveryService;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                RendererRecoveryService.pollAwaitLauncher(this.service, this.time);
                return;
            default:
                RendererRecoveryService.pollAwaitOffScreen(this.service, this.time);
                return;
        }
    }
}
