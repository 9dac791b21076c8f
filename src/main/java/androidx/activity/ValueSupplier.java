/*
 * Returns a value on invoke, chosen by kind. The value is one of three things: a LeakCleaner built
 * after reflective checks on InputMethodManager, a random integer, or a lazy value or default from
 * DualDisplayPlugin, SecondarySurface or SafBridgePlugin. For the random integer, nextInt's bound
 * is 2147418112, so the largest result is 2147418111 + 65536 = Integer.MAX_VALUE and the sum
 * cannot overflow.
 */
package androidx.activity;

import android.view.inputmethod.InputMethodManager;

import action.NetworkAction;

import com.velrelia.launcher.dualdisplay.DualDisplayPlugin;
import com.velrelia.launcher.dualdisplay.SecondarySurface;
import com.velrelia.launcher.safbridge.SafBridgePlugin;

import random.RandomHolder;

public final class ValueSupplier implements NetworkAction {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // reading the field makes sure ImmLeaksCleaner is initialized
                int cleanerState = ImmLeaksCleaner.a;
                LeakCleaner cleaner;
                try {
                    // All three field lookups must succeed before a new LeakCleaner is made. The first
                    // missing field goes to the shared fallback, and only NoSuchFieldException is
                    // caught.
                    InputMethodManager.class.getDeclaredField("mServedView").setAccessible(true);
                    InputMethodManager.class.getDeclaredField("mNextServedView").setAccessible(true);
                    InputMethodManager.class.getDeclaredField("mH").setAccessible(true);
                    cleaner = new LeakCleaner();
                } catch (NoSuchFieldException ignored) {
                    // Other failures, such as a SecurityException from getDeclaredField or
                    // setAccessible, are not caught here and leave invoke.
                    cleaner = LeakCleaner.FALLBACK;
                }
                return cleaner;
            } case 1: {
                // a random value in [65536, 2147483648)
                return RandomHolder.provider.random().nextInt(2147418112) + 65536;
            } case 2: {
                // From kind 2 to kind 6, even kinds return createLazyValue and odd kinds return
                // createLazyDefault; every kind from 7 up returns SafBridgePlugin's default.
                return DualDisplayPlugin.createLazyValue();
            } case 3: {
                return DualDisplayPlugin.createLazyDefault();
            } case 4: {
                return SecondarySurface.createLazyValue();
            } case 5: {
                return SecondarySurface.createLazyDefault();
            } case 6: {
                return SafBridgePlugin.createLazyValue();
            } default: {
                return SafBridgePlugin.createLazyDefault();
            }
        }
    }
}
