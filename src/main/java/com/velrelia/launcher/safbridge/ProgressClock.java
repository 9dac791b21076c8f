package com.velrelia.launcher.safbridge;

/**
 * Wall-clock throttle for progress events: [due] is true only when [intervalMs] has elapsed
 * since the last event it reported.
 */
public final class ProgressClock {
    private final long intervalMs;
    private long last;

    public ProgressClock(final long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public final boolean due() {
        long now = System.currentTimeMillis();
        if ((now - this.last) >= this.intervalMs) {
            this.last = now;
            return true;
        }
        return false;
    }
}
