package androidx.activity;

import android.window.OnBackInvokedCallback;

import delegate.BackDelegate;

import widget.BackRunnable;

public final class BackInvokedCallback implements OnBackInvokedCallback {

    public final int kind;

    public final Object target;

    public BackInvokedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        // Kind 0 expects a BackDispatcherAction, kind 1 a BackDelegate, and every other kind a
        // BackRunnable. The value returned by the BackDispatcherAction is dropped.
        switch (kind) {
            case 0: {
                ((BackDispatcherAction) target).invoke();
                return;
            } case 1: {
                ((BackDelegate) target).handleBack();
                return;
            } default: {
                ((BackRunnable) target).run();
                return;
            }
        }
    }
}
