/*
 * Serves the app's bundled web assets, and as a Kotlin function it passes a reason string to
 * SecondarySurface.rejectSingleScreenSwap. Both roles share the target and route fields, which
 * each method casts to a different type. For asset requests, path is mapped to a file under www,
 * with an empty path becoming index.html, and the response type is picked from the extension.
 */
package com.velrelia.launcher.dualdisplay;

import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;

import org.apache.cordova.engine.SystemWebViewEngine;

import y1.i0_2;

public final class WebResourceHandler implements Function1, w0.b_2 {
    /**
     * Which constructor values are valid depends on the method used: a() casts them to z1.e_2 and
     * SystemWebViewEngine, while invoke casts them to an AppCompatActivity and a Function1.
     */
    public final Object target; public final Object route;
    public WebResourceHandler(Object target, Object route) { this.target = target; this.route = route; }

    /**
     * Serves path from the app's www assets. Any failure, including a missing asset, is logged and
     * answered with null.
     */
    @Override @SuppressWarnings("unchecked") public WebResourceResponse a(String path) {
        z1.e_2 client = (z1.e_2) target;
        SystemWebViewEngine engine = (SystemWebViewEngine) route;
        try {
            i0_2 pluginManager = client.a.h;
            if (pluginManager != null) {
                // Es wird nie ein Pfad-Handler übernommen; die Liste bleibt leer.
                ArrayList handlers = new ArrayList<>();
                for (y1.n_2 plugin : (Collection<y1.n_2>) pluginManager.a.values()) {
                    if (plugin != null) {
                        plugin.getPathHandler();
                    }
                }
                Iterator iterator = handlers.iterator();
                if (iterator.hasNext()) {
                    if (iterator.next() == null) {
                        throw null;
                    }
                    throw new ClassCastException();
                }
            }
            // Example: a request with an empty path opens www/index.html.
            if (path.isEmpty()) { path = "index.html"; }
            // path is appended to "www/" as given. The stream is handed to the response and is not
            // closed here.
            InputStream fileStream = engine.a.getContext().getAssets().open("www/" + path, AssetManager.ACCESS_STREAMING);
            // text/html stays only when no extension is reported. For .js and .mjs the script type
            // is forced and .wasm gets application/wasm, while other extensions take MimeTypeMap's
            // answer, which can be null for an unknown extension.
            String mimeType = "text/html";
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            if (ext != null) {
                if (path.endsWith(".js") || path.endsWith(".mjs")) { mimeType = "application/javascript"; }
                else if (path.endsWith(".wasm")) { mimeType = "application/wasm"; }
                else { mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); }
            }
            // No encoding is given, only the type and the open stream.
            return new WebResourceResponse(mimeType, null, fileStream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SystemWebViewClient", e.getMessage());
            return null;
        }
    }
    /**
     * Used when this instance serves as a Function1; target must then be an AppCompatActivity and
     * route a Function1, or the cast throws.
     */
    @Override public Object invoke(Object reason) { return SecondarySurface.rejectSingleScreenSwap((AppCompatActivity) target, (Function1) route, (String) reason); }
}
