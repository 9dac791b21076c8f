package androidx.activity;

import action.NetworkAction;

import result.VoidResult;

public final class y implements NetworkAction {

    public final int a;

    public final d0_2 b;

    public y(d0_2 dispatcher, int kind) {
        a = kind;
        b = dispatcher;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 2 both call c, and kind 1 calls b. Every kind returns VoidResult.INSTANCE
        // rather than null.
        switch (a) {
            case 0:
                b.c();
                break;
            case 1:
                b.b();
                break;
            default:
                b.c();
                break;
        }
        return VoidResult.INSTANCE;
    }
}
