/*
 * Hosts the app's web bridge and builds the boot snapshot that the page receives at start-up.
 * onCreate registers buildBootInfo as the snapshot provider before the base class starts up.
 * attachBaseContext starts WebView start-up work before the base context is attached, and load
 * skips the normal page load when the secondary surface is reopened from the drawer. The snapshot
 * merges the system dark-mode flag, stored boot metadata, display routing and ready probes into
 * one JSON string.
 */
package com.velrelia.launcher;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.velrelia.launcher.assetguard.AssetGuardPlugin;
import com.velrelia.launcher.assetguard.WebViewStartup;
import com.velrelia.launcher.dualdisplay.DualDisplayPlugin;
import com.velrelia.launcher.dualdisplay.SecondarySurface;
import com.velrelia.launcher.safbridge.SafBridgePlugin;
import com.velrelia.launcher.webviewtheme.WebViewThemePlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Public entry used as the snapshot provider; it only forwards to bootInfoJson and lets its
     * JSONException pass through.
     */
    public static String buildBootInfo(Bridge bridge) throws JSONException {
        return bootInfoJson(bridge);
    }

    private static String bootInfoJson(Bridge bridge) throws JSONException {
        JSObject bootInfo = new JSObject();
        AppCompatActivity activity = bridge.getActivity();
        bootInfo.put("systemDark", WebViewThemePlugin.isSystemDark(activity));
        JSONObject boot = SafBridgePlugin.peekBootMeta(activity);
        // Boot metadata may be absent; then only systemDark plus whatever routing and probes
        // supply reach the result.
        if (boot != null) {
            String landing = boot.optString("bootLanding", "");
            if (!landing.isEmpty()) bootInfo.put("bootLanding", landing);
            // hasSavedFolders is copied only when the key exists, and folders only alongside it,
            // so a folders object without that key is dropped.
            if (boot.has("hasSavedFolders")) {
                bootInfo.put("hasSavedFolders", boot.optBoolean("hasSavedFolders", false));
                JSONObject folders = boot.optJSONObject("folders");
                if (folders != null) bootInfo.put("folders", folders);
            }
        }
        // Routing is added only when non-null, and it also decides below whether probes are
        // included.
        JSONObject routing = DualDisplayPlugin.readBootRouting(bridge);
        if (routing != null) bootInfo.put("routing", routing);

        // Probes nur beim Boot des Hauptfensters, nicht bei der Sekundäroberfläche.
        boolean isSecondaryBoot = routing != null && routing.optBoolean("isSecondarySurface", false);
        // Example: for routing {"isSecondarySurface": true} probes are skipped; for null routing
        // or a missing flag they are read, and an empty array is still left out.
        if (!isSecondaryBoot) {
            JSONArray probes = SafBridgePlugin.peekReadyBootProbes();
            if (probes != null && probes.length() > 0) bootInfo.put("probes", probes);
        }
        return bootInfo.toString();
    }

    @Override
    public void attachBaseContext(Context base) {
        // Startet vor der Initialisierung der Basisklasse.
        WebViewStartup.start(base.getApplicationContext());
        super.attachBaseContext(base);
    }

    @Override
    public void load() {
        // Sekundäroberfläche: wird sie aus dem Drawer neu geöffnet, entfällt das normale Laden.
        if (SecondarySurface.reopenFromDrawer(this)) return;

        super.load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the provider is in place by the time the base class
        // runs its start-up.
        AssetGuardPlugin.setBootSnapshotProvider(MainActivity::buildBootInfo);
        super.onCreate(savedInstanceState);
    }
}
