package androidx.activity;

import android.window.OnBackInvokedCallback;

import delegate.BackDelegate;

import widget.BackRunnable;

public final class z_2 implements OnBackInvokedCallback {

    public final int a;

    public final Object b;

    public z_2(int kind, Object target) {
        a = kind;
        b = target;
    }

    @Override
    public final void onBackInvoked() {
        // Kind 0 expects a y, kind 1 a BackDelegate, and every other kind a BackRunnable. The
        // value returned by y is dropped.
        switch (a) {
            case 0: {
                ((y) b).invoke();
                return;
            } case 1: {
                ((BackDelegate) b).handleBack();
                return;
            } default: {
                ((BackRunnable) b).run();
                return;
            }
        }
    }
}
