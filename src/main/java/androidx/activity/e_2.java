package androidx.activity;

import androidx.fragment.app.g0_2;

public final class e_2 implements Runnable {
    public final int a;
    public final g0_2 b;

    public e_2(g0_2 activity, int kind) {
        a = kind;
        b = activity;
    }

    @Override
    public final void run() {
        // Kind 0 invalidates the menu. Every other kind passes the activity to r_2.b.
        switch (a) {
            case 0:
                b.invalidateMenu();
                return;
            default:
                r_2.b(b);
                return;
        }
    }
}
