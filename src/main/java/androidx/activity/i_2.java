package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.g0_2;
import androidx.lifecycle.i0_2;

import state.StateProvider;

public final class i_2 implements StateProvider {
    public final int a;
    public final Object b;

    public i_2(int kind, Object source) {
        a = kind;
        b = source;
    }

    @Override
    public final Bundle saveState() {
        // Kind 0 expects a g0_2 source and every other kind an i0_2; another type throws
        // ClassCastException.
        switch (a) {
            case 0:
                return r_2.a((g0_2) b);
            default:
                return i0_2.a((i0_2) b);
        }
    }
}
