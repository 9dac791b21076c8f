/*
 * Supplies a saved-state Bundle by passing source to one of two static a methods chosen by kind:
 * kind 0 casts source to g0_2, and any other kind casts it to i0_2.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.g0_2;
import androidx.lifecycle.i0_2;

import state.StateProvider;

public final class ActivityStateProvider implements StateProvider {
    public final int kind;
    public final Object source;

    public ActivityStateProvider(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Bundle saveState() {
        switch (kind) {
            case 0:
                return r_2.a((g0_2) source);
            default:
                return i0_2.a((i0_2) source);
        }
    }
}
