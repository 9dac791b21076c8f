/*
 * A Runnable that does one of two things to a g0_2, picked by kind when it is built: invalidate
 * its menu, or hand it to r_2.b.
 */
package androidx.activity;

import androidx.fragment.app.g0_2;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final g0_2 activity;

    public ActivityRunnable(g0_2 activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.invalidateMenu();
                return;
            // Every kind other than 0, negative values included, lands here.
            default:
                r_2.b(activity);
                return;
        }
    }
}
