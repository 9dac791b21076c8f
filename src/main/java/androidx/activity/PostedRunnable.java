/*
 * Runs a posted task chosen by kind, casting payload to the type that kind expects; a mismatched
 * pair throws ClassCastException when run. Most kinds hand the payload to a static method of a
 * plugin or service class. A few kinds do their own work: running and clearing a pending runnable,
 * loading emoji font metadata and reporting it to a callback under a lock, sending ON_PAUSE and
 * ON_STOP to a process lifecycle, and showing the soft keyboard. Kind 17 does nothing, and every
 * kind above 17 passes a new StartupResult to the payload's onResult.
 */
package androidx.activity;

import android.graphics.Typeface;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import action.NetworkAction;

import app.launcher.diagnosticlog.DiagnosticLogPlugin;

import com.velrelia.launcher.appmanager.AppManagerPlugin;
import com.velrelia.launcher.assetguard.WebViewStartup$start$1;
import com.velrelia.launcher.devicebattery.DeviceBatteryPlugin;
import com.velrelia.launcher.pagelifecycle.PageLifecyclePlugin;
import com.velrelia.launcher.pagelifecycle.RendererRecoveryService;
import com.velrelia.launcher.safbridge.LibraryScanner;
import com.velrelia.launcher.safbridge.PayloadCache;
import com.velrelia.launcher.safbridge.SafBridgePlugin;
import com.velrelia.launcher.safbridge.ThumbnailStore;
import com.velrelia.launcher.webviewtheme.WebViewThemePlugin;
import com.velrelia.launcher.webwidgets.WebWidgetPool;
import com.velrelia.launcher.wifisignal.WifiSignalPlugin;

import compat.TraceSupport;

import delegate.DeferredWork;

import provider.FontEntry;

import reflect.LoadCallback;

import startup.StartupResult;

import support.TaskUtils;

import typeface.TypefaceFactory;

import java.nio.MappedByteBuffer;

public final class PostedRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public PostedRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                o_2 reporter = (o_2) payload;
                Runnable pending = reporter.b;
                // The pending runnable runs at most once, because b is cleared after it finishes;
                // if it throws, b stays set.
                if (pending != null) {
                    pending.run();
                    reporter.b = null;
                }
                return;
            } case 1: {
                DeferredWork.perform((DeferredWork) payload);
                return;
            } case 2: {
                // loads the emoji font and reports the metadata or the failure to the callback
                androidx.emoji2.text.v loader = (androidx.emoji2.text.v) payload;
                // h is checked under the d lock, the same lock that guards the callback reads
                // below; when h is null, no font is fetched.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FontEntry font = loader.c();
                    int status = font.status;
                    if (status == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any status other than 0, including 2, is thrown here and reaches the catch,
                    // which reports it through onFailed.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    androidx.emoji2.text.y repository;
                    try {
                        // reading the field makes sure the trace helper is initialized
                        int traceFlags = TraceSupport.flags;
                        // Each beginSection here is paired with an endSection in a finally block,
                        // so a failure while building the typeface or metadata still closes the
                        // sections.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Typeface typeface;
                        TaskUtils.beginTrace("TypefaceCompat.createFromFontInfo");
                        try {
                            typeface = TypefaceFactory.helper.createTypeface(loader.a, new FontEntry[] {
                                font
                            }, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = TaskUtils.mapFile(loader.a, font.source);
                        // A null mapped buffer or a null typeface becomes an exception, which the
                        // catch below reports through onFailed like any other failure.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repository = new androidx.emoji2.text.y(typeface, LoadCallback.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // h is read again under the lock, so a callback cleared while loading ran is
                    // not called.
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) {
                            callback.onLoaded(repository);
                        }
                    }
                    // b is called on both the success path and the failure path, each time after
                    // the callback has been told.
                    loader.b();
                } catch (Throwable error) {
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                    loader.b();
                }
                return;
            } case 3: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) payload;
                LifecycleRegistry registry = owner.f;
                // When b is 0, c is set and ON_PAUSE is sent. ON_STOP is sent, and d set, only
                // when a is 0 and c is true, so c set by this run or an earlier one allows the
                // stop.
                if (owner.b == 0) {
                    owner.c = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.a == 0 && owner.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.d = true;
                }
                return;
            } case 4: {
                DiagnosticLogPlugin.runPosted((DiagnosticLogPlugin) payload);
                return;
            } case 5: {
                AppManagerPlugin.runPosted((AppManagerPlugin) payload);
                return;
            } case 6: {
                DeviceBatteryPlugin.runPosted((DeviceBatteryPlugin) payload);
                return;
            } case 7: {
                PageLifecyclePlugin.runPosted((PageLifecyclePlugin) payload);
                return;
            } case 8: {
                RendererRecoveryService.runPosted((RendererRecoveryService) payload);
                return;
            } case 9: {
                LibraryScanner.runPosted((LibraryScanner) payload);
                return;
            } case 10: {
                PayloadCache.runPosted((PayloadCache) payload);
                return;
            } case 11: {
                SafBridgePlugin.runPosted((SafBridgePlugin) payload);
                return;
            } case 12: {
                ThumbnailStore.runPosted((ThumbnailStore) payload);
                return;
            } case 13: {
                WebViewThemePlugin.runPosted((WebViewThemePlugin) payload);
                return;
            } case 14: {
                // Unlike its neighbours, this kind's payload is a NetworkAction handed to
                // WebWidgetPool rather than an instance of the class being called.
                WebWidgetPool.invokeSnapshotCallback((NetworkAction) payload);
                return;
            } case 15: {
                WifiSignalPlugin.runPosted((WifiSignalPlugin) payload);
                return;
            } case 16: {
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE; flags 0 request the
                // keyboard with no extra hints.
                View view = (View) payload;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            } case 17: {
                // Kind 17 is a no-op.
                return;
            } default: {
                ((WebViewStartup$start$1) payload).onResult(new StartupResult());
                return;
            }
        }
    }
}
