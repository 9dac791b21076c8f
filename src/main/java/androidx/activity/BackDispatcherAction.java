/*
 * Runs one call on a d0_2 chosen by kind and always returns the shared VoidResult, so invoke never
 * yields null.
 */
package androidx.activity;

import action.NetworkAction;

import result.VoidResult;

public final class BackDispatcherAction implements NetworkAction {

    public final int kind;

    public final d0_2 dispatcher;

    public BackDispatcherAction(d0_2 dispatcher, int kind) {
        this.kind = kind;
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invoke() {
        // Only kind 1 calls b; kind 0 and every other value call c.
        switch (kind) {
            case 0:
                dispatcher.c();
                break;
            case 1:
                dispatcher.b();
                break;
            default:
                dispatcher.c();
                break;
        }
        return VoidResult.INSTANCE;
    }
}
