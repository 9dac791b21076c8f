/*
 * Static helpers that wrap API 33 types: PackageManager query flags and OnBackInvokedDispatcher
 * callback registration.
 */
package androidx.activity;

import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class Api33Impl {

    /**
     * Both flag helpers wrap 0L, so no extra query flags are set.
     */
    public static PackageManager.ComponentInfoFlags componentInfoFlags() {
        return PackageManager.ComponentInfoFlags.of(0L);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    /**
     * The cast throws ClassCastException unless callback implements OnBackInvokedCallback.
     */
    public static OnBackInvokedCallback asOnBackInvokedCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    /**
     * Registers the callback with overlay priority.
     * @param dispatcher the dispatcher
     * @param callback the callback to register
     */
    public static void registerOverlayCallback(OnBackInvokedDispatcher dispatcher, BackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
