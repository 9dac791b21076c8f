/*
 * One Kotlin zero-argument function dispatches to seven deferred tasks by kind: opening the system
 * home, document tasks, dataset lookup and import, cache clearing, page scans and archive tasks.
 * All four argument slots are untyped and are read differently for each kind, so the caller must
 * pass them in the order the chosen case casts them.
 */
package com.velrelia.launcher.dualdisplay;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.PluginCall;
import com.velrelia.launcher.safbridge.Documents;
import com.velrelia.launcher.safbridge.HltbDataset;
import com.velrelia.launcher.safbridge.PayloadCache;
import com.velrelia.launcher.safbridge.ScanPages;
import com.velrelia.launcher.safbridge.StagedArchives;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SupplierTask implements Function0 {
    public final int kind;
    public final Object t0; public final Object t1; public final Object t2; public final Object t3;
    /**
     * Nothing is checked here; a mismatch between kind and argument types shows up only when
     * invoke casts them.
     */
    public SupplierTask(Object a, Object b, Object c, Object d, int kind)                          { this.kind = kind; this.t0 = a; this.t1 = b; this.t2 = c; this.t3 = d; }

    @Override public final Object invoke() {
        switch (kind) {
            case 0: return SecondarySurface.openSystemHomeAndReady((AppCompatActivity) t0, (Intent) t1, (Function0) t2, (Function1) t3);
            case 1: return Documents.callTaskWithArgument((String) t0, (Documents) t1, (PluginCall) t2, (String) t3);
            // Kinds 2 and 3 share HltbDataset: lookup takes a JSArray in the third slot, while
            // import takes a second String there.
            case 2: return HltbDataset.lookupTimes((HltbDataset) t0, (String) t1, (JSArray) t2, (PluginCall) t3);
            case 3: return HltbDataset.importDataset((HltbDataset) t0, (String) t1, (String) t2, (PluginCall) t3);
            case 4: return PayloadCache.applyClearCacheNamespace((PayloadCache) t0, (String) t1, (String) t2, (PluginCall) t3);
            // Kind 5 takes three Strings after ScanPages and no PluginCall.
            case 5: return ScanPages.pageTask((ScanPages) t0, (String) t1, (String) t2, (String) t3);
            // Kind 6 and any unlisted kind run the archive task.
            default: return StagedArchives.archiveTask((StagedArchives) t0, (String) t1, (PluginCall) t2, (Function1) t3);
        }
    }
}
