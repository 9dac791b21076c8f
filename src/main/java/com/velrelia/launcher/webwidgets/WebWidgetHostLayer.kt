/*
 * Places widget WebViews taken from the pool on top of the Capacitor WebView. syncTiles turns the
 * web UI's list of tile rects into TileFrame slots inside one FrameLayout, which is inserted just
 * above the bridge WebView, and moves each pooled WebView into its slot; layoutTiles then scales
 * the CSS px rects to view pixels. openPreview moves one widget's WebView into a full-screen
 * PreviewLayer on the bridge WebView's parent, and closePreview moves it back into its slot when
 * one still exists. hostPaused, previewPaused and whether previewWidgetId is set together decide
 * which entries get resumed. While a preview is open, syncTiles resumes no tile, and nothing is
 * resumed while the host is paused.
 */
package com.velrelia.launcher.webwidgets

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.getcapacitor.Bridge
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shows the pool's widget WebViews above the Capacitor WebView: tiles at the rects the web UI
 * reports (CSS px of its viewport), and one full-screen preview with a title and a close hint.
 * Runs on the UI thread only.
 */
class WebWidgetHostLayer(
    private val bridge: Bridge,
    private val pool: WebWidgetPool,
    private val onPreviewClosed: (widgetId: String, snapshotDataUrl: String?) -> Unit,
) {
    /**
     * One tile as the web UI reports it. left, top, width, height and cornerRadius are CSS px of
     * the web viewport and are scaled in layoutTiles; sourceKind, url and localKey go unchanged
     * into a WebWidgetPool.WidgetSpec.
     */
    data class TileSlotSpec(
        val widgetId: String,
        val sourceKind: String,
        val url: String?,
        val localKey: String?,
        val interactive: Boolean,
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        val cornerRadius: Float,
    )

    // A non-interactive tile lets touches fall through to the Capacitor WebView below it.
    private class TileFrame(context: Context) : FrameLayout(context) {
        var interactive = false
        /**
         * Radius in view pixels, read by the outline provider. layoutTiles sets it and then calls
         * invalidateOutline so that the new value takes effect.
         */
        var cornerRadiusPx = 0f

        init {
            // The provider reads the view size and the radius each time it is asked, so the
            // outline follows both relayout and radius changes; it only clips when layoutTiles
            // turns clipToOutline on.
            outlineProvider =
                object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                    }
                }
        }

        /**
         * Returning false before super runs means neither this frame nor its WebView consumes the
         * event, so the parent offers it to the views drawn beneath.
         */
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean = interactive && super.dispatchTouchEvent(ev)
    }

    /**
     * An inner class so that it can read previewWidgetId, closeKeyCode and scroller, and can call
     * closePreview on the host layer.
     */
    private inner class PreviewLayer(context: Context, title: String, closeHintText: String) : LinearLayout(context) {
        val content = FrameLayout(context)
        /**
         * Set by a key-down seen here. A key-up whose press went to another view, such as before
         * this layer had focus, is consumed but does not close the preview.
         */
        private var closeKeyDown = false

        init {
            orientation = VERTICAL
            setBackgroundColor(Color.BLACK)
            // Being clickable makes the layer consume touches, so they do not reach the tiles or
            // the bridge WebView under it. Being focusable lets openPreview give it focus so that
            // key events arrive here.
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            addView(line(title, Color.WHITE, 18f).apply { visibility = if (title.isBlank()) View.GONE else View.VISIBLE })
            // Height 0 with weight 1 gives the content all the height left over by the title and
            // hint lines.
            addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            addView(line(closeHintText, Color.LTGRAY, 14f))
        }

        /** A full-width line of text, such as the title or the close hint. */
        private fun line(text: String, color: Int, sizeSp: Float) = TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            // The same padding on all four sides, for example 36 px at density 3.
            val pad = dp(12f)
            setPadding(pad, pad, pad, pad)
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        // Back and the close button (B, or A with swapAbXy) close on release of a press seen here.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Every other key, such as the D-pad, goes through normal dispatch to the widget
            // WebView.
            if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != closeKeyCode) {
                return super.dispatchKeyEvent(event)
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                closeKeyDown = true
            } else if (event.action == KeyEvent.ACTION_UP && closeKeyDown) {
                closePreview(notifyJs = true)
            }
            // Both the press and the release of Back and of the close button are consumed, so the
            // page never sees them.
            return true
        }

        // The right stick scrolls the page unless the page reads the gamepad itself.
        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
            // A missing preview or a missing entry counts as not using the gamepad API, so the
            // stick scrolls.
            val usesGamepadApi = previewWidgetId?.let { pool.getEntry(it)?.usesGamepadApi } == true
            if (!usesGamepadApi && scroller.handleMotionEvent(event)) return true
            return super.dispatchGenericMotionEvent(event)
        }
    }

    private val context: Context = bridge.activity
    private val tileLayer = FrameLayout(context)
    /**
     * Maps widget id to its frame. A LinkedHashMap keeps the order of insertion for resumeTiles
     * and for the snapshot list in onHostPause.
     */
    private val slots = LinkedHashMap<String, TileFrame>()
    /**
     * The tiles from the last sync, which are empty when it was not visible; layoutTiles lays out
     * only these.
     */
    private var tiles: List<TileSlotSpec> = emptyList()
    /**
     * The viewport is in CSS px and stays 0 until the first sync, in which case layoutTiles falls
     * back to density.
     */
    private var viewportWidth = 0f
    private var viewportHeight = 0f
    private var hostPaused = false
    // Specs already reported as unusable, so a repeated sync does not repeat the error.
    private val rejected = HashMap<String, WebWidgetPool.WidgetSpec>()

    private var previewWidgetId: String? = null
    private var previewLayer: PreviewLayer? = null
    private var previewPaused = false
    private var closeKeyCode = KeyEvent.KEYCODE_BUTTON_B
    /**
     * The lambda looks up the previewed WebView on every call, so after closePreview clears
     * previewWidgetId the scroller has no target.
     */
    private val scroller = RightStickScroller { previewWidgetId?.let { pool.getEntry(it)?.webView } }

    // Tiles follow the Capacitor WebView when its bounds change.
    private val hostLayoutListener =
        View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                // The listener fires during a layout pass. Posting defers the new layout params
                // until after the pass.
                tileLayer.post { layoutTiles() }
            }
        }

    init {
        // Registered once here and removed in onHostDestroy.
        bridge.webView.addOnLayoutChangeListener(hostLayoutListener)
    }

    fun onWidgetLoading(widgetId: String) {
        // The WebView stays in its slot; only the frame is hidden until onWidgetReady shows it
        // again.
        slots[widgetId]?.alpha = 0f
    }

    // A tile is shown once the ready page has painted.
    fun onWidgetReady(widgetId: String) {
        if (widgetId == previewWidgetId) {
            // A new page load may use the gamepad differently, so the flag is read again for the
            // previewed widget.
            pool.getEntry(widgetId)?.let(pool::refreshGamepadApiUsage)
        }
        val slot = slots[widgetId] ?: return
        // Only schedules when the WebView currently sits in this slot. When it is in the preview,
        // closePreview sets the tile's alpha itself.
        if (pool.getEntry(widgetId)?.webView?.parent === slot) {
            pool.scheduleVisualReady(widgetId) {
                // The identity check skips the change if the slot was removed or replaced before
                // the callback ran.
                if (slots[widgetId] === slot) slot.alpha = 1f
            }
        }
    }

    fun onWidgetDestroyed(widgetId: String) {
        slots.remove(widgetId)?.let(tileLayer::removeView)
        if (widgetId == previewWidgetId) {
            closePreview(notifyJs = true)
        }
    }

    fun openPreview(spec: WebWidgetPool.WidgetSpec, title: String, closeHintText: String, swapAbXy: Boolean) {
        if (previewWidgetId != null) {
            // A preview that is replaced is not reported to the web UI.
            closePreview(notifyJs = false)
        }
        // An invalid source throws here, before any view changes, although an earlier preview has
        // already been closed.
        val entry = pool.acquire(spec) ?: throw IllegalArgumentException("Invalid widget source")
        val layer = PreviewLayer(context, title, closeHintText)
        // Takes the WebView out of its tile slot, if it had one; that tile stays empty while the
        // preview is open.
        pool.detachFromParent(entry)
        layer.content.addView(entry.webView, FrameLayout.LayoutParams(MATCH, MATCH))
        val parent = bridge.webView.parent as? ViewGroup ?: throw IllegalStateException("Bridge WebView is not attached")
        // Added last to the parent, so the preview is drawn above the tile layer and the bridge
        // WebView.
        parent.addView(layer, ViewGroup.LayoutParams(MATCH, MATCH))
        previewWidgetId = spec.widgetId
        previewLayer = layer
        previewPaused = false
        closeKeyCode = if (swapAbXy) KeyEvent.KEYCODE_BUTTON_A else KeyEvent.KEYCODE_BUTTON_B
        // previewPaused was just reset, so only a paused host stops the entry from running.
        if (!hostPaused) pool.resumeEntry(entry)
        // Tiles are covered by the preview.
        pool.pauseAllExcept(spec.widgetId)
        pool.refreshGamepadApiUsage(entry)
        // Focus lets PreviewLayer.dispatchKeyEvent receive Back and the close button.
        layer.requestFocus()
    }

    fun syncTiles(visible: Boolean, viewportWidth: Float, viewportHeight: Float, tiles: List<TileSlotSpec>) {
        this.viewportWidth = viewportWidth
        this.viewportHeight = viewportHeight
        // A hidden sync empties the list, so every slot counts as leaving and is removed below.
        this.tiles = if (visible) tiles else emptyList()
        val keepIds = this.tiles.map { it.widgetId }.toSet()
        val leaving = slots.keys.filter { it !in keepIds }
        // Tiles leaving the screen leave a current snapshot behind.
        pool.captureVisibleSnapshots(leaving)
        leaving.forEach(::removeSlot)
        // Returns at once when the layer is already attached. Without a parent for the bridge
        // WebView, slots are still filled, but the layer is not on screen.
        attachTileLayer()
        for (tile in this.tiles) {
            val spec = WebWidgetPool.WidgetSpec(tile.widgetId, tile.sourceKind, tile.url, tile.localKey)
            val entry = pool.acquire(spec)
            if (entry == null) {
                removeSlot(tile.widgetId)
                // put returns the previous spec, so the error is reported only when the spec is
                // new or has changed. For example, the same bad URL synced twice gives one error,
                // and a changed URL gives another.
                if (rejected.put(tile.widgetId, spec) != spec) {
                    pool.onWidgetError(tile.widgetId, "Invalid widget source")
                }
                continue
            }
            // A successful acquire clears the record, so a later failure for this widget is
            // reported again.
            rejected.remove(tile.widgetId)
            val slot = slots.getOrPut(tile.widgetId) { TileFrame(context).also { tileLayer.addView(it) } }
            slot.interactive = tile.interactive
            // The previewed widget's WebView stays in the preview; its slot stays empty until
            // closePreview fills it.
            if (tile.widgetId != previewWidgetId && entry.webView.parent !== slot) {
                pool.detachFromParent(entry)
                slot.addView(entry.webView, FrameLayout.LayoutParams(MATCH, MATCH))
                // A WebView that is not yet ready stays hidden until onWidgetReady runs.
                slot.alpha = if (entry.isReady) 1f else 0f
                pool.scheduleSnapshotAfterLayout(tile.widgetId)
            }
            // Entries are resumed on every sync, whether or not they were already attached, but
            // only with no preview open and the host not paused.
            if (!hostPaused && previewWidgetId == null) pool.resumeEntry(entry)
        }
        // Runs after every slot exists, so each tile in the list gets a position.
        layoutTiles()
    }

    fun reloadWidget(widgetId: String) {
        pool.reload(widgetId)
    }

    fun evictMissing(ids: Set<String>) {
        // ids are the widgets that still exist; the preview closes, with a report, when its widget
        // is gone.
        if (previewWidgetId != null && previewWidgetId !in ids) {
            closePreview(notifyJs = true)
        }
        slots.keys.filter { it !in ids }.forEach(::removeSlot)
        tiles = tiles.filter { it.widgetId in ids }
        // retainAll on the key view removes those entries from the map itself.
        rejected.keys.retainAll(ids)
        // The pool is evicted last, after the views here have let go of its WebViews.
        pool.evictMissing(ids)
    }

    fun setPreviewPaused(paused: Boolean) {
        // The flag is stored even with no preview open, but openPreview resets it.
        previewPaused = paused
        val entry = previewWidgetId?.let(pool::getEntry) ?: return
        if (paused) {
            scroller.reset()
            pool.pauseEntry(entry)
        } else if (!hostPaused) {
            pool.resumeEntry(entry)
        }
    }

    // Hands the preview's WebView back to its tile (or parks it paused) and reports the last
    // snapshot when notifyJs is set.
    fun closePreview(notifyJs: Boolean) {
        val widgetId = previewWidgetId ?: return
        val layer = previewLayer
        // Captured before the WebView moves, while it is still shown at preview size.
        pool.captureVisibleSnapshots(listOf(widgetId))
        val snapshot = pool.getSnapshot(widgetId)
        // State is cleared before the views move, so the scroller and the layer's overrides see no
        // preview from here on.
        previewWidgetId = null
        previewLayer = null
        previewPaused = false
        scroller.reset()
        val entry = pool.getEntry(widgetId)
        if (entry != null) pool.detachFromParent(entry)
        (layer?.parent as? ViewGroup)?.removeView(layer)
        val slot = slots[widgetId]
        if (entry != null && slot != null) {
            slot.addView(entry.webView, FrameLayout.LayoutParams(MATCH, MATCH))
            slot.alpha = if (entry.isReady) 1f else 0f
            // The tile's own snapshot is retaken at tile size once it is laid out again.
            slot.post { pool.scheduleIdleSnapshot(widgetId) }
        } else if (entry != null) {
            // Without a slot the widget is not on screen, so its WebView is left detached and
            // paused.
            pool.pauseEntry(entry)
        }
        // Undoes the pauseAllExcept from openPreview.
        if (!hostPaused) resumeTiles()
        // Key events go back to the web UI.
        bridge.webView.requestFocus()
        if (notifyJs) {
            // Called last, after the views and state are settled, so a handler that opens another
            // preview finds none open.
            onPreviewClosed(widgetId, snapshot)
        }
    }

    fun onHostResume() {
        hostPaused = false
        // While a preview is open, only its entry resumes, and only if not paused on its own; the
        // tiles it covers stay paused.
        val entry = previewWidgetId?.let(pool::getEntry)
        if (entry != null) {
            if (!previewPaused) pool.resumeEntry(entry)
        } else {
            resumeTiles()
        }
    }

    fun onHostPause() {
        hostPaused = true
        scroller.reset()
        // Only tile slots are captured, not the preview, and this happens before anything is
        // paused.
        pool.captureVisibleSnapshots(slots.keys.toList())
        // A null id pauses every entry, the preview's included.
        pool.pauseAllExcept(null)
    }

    fun onHostDestroy() {
        // Nothing is reported to the web UI during teardown.
        closePreview(notifyJs = false)
        bridge.webView.removeOnLayoutChangeListener(hostLayoutListener)
        // The frames are not emptied one by one; the whole tile layer is removed, and then the
        // pool destroys the entries.
        slots.clear()
        (tileLayer.parent as? ViewGroup)?.removeView(tileLayer)
        pool.destroyAll()
    }

    private fun resumeTiles() {
        // Resumes the entry of every slot, whether or not its WebView is in that slot right now.
        for (widgetId in slots.keys) {
            pool.getEntry(widgetId)?.let(pool::resumeEntry)
        }
    }

    private fun removeSlot(widgetId: String) {
        val slot = slots.remove(widgetId) ?: return
        val entry = pool.getEntry(widgetId)
        // The WebView is detached and paused only when it is in this slot; a previewed widget
        // keeps running in the preview.
        if (entry != null && entry.webView.parent === slot) {
            pool.detachFromParent(entry)
            pool.pauseEntry(entry)
        }
        tileLayer.removeView(slot)
    }

    // The tile layer sits right above the Capacitor WebView, under any preview.
    private fun attachTileLayer() {
        if (tileLayer.parent != null) return
        val webView = bridge.webView
        // With no parent nothing is added; the next sync tries again.
        val parent = webView.parent as? ViewGroup ?: return
        // The layer sits at the index right after the bridge WebView. Previews are appended later,
        // so they go above it.
        parent.addView(tileLayer, parent.indexOfChild(webView) + 1, ViewGroup.LayoutParams(MATCH, MATCH))
    }

    private fun layoutTiles() {
        val webView = bridge.webView
        val density = context.resources.displayMetrics.density
        // The scale is WebView pixels per CSS px. For example, a 1920 px WebView with a 960 px
        // viewport gives scaleX 2, so a tile at left 100 with width 300 gets a 200 px margin and
        // 600 px width; a zero size falls back to density.
        val scaleX = if (viewportWidth > 0f && webView.width > 0) webView.width / viewportWidth else density
        val scaleY = if (viewportHeight > 0f && webView.height > 0) webView.height / viewportHeight else density
        // Margins are relative to the tile layer, which may not share the WebView's position in
        // the parent, so the difference is added.
        val originX = webView.left - tileLayer.left
        val originY = webView.top - tileLayer.top
        for (tile in tiles) {
            val slot = slots[tile.widgetId] ?: continue
            val params = (slot.layoutParams as? FrameLayout.LayoutParams) ?: FrameLayout.LayoutParams(0, 0)
            // Each tile is at least 1 px in each direction, even for a zero or rounded-down size.
            params.width = max(1, (tile.width * scaleX).roundToInt())
            params.height = max(1, (tile.height * scaleY).roundToInt())
            params.leftMargin = originX + (tile.left * scaleX).roundToInt()
            params.topMargin = originY + (tile.top * scaleY).roundToInt()
            slot.layoutParams = params
            // The radius is scaled by the horizontal factor only.
            slot.cornerRadiusPx = tile.cornerRadius * scaleX
            slot.clipToOutline = slot.cornerRadiusPx > 0f
            slot.invalidateOutline()
        }
    }

    /**
     * Rounds to the nearest pixel, for example 12 dp at density 2.625 is 31.5, which becomes 32.
     */
    private fun dp(value: Float): Int = (value * context.resources.displayMetrics.density).roundToInt()

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
