/*
 * Lets the handoff activity post either a timed finish or a finish once focus is gained, chosen by
 * kind.
 */
package com.velrelia.launcher.dualdisplay;

public final class FocusHandoffTask implements Runnable {
    public final int kind;       // 0: finishAfterDelay; sonst: finishOnFocusGained
    public final DisplayFocusHandoffActivity activity;
    public FocusHandoffTask(DisplayFocusHandoffActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void run() {
        switch (kind) {
            case 0: DisplayFocusHandoffActivity.finishAfterDelay(activity); break;
            // Every kind except 0 takes this path.
            default: DisplayFocusHandoffActivity.finishOnFocusGained(activity);
        }
    }
}
