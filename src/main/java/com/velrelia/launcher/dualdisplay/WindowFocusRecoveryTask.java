/*
 * Relays the start or settling of a transition to WindowFocusRecovery for a given key, so the
 * notice can be posted to run later.
 */
package com.velrelia.launcher.dualdisplay;

public final class WindowFocusRecoveryTask implements Runnable {
    public final int kind;       // 0: relayTransitionSettled; sonst: relayTransitionStarted
    public final WindowFocusRecovery recovery; public final String key;
    public WindowFocusRecoveryTask(WindowFocusRecovery recovery, String key, int kind) { this.kind = kind; this.recovery = recovery; this.key = key; }
    @Override public final void run() {
        switch (kind) {
            case 0: WindowFocusRecovery.relayTransitionSettled(recovery, key); break;
            // Any kind other than 0 reports the transition as started.
            default: WindowFocusRecovery.relayTransitionStarted(recovery, key);
        }
    }
}
