/*
 * Reacts to lifecycle events in one of two ways, chosen by kind, with first and second holding the
 * objects used. Kind 0 acts only on ON_CREATE: it sets the d0_2's e from the r_2 and then calls
 * its d with g. Every other kind acts only on ON_DESTROY, removing the provider from its host. The
 * kind passed to the constructor must match the types cast in onStateChanged, or the cast throws
 * ClassCastException.
 */
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import compat.DispatcherCompat;

import view.HostedProvider;
import view.ProviderHost;

public final class ActivityLifecycleObserver implements LifecycleEventObserver {
    public final int kind;
    public final Object first;
    public final Object second;

    public ActivityLifecycleObserver(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only kind 0 takes the first branch; 1 and every other value reach the default.
        switch (kind) {
            case 0: {
                d0_2 dispatcher = (d0_2) first;
                r_2 activity = (r_2) second;
                if (event == Lifecycle.Event.ON_CREATE) {
                    dispatcher.e = DispatcherCompat.getDispatcher(activity);
                    dispatcher.d(dispatcher.g);
                }
                return;
            }
            default: {
                ProviderHost host = (ProviderHost) first;
                HostedProvider provider = (HostedProvider) second;
                // the provider is dropped once its lifecycle is destroyed
                if (event == Lifecycle.Event.ON_DESTROY) {
                    host.remove(provider);
                }
                return;
            }
        }
    }
}
