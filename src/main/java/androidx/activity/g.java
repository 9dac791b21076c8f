package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import compat.DispatcherCompat;

import view.HostedProvider;
import view.ProviderHost;

public final class g implements LifecycleEventObserver {
    public final int a;
    public final Object b;
    public final Object c;

    public g(Object first, Object second, int kind) {
        a = kind;
        b = first;
        c = second;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Kind 0 expects a d0_2 and an r_2. Every other kind expects a ProviderHost and a
        // HostedProvider; a mismatch throws ClassCastException.
        switch (a) {
            case 0: {
                d0_2 dispatcher = (d0_2) b;
                r_2 activity = (r_2) c;
                // Only ON_CREATE acts here: e is set from the activity before d runs with g, and
                // later events change nothing.
                if (event == Lifecycle.Event.ON_CREATE) {
                    dispatcher.e = DispatcherCompat.getDispatcher(activity);
                    dispatcher.d(dispatcher.g);
                }
                return;
            }
            default: {
                ProviderHost host = (ProviderHost) b;
                HostedProvider provider = (HostedProvider) c;
                // the provider is dropped once its lifecycle is destroyed
                if (event == Lifecycle.Event.ON_DESTROY) {
                    host.remove(provider);
                }
                return;
            }
        }
    }
}
