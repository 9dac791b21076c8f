/*
 * Exposes a Capacitor plugin named "WebWidgets" through which the JavaScript side stores local
 * HTML widget files, lays out widget tiles, opens a full preview and asks for snapshots or
 * eviction. A pool and a host layer are created lazily by the first openPreview or syncTiles call.
 * The pool's callbacks send snapshot and error events to JS listeners and pass loading, ready and
 * destroyed events to the host layer, which reports preview closes back to JS. Storage work goes
 * through bridge.execute, view work through runOnUiThread. Lifecycle hooks forward resume and
 * pause to the layer, and destroy drops both objects so the next call rebuilds them.
 */
package com.velrelia.launcher.webwidgets

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "WebWidgets")
class WebWidgetsPlugin : Plugin() {
    /**
     * Shared by every UI-thread method and null until ensureHostLayer runs; the methods that do
     * not build it use safe calls and turn into no-ops that still resolve.
     */
    private var hostLayer: WebWidgetHostLayer? = null
    private var pool: WebWidgetPool? = null

    /**
     * Builds the pool first because the layer's constructor needs it, then the layer. The early
     * return keeps a single layer until handleOnDestroy clears it. The pool callbacks read the
     * hostLayer field only when they fire, so any event arriving while it is still null is
     * dropped.
     */
    private fun ensureHostLayer(): WebWidgetHostLayer {
        hostLayer?.let { return it }
        if (pool == null) {
            pool =
                WebWidgetPool(
                    context = activity,
                    onSnapshotUpdated = { widgetId, dataUrl ->
                        notifyListeners(
                            "snapshotUpdated",
                            JSObject().put("widgetId", widgetId).put("dataUrl", dataUrl),
                        )
                    },
                    onWidgetError = { widgetId, message ->
                        notifyListeners(
                            "widgetLoadError",
                            JSObject().put("widgetId", widgetId).put("message", message),
                        )
                    },
                    onWidgetLoading = { widgetId ->
                        hostLayer?.onWidgetLoading(widgetId)
                    },
                    onWidgetReady = { widgetId ->
                        hostLayer?.onWidgetReady(widgetId)
                    },
                    onWidgetDestroyed = { widgetId ->
                        hostLayer?.onWidgetDestroyed(widgetId)
                    },
                )
        }
        // The pool!! assertion holds because the branch above has just filled pool if it was null.
        return WebWidgetHostLayer(
            bridge = bridge,
            pool = pool!!,
            onPreviewClosed = { widgetId, snapshotDataUrl ->
                notifyListeners(
                    "previewClosed",
                    JSObject().put("widgetId", widgetId).apply {
                        // When there is no snapshot, the key is left out entirely, so JS sees it
                        // as absent.
                        if (snapshotDataUrl != null) {
                            put("snapshotDataUrl", snapshotDataUrl)
                        }
                    },
                )
            },
        ).also { hostLayer = it }
    }

    /**
     * Entries are skipped if they are not objects, lack a rect, or have a blank widgetId or
     * sourceKind. Missing rect fields default to 0, and blank url or localKey become null. For
     * example, {widgetId:"a", sourceKind:"url", rect:{left:10}} yields left 10f, top 0f, width 0f,
     * height 0f, url null and interactive false.
     */
    private fun parseTileSpecs(array: JSArray): List<WebWidgetHostLayer.TileSlotSpec> =
        buildList(array.length()) {
            for (index in 0 until array.length()) {
                val tile = array.optJSONObject(index) ?: continue
                val widgetId = tile.optString("widgetId", "")
                val sourceKind = tile.optString("sourceKind", "")
                val rect = tile.optJSONObject("rect") ?: continue
                if (widgetId.isBlank() || sourceKind.isBlank()) {
                    continue
                }
                add(
                    WebWidgetHostLayer.TileSlotSpec(
                        widgetId = widgetId,
                        sourceKind = sourceKind,
                        url = tile.optString("url", "").ifBlank { null },
                        localKey = tile.optString("localKey", "").ifBlank { null },
                        interactive = tile.optBoolean("interactive", false),
                        left = rect.optDouble("left", 0.0).toFloat(),
                        top = rect.optDouble("top", 0.0).toFloat(),
                        width = rect.optDouble("width", 0.0).toFloat(),
                        height = rect.optDouble("height", 0.0).toFloat(),
                        cornerRadius = rect.optDouble("cornerRadiusPx", 0.0).toFloat(),
                    ),
                )
            }
        }

    @PluginMethod
    fun saveLocalHtml(call: PluginCall) {
        val sourceUri = call.getString("sourceUri")?.takeIf { it.isNotBlank() }
        val key = call.getString("key")?.takeIf { it.isNotBlank() }
        // Both values must be present and non-blank before any storage work starts.
        if (sourceUri == null || key == null) {
            call.reject("Missing sourceUri or key")
            return
        }
        // The file copy runs on the bridge's executor rather than the UI thread. Any exception
        // becomes a rejection that carries the original error.
        bridge.execute {
            try {
                val saved = WebWidgetStorage.saveLocalHtml(context, sourceUri, key)
                call.resolve(
                    JSObject()
                        .put("key", saved.key)
                        .put("url", saved.url)
                        .put("byteSize", saved.byteSize),
                )
            } catch (error: Exception) {
                call.reject(error.message ?: "Failed to save local HTML widget", null, error, null)
            }
        }
    }

