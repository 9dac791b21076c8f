/*
 * Bundles a target, an argument and a kind code into one Runnable, so different deferred actions
 * can share a single class. When run, the code picks one branch by kind and casts target and
 * argument to the types that branch needs. The branches evaluate queued JavaScript, register a
 * lifecycle observer, call static plugin helpers, run a task body and then finish the task, set a
 * typeface, or start and report WebView startup. The caller must pair each kind with matching
 * objects, because the casts only happen when run() executes.
 */
package app.capacitor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.d0_2;
import androidx.activity.ActivityLifecycleObserver;
import androidx.activity.PostedRunnable;
import androidx.activity.r_2;
import androidx.fragment.app.g0_2;

import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.PluginCall;
import com.getcapacitor.m;
import com.velrelia.launcher.appmanager.AppManagerPlugin;
import com.velrelia.launcher.assetguard.WebViewStartup$start$1;
import com.velrelia.launcher.dualdisplay.DualDisplayPlugin;
import com.velrelia.launcher.dualdisplay.SwapAnimation;
import com.velrelia.launcher.homelauncher.HomeLauncherPlugin;
import com.velrelia.launcher.linkdiscovery.LinkDiscoveryPlugin;
import com.velrelia.launcher.webwidgets.WebWidgetsPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

import jsbridge.JsMessageQueue;

import platform.RawStartupResult;
import platform.StartupApi;
import platform.StartupFeature;
import platform.StartupResult;

import startup.StartupCallback;
import startup.StartupConfig;
import startup.StartupError;

import tasks.ExtractArchiveTask;

import util.TaskUtils;

import widget.TypefaceTarget;

/**
 * Runs one of several actions on a target and argument, selected by {@code kind}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Values 0 to 12 each have their own case; any other value falls to the default branch, which
     * delivers a StartupResult.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Nothing here checks that target and argument fit kind; a mismatch shows up only later, as a
     * ClassCastException inside run().
     */
    public ActionRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode target = (MockCordovaWebViewImpl.CapacitorEvalBridgeMode) this.target;
                JsMessageQueue argument = (JsMessageQueue) this.argument;
                // At most one popped string is evaluated per run, and a null pop means nothing is
                // evaluated at all.
                String js = argument.popJavascript();
                if (js != null) {
                    // The null result callback means any value the script returns is discarded.
                    target.a.evaluateJavascript(js, null);
                }
                break;
            case 1:
                r_2 activity = (g0_2) this.target;
                d0_2 dispatcher = (d0_2) this.argument;
                // This branch does no work directly; it only adds an observer, holding both the
                // dispatcher and the activity, to the activity's own lifecycle.
                activity.getLifecycle().a(new ActivityLifecycleObserver(dispatcher, activity, 0));
                break;
            case 2:
                // Kinds 2 to 7 add no logic of their own; they pass target and argument unchanged
                // to a static helper on the plugin class.
                AppManagerPlugin.listAppsSafely((AppManagerPlugin) this.target, (PluginCall) this.argument);
                break;
            case 3:
                DualDisplayPlugin.addSurfaceSizeListener((DualDisplayPlugin) this.target, (String) this.argument);
                break;
            case 4:
                SwapAnimation.animateWebView((WebView) this.target, (SwapAnimation) this.argument);
                break;
            case 5:
                LinkDiscoveryPlugin.runFixedPortScan((LinkDiscoveryPlugin) this.target, (AtomicBoolean) this.argument);
                break;
            case 6:
                WebWidgetsPlugin.closePreviewOnUi((WebWidgetsPlugin) this.target, (PluginCall) this.argument);
                break;
            case 7:
                HomeLauncherPlugin.performQuit((HomeLauncherPlugin) this.target, (PluginCall) this.argument);
                break;
            case 8:
                ExtractArchiveTask task = (ExtractArchiveTask) this.target;
                Runnable runnable = (Runnable) this.argument;
                // The finally block makes task.finish() run even when the wrapped runnable throws;
                // the exception still leaves run() afterwards.
                try {
                    runnable.run();
                } finally {
                    task.finish();
                }
                break;
            case 9:
                ((TypefaceTarget) this.target).setTypeface((Typeface) this.argument);
                break;
            case 10:
                StartupConfig config = (StartupConfig) this.target;
                StartupCallback callback = (WebViewStartup$start$1) this.argument;
                // checkState runs before any start path is chosen, so whatever it enforces applies
                // to all three paths below.
                TaskUtils.checkState();
                // Prefers the direct start, then the wrapped one. With neither supported, the
                // callback is handed to a PostedRunnable posted to the main looper, so it runs there later
                // instead of inline.
                if (StartupFeature.DIRECT_START.isSupported()) {
                    StartupApi.INSTANCE.startDirect(config, callback);
                } else if (StartupFeature.WRAPPED_START.isSupported()) {
                    // Only on the wrapped path is the callback passed inside an m object rather
                    // than handed over directly.
                    StartupApi.INSTANCE.startWrapped(config, new m(10, callback));
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    PostedRunnable dispatchRunnable = new PostedRunnable(18, callback);
                    handler.post(dispatchRunnable);
                }
                break;
            case 11:
                ((WebViewStartup$start$1) this.target).onError((StartupError) this.argument);
                break;
            case 12:
                ((m) this.target).d((RawStartupResult) this.argument);
                break;
            default:
                ((WebViewStartup$start$1) this.target).onResult((StartupResult) this.argument);
                break;
        }
    }

    /**
     * Presets kind 10, so run() takes the startup branch; the context parameter is neither stored
     * nor used.
     */
    public ActionRunnable(final StartupConfig config, final WebViewStartup$start$1 callback, final Context context) {
        this.kind = 10;
        this.target = config;
        this.argument = callback;
    }
}