    @PluginMethod
    fun deleteLocalHtml(call: PluginCall) {
        val key = call.getString("key")?.takeIf { it.isNotBlank() }
        // A missing key resolves as success instead of rejecting.
        if (key == null) {
            call.resolve()
            return
        }
        bridge.execute {
            WebWidgetStorage.deleteLocalHtml(context, key)
            call.resolve()
        }
    }

    @PluginMethod
    fun pruneLocalHtml(call: PluginCall) {
        // Blank entries are dropped, and a missing array yields an empty set that is still passed
        // on to pruneLocalHtml.
        val keepKeys =
            (call.getArray("keepKeys") ?: JSArray()).let { array ->
                buildSet {
                    for (i in 0 until array.length()) {
                        val value = array.optString(i, "")
                        if (value.isNotBlank()) {
                            add(value)
                        }
                    }
                }
            }
        bridge.execute {
            WebWidgetStorage.pruneLocalHtml(context, keepKeys)
            call.resolve()
        }
    }

    @PluginMethod
    fun openPreview(call: PluginCall) {
        val widgetId = call.getString("widgetId")?.takeIf { it.isNotBlank() }
        val sourceKind = call.getString("sourceKind")?.takeIf { it.isNotBlank() }
        if (widgetId == null || sourceKind == null) {
            call.reject("Missing widgetId or sourceKind")
            return
        }
        // Unlike tile specs, url and localKey are passed through unchanged, so they may be null or
        // blank.
        val url = call.getString("url")
        val localKey = call.getString("localKey")
        val title = call.getString("title") ?: ""
        val closeHintText = call.getString("closeHintText") ?: "B / Back: Close"
        // getBoolean returns a nullable Boolean, so the elvis operator keeps the value non-null.
        val swapAbXy = call.getBoolean("swapAbXy", false) ?: false
        activity.runOnUiThread {
            try {
                val spec =
                    WebWidgetPool.WidgetSpec(
                        widgetId = widgetId,
                        sourceKind = sourceKind,
                        url = url,
                        localKey = localKey,
                    )
                // Together with syncTiles, this is the only path that creates the host layer.
                // Failures inside the layer reject the call instead of escaping the UI thread.
                ensureHostLayer().openPreview(spec, title, closeHintText, swapAbXy)
                call.resolve()
            } catch (error: Exception) {
                call.reject(error.message ?: "Failed to open web widget preview", null, error, null)
            }
        }
    }

    @PluginMethod
    fun syncTiles(call: PluginCall) {
        val visible = call.getBoolean("visible", false) ?: false
        // Missing viewport dimensions become 0f.
        val viewportWidth = (call.getDouble("viewportWidth") ?: 0.0).toFloat()
        val viewportHeight = (call.getDouble("viewportHeight") ?: 0.0).toFloat()
        // Tiles are parsed on the calling thread, so only view work is posted to the UI thread.
        val tiles = parseTileSpecs(call.getArray("tiles") ?: JSArray())
        activity.runOnUiThread {
            ensureHostLayer().syncTiles(visible, viewportWidth, viewportHeight, tiles)
            call.resolve()
        }
    }

    @PluginMethod
    fun reloadWidget(call: PluginCall) {
        val widgetId = call.getString("widgetId")?.takeIf { it.isNotBlank() }
        if (widgetId == null) {
            call.reject("Missing widgetId")
            return
        }
        activity.runOnUiThread {
            // Before the first preview or sync, no layer exists, so nothing reloads but the call
            // still resolves.
            hostLayer?.reloadWidget(widgetId)
            call.resolve()
        }
    }

    @PluginMethod
    fun captureSnapshot(call: PluginCall) {
        val widgetId = call.getString("widgetId")?.takeIf { it.isNotBlank() }
        if (widgetId == null) {
            call.reject("Missing widgetId")
            return
        }
        activity.runOnUiThread {
            // Resolves with whatever captureSnapshotNow returns, or null when no pool has been
            // created yet.
            call.resolve(JSObject().put("dataUrl", pool?.captureSnapshotNow(widgetId)))
        }
    }

    @PluginMethod
    fun evictWidgets(call: PluginCall) {
        val activeIds =
            (call.getArray("activeWidgetIds") ?: JSArray()).let { array ->
                buildSet {
                    for (i in 0 until array.length()) {
                        val id = array.optString(i, "")
                        if (id.isNotBlank()) {
                            add(id)
                        }
                    }
                }
            }
        activity.runOnUiThread {
            // Receives the set of non-blank ids that JS still considers active; missing input
            // gives an empty set.
            hostLayer?.evictMissing(activeIds)
            call.resolve()
        }
    }

    @PluginMethod
    fun setPreviewPaused(call: PluginCall) {
        val paused = call.getBoolean("paused", false) ?: false
        activity.runOnUiThread {
            hostLayer?.setPreviewPaused(paused)
            call.resolve()
        }
    }

    @PluginMethod
    fun closePreview(call: PluginCall) {
        activity.runOnUiThread {
            // The notifyJs flag is true, so the layer can send its close notification for this
            // JS-initiated close as well.
            hostLayer?.closePreview(notifyJs = true)
            call.resolve()
        }
    }

    override fun handleOnResume() {
        activity.runOnUiThread {
            hostLayer?.onHostResume()
        }
    }

    override fun handleOnPause() {
        activity.runOnUiThread {
            hostLayer?.onHostPause()
        }
    }

    /**
     * Both fields are cleared on the UI thread after onHostDestroy, so a later call builds a fresh
     * pool and layer.
     */
    override fun handleOnDestroy() {
        activity.runOnUiThread {
            hostLayer?.onHostDestroy()
            hostLayer = null
            pool = null
        }
    }
}
