/*
 * Keeps at most eight off-screen WebViews keyed by widget id, loads each widget's resolved target
 * into its view, and turns rendered frames into WebP data URLs that are reported through
 * onSnapshotUpdated. acquire reuses or creates an Entry and evicts the least recently used one
 * first; each view gets an EntryWebViewClient holding that entry and this pool.
 * awaitContentReadyThenSnapshot hands the page a message port and waits for the page's answer;
 * only then is isReady set and a forced snapshot taken. Per-entry counters (visualStateSeq,
 * readySeq, idleSnapshotSeq), together with isEntryAlive, make stale asynchronous callbacks return
 * early. Bitmaps are drawn from the view, encoded on one background thread, and the result is
 * posted back to the main looper before the entry is updated.
 */
package com.velrelia.launcher.webwidgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.launcher.diagnosticlog.configureWebSettingsApi26
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Among these callbacks, onWidgetDestroyed is invoked only by LRU eviction, not by destroyEntry,
 * evictMissing or destroyAll. In the code here, onSnapshotUpdated is always called with a non-null
 * data URL.
 */
class WebWidgetPool(
  internal val context: Context,
  private val onSnapshotUpdated: (widgetId: String, dataUrl: String?) -> Unit,
  internal val onWidgetError: (widgetId: String, message: String) -> Unit,
  private val onWidgetLoading: (widgetId: String) -> Unit = {},
  private val onWidgetReady: (widgetId: String) -> Unit = {},
  internal val onWidgetDestroyed: (widgetId: String) -> Unit = {}
) {
  // resolveTargetUrl reads url only for sourceKind "url" and localKey only for "localHtml". Any
  // other kind resolves to null, and acquire then returns null.
  data class WidgetSpec(
    val widgetId: String,
    val sourceKind: String,
    val url: String?,
    val localKey: String?
  )

  // Per-widget state. isReady is true only after a completed ready handshake and until the next
  // resetReadyState. activeReadyPort holds the app side of the current handshake's channel.
  // lastAccessTick stores the pool's accessCounter value for LRU ordering.
  class Entry(
    val widgetId: String,
    val webView: WebView,
    @Volatile var sourceKind: String,
    var loadedTarget: String,
    @Volatile var localKey: String?,
    var isPaused: Boolean = false,
    var isReady: Boolean = false,
    var usesGamepadApi: Boolean = false,
    var isDestroyed: Boolean = false,
    var activeReadyPort: WebMessagePort? = null,
    var visualStateSeq: Long = 0L,
    var readySeq: Long = 0L,
    var idleSnapshotSeq: Long = 0L,
    var lastSnapshotDataUrl: String? = null,
    var lastAccessTick: Long = 0L
  )

  // Callbacks compare the mapped Entry by reference in isEntryAlive. When an id is destroyed and
  // acquired again, callbacks captured for the old Entry therefore stop applying.
  private val entries = LinkedHashMap<String, Entry>()
  private val mainHandler = Handler(Looper.getMainLooper())
  // Encodes run one at a time, in the order they were submitted. After destroyAll calls
  // shutdownNow, execute throws RejectedExecutionException, and encodeAndDispatchSnapshot handles
  // that case.
  private val snapshotExecutor = Executors.newSingleThreadExecutor()
  // Each touch first increments and then stamps this counter, so a larger lastAccessTick means a
  // more recent use.
  private var accessCounter = 0L
  internal val assetLoader = WebWidgetStorage.createAssetLoader(context)

  // An unresolvable spec returns null and leaves any existing entry for that id untouched. For an
  // existing entry, the page reloads only when the resolved target string changes. Acquiring with
  // the same URL just refreshes the tick and the kind/key.
  fun acquire(spec: WidgetSpec): Entry? {
    val target = resolveTargetUrl(spec) ?: return null
    val existing = entries[spec.widgetId]
    if (existing != null) {
      accessCounter += 1
      existing.lastAccessTick = accessCounter
      existing.sourceKind = spec.sourceKind
      existing.localKey = spec.localKey
      if (existing.loadedTarget != target) {
        existing.loadedTarget = target
        // This reset closes the old handshake port and fires onWidgetLoading before the new load
        // starts.
        resetReadyState(existing)
        existing.webView.loadUrl(target)
      }
      return existing
    }

    // Eviction runs before insertion so the map never exceeds the cap. With eight entries, one is
    // destroyed, leaving seven, and the new one brings the count back to eight.
    evictLeastRecentlyUsedIfNeeded()
    val entry = createEntry(spec, target)
    accessCounter += 1
    entry.lastAccessTick = accessCounter
    entries[spec.widgetId] = entry
    // A new entry has no ready state to reset, so loading is announced here directly.
    onWidgetLoading(spec.widgetId)
    entry.webView.loadUrl(target)
    return entry
  }

  // Removing the entry from the map and setting isDestroyed make isEntryAlive fail for any pending
  // callback. The visualStateSeq bump also invalidates queued visual-state callbacks. This method
  // does not fire onWidgetDestroyed.
  fun destroyEntry(widgetId: String) {
    val entry = entries.remove(widgetId) ?: return
    entry.isDestroyed = true
    entry.visualStateSeq += 1
    closeReadyPort(entry)
    destroyWebView(entry.webView)
  }

  fun destroyAll() {
    // The keys are copied to a list because destroyEntry removes from the map while this loop
    // runs.
    entries.keys.toList().forEach(::destroyEntry)
    // After this call the pool cannot encode snapshots in the background.
    snapshotExecutor.shutdownNow()
  }

  fun getEntry(widgetId: String): Entry? = entries[widgetId]

  fun evictMissing(activeWidgetIds: Set<String>) {
    // filter builds a separate list, so destroying entries afterwards does not modify the
    // collection being iterated.
    val removeIds = entries.keys.filter { widgetId -> widgetId !in activeWidgetIds }
    removeIds.forEach(::destroyEntry)
  }

  fun detachFromParent(entry: Entry) {
    val parent = entry.webView.parent
    if (parent is ViewGroup) {
      parent.removeView(entry.webView)
    }
  }

  // Resuming always counts as an access for LRU purposes, even when the view was already running.
  // Pausing does not touch the tick.
  fun resumeEntry(entry: Entry) {
    accessCounter += 1
    entry.lastAccessTick = accessCounter
    if (entry.isPaused) {
      entry.isPaused = false
      entry.webView.onResume()
    }
  }

  fun pauseEntry(entry: Entry) {
    if (!entry.isPaused) {
      entry.isPaused = true
      entry.webView.onPause()
    }
  }

  // The page's flag is read asynchronously. Boolean() makes the JSON result "true" or "false", so
  // an undefined flag reads as false. Liveness is checked again in the callback because the entry
  // may be destroyed before the result arrives.
  fun refreshGamepadApiUsage(entry: Entry) {
    val webView = entry.webView
    if (!isEntryAlive(entry, webView)) return
    webView.evaluateJavascript("Boolean(window.__wvGamepadApiUsed)") { result ->
      if (!isEntryAlive(entry, webView)) return@evaluateJavascript
      entry.usesGamepadApi = result == "true"
    }
  }

  // Passing null pauses every entry, since no entry's id is null.
  fun pauseAllExcept(widgetId: String?) {
    entries.values.forEach { entry ->
      if (entry.widgetId != widgetId) {
        pauseEntry(entry)
      }
    }
  }

  // resetReadyState runs before reload so any handshake still in flight for the old page is
  // discarded.
  fun reload(widgetId: String) {
    val entry = entries[widgetId] ?: return
    accessCounter += 1
    entry.lastAccessTick = accessCounter
    resetReadyState(entry)
    entry.webView.reload()
  }

  // Draws and encodes synchronously on the calling thread. If the capture fails, the previous
  // snapshot is returned and onSnapshotUpdated is not called.
  fun captureSnapshotNow(widgetId: String): String? {
    val entry = entries[widgetId] ?: return null
    val dataUrl = captureBitmapDataUrl(entry.webView)
    if (dataUrl == null) return entry.lastSnapshotDataUrl
    entry.lastSnapshotDataUrl = dataUrl
    onSnapshotUpdated(widgetId, dataUrl)
    return dataUrl
  }

  // Idle snapshots use their own counter, so they neither cancel nor are cancelled by ready or
  // layout snapshot requests. Among idle requests, only the latest one completes. The entry must
  // be ready, attached and non-zero in size.
  fun scheduleIdleSnapshot(widgetId: String) {
    val entry = entries[widgetId] ?: return
    val webView = entry.webView
    if (!entry.isReady || !isEntryAlive(entry, webView)) return
    if (webView.parent == null || webView.width <= 0 || webView.height <= 0) return
    entry.idleSnapshotSeq += 1
    val seq = entry.idleSnapshotSeq
    webView.postVisualStateCallback(
      seq,
      object : WebView.VisualStateCallback() {
        override fun onComplete(requestId: Long) {
          if (seq != entry.idleSnapshotSeq || !isEntryAlive(entry, webView)) return
          val bitmap = captureBitmap(webView) ?: return
          encodeAndDispatchSnapshot(entry, webView, bitmap)
        }
      }
    )
  }

  // Does nothing when the entry is not ready, and onPainted is then never called. Posting to the
  // view defers the check until after the view's already-queued work.
  fun scheduleVisualReady(widgetId: String, onPainted: () -> Unit) {
    val entry = entries[widgetId] ?: return
    if (!entry.isReady) return
    val webView = entry.webView
    webView.post {
      runVisualReadyCheck(entry, webView, onPainted)
    }
  }

  // If the entry is gone, or the view is detached or zero-sized when the posted check runs,
  // onCapturedAndCleared is not invoked.
  fun scheduleSnapshotAfterLayout(widgetId: String, onCapturedAndCleared: (() -> Unit)? = null) {
    val entry = entries[widgetId] ?: return
    val webView = entry.webView
    webView.post {
      runSnapshotAfterLayout(entry, webView, onCapturedAndCleared)
    }
  }

  fun getSnapshot(widgetId: String): String? = entries[widgetId]?.lastSnapshotDataUrl

  // Each listed id is captured and encoded synchronously. Ids that are unknown, not ready,
  // detached or zero-sized are skipped without any callback.
  fun captureVisibleSnapshots(widgetIds: Iterable<String>) {
    for (widgetId in widgetIds) {
      val entry = entries[widgetId] ?: continue
      val webView = entry.webView
      if (!entry.isReady || webView.parent == null) continue
      if (webView.width <= 0 || webView.height <= 0) continue
      val dataUrl = captureBitmapDataUrl(webView) ?: continue
      entry.lastSnapshotDataUrl = dataUrl
      onSnapshotUpdated(widgetId, dataUrl)
    }
  }

  private fun resolveTargetUrl(spec: WidgetSpec): String? {
    return when (spec.sourceKind) {
      "url" -> WebWidgetUrlValidator.normalizeAndValidateRemoteUrl(spec.url)
      "localHtml" -> spec.localKey?.let { WebWidgetStorage.buildAssetUrl(context, it) }
      else -> null
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun createEntry(spec: WidgetSpec, target: String): Entry {
    // The view never takes focus and has a transparent background. Because of that, captured
    // ARGB_8888 snapshots keep transparency wherever the page paints none. File and content access
    // are off, and third-party cookies are refused for this view.
    val webView = WebView(context).apply {
      isFocusable = false
      isFocusableInTouchMode = false
      setBackgroundColor(Color.TRANSPARENT)
      isVerticalScrollBarEnabled = false
      isHorizontalScrollBarEnabled = false
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.databaseEnabled = true
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      settings.allowFileAccessFromFileURLs = false
      settings.allowUniversalAccessFromFileURLs = false
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      settings.mediaPlaybackRequiresUserGesture = true
      settings.setGeolocationEnabled(false)
      settings.setSupportMultipleWindows(false)
      settings.javaScriptCanOpenWindowsAutomatically = false
      settings.loadWithOverviewMode = true
      settings.useWideViewPort = true
      @Suppress("DEPRECATION")
      settings.setBuiltInZoomControls(false)
      @Suppress("DEPRECATION")
      settings.setDisplayZoomControls(false)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        configureWebSettingsApi26(settings)
      }
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
    }

    // The Entry is built first so that the clients installed below can hold a reference to it.
    return Entry(
      widgetId = spec.widgetId,
      webView = webView,
      sourceKind = spec.sourceKind,
      loadedTarget = target,
      localKey = spec.localKey
    ).also { entry ->
      webView.webChromeClient = object : WebChromeClient() {
        // Every web permission request is denied without prompting.
        override fun onPermissionRequest(request: PermissionRequest) {
          request.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(
          origin: String?,
          callback: android.webkit.GeolocationPermissions.Callback
        ) {
          // Denies geolocation and asks WebView not to retain the decision.
          callback.invoke(origin, false, false)
        }
      }

      webView.webViewClient = EntryWebViewClient(entry, this)
    }
  }

  // Alive means: not destroyed, same WebView instance, and the map still points this id at this
  // exact Entry. For example, after destroyEntry("a") and then acquire for "a", callbacks holding
  // the old Entry fail the last check.
  internal fun isEntryAlive(entry: Entry, view: WebView? = entry.webView): Boolean {
    return !entry.isDestroyed && view != null && entry.webView === view && entries[entry.widgetId] === entry
  }

  // Called on a new page start after the entry was ready, and on acquire/reload, so
  // onWidgetLoading fires again for each new load.
  internal fun resetReadyState(entry: Entry) {
    // Closing the port first means the page's answer to the superseded handshake is never read.
    closeReadyPort(entry)
    entry.isReady = false
    entry.usesGamepadApi = false
    entry.visualStateSeq += 1
    entry.readySeq += 1
    onWidgetLoading(entry.widgetId)
  }

  /**
   * Hands the page a message port; the page answers on it once its compat styles are ready
   * and two animation frames have passed.
   */
  internal fun awaitContentReadyThenSnapshot(entry: Entry, view: WebView) {
    // The script removes any earlier listener, then waits for a message carrying the token and a
    // port. Whether __wvCompatReady resolves or rejects, the page answers "ready" after two
    // animation frames.
    if (!isEntryAlive(entry, view)) return
    // Bumping visualStateSeq invalidates pending visual-state callbacks, and readySeq earlier
    // handshakes for this entry; snapshot requests bump only visualStateSeq.
    entry.visualStateSeq += 1
    // Pre-increment, so handshakeSeq equals the new readySeq and any older handshake no longer
    // matches.
    val handshakeSeq = ++entry.readySeq
    closeReadyPort(entry)

    view.evaluateJavascript(
      """
      (function() {
        if (window.__wvAwaitReadyPort) {
          window.removeEventListener('message', window.__wvAwaitReadyPort, true);
        }
        function onPort(event) {
          if (!event || event.data !== '$READY_PORT_TOKEN' || !event.ports || !event.ports[0]) {
            return;
          }
          event.stopImmediatePropagation();
          window.removeEventListener('message', onPort, true);
          window.__wvAwaitReadyPort = null;
          var port = event.ports[0];
          var ready = window.__wvCompatReady && typeof window.__wvCompatReady.then === 'function'
            ? window.__wvCompatReady
            : Promise.resolve();
          ready.then(function() {
            requestAnimationFrame(function() {
              requestAnimationFrame(function() {
                try {
                  port.postMessage('ready');
                } catch (e) {}
              });
            });
          }, function() {
            requestAnimationFrame(function() {
              requestAnimationFrame(function() {
                try {
                  port.postMessage('ready');
                } catch (e) {}
              });
            });
          });
        }
        window.__wvAwaitReadyPort = onPort;
        window.addEventListener('message', onPort, true);
      })();
      """.trimIndent()
    ) {
      // A page start, reset or newer handshake bumps readySeq in between, so this stale
      // callback exits without creating a channel.
      if (handshakeSeq != entry.readySeq || !isEntryAlive(entry, view)) return@evaluateJavascript
      // If channel creation fails, the handshake silently ends, and the entry stays not ready
      // until the next handshake.
      val ports = try {
        @Suppress("DEPRECATION")
        view.createWebMessageChannel()
      } catch (e: Exception) {
        null
      }
      if (ports == null || ports.size < 2) {
        return@evaluateJavascript
      }
      @Suppress("SENSELESS_COMPARISON")
      if (ports[0] == null || ports[1] == null) {
        return@evaluateJavascript
      }
      // ports[0] stays with the app, and ports[1] is transferred to the page along with the token
      // message.
      val appPort = ports[0]
      entry.activeReadyPort = appPort
      appPort.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
        override fun onMessage(port: WebMessagePort, message: WebMessage) {
          // The port is closed on the first message, so each handshake yields at most one ready
          // signal.
          port.close()
          if (handshakeSeq != entry.readySeq || !isEntryAlive(entry, view)) return
          // The identity check drops answers on a port that closeReadyPort has already replaced or
          // cleared.
          if (entry.activeReadyPort !== port) return
          entry.activeReadyPort = null
          entry.isReady = true
          onWidgetReady(entry.widgetId)
          requestVisualSnapshot(entry, view, forceRefresh = true)
        }
      })
      try {
        // Uri.parse("*") as the target origin delivers the message whatever origin the page has
        // loaded.
        view.postWebMessage(WebMessage(READY_PORT_TOKEN, arrayOf(ports[1])), Uri.parse("*"))
      } catch (e: Exception) {
        // If posting fails, the entry stays not ready, but a forced snapshot of whatever is
        // painted is still taken.
        closeReadyPort(entry)
        requestVisualSnapshot(entry, view, forceRefresh = true)
      }
    }
  }

  private fun closeReadyPort(entry: Entry) {
    val port = entry.activeReadyPort ?: return
    entry.activeReadyPort = null
    try {
      port.close()
    } catch (e: Exception) {
    }
  }

  // With forceRefresh false, the capture is skipped when a snapshot already exists. onDone runs on
  // every path once the visual-state callback completes, but it is never called if the entry is
  // already dead on entry.
  private fun requestVisualSnapshot(
    entry: Entry,
    view: WebView,
    forceRefresh: Boolean,
    onDone: (() -> Unit)? = null
  ) {
    if (!isEntryAlive(entry, view)) return
    // The bump supersedes every earlier visual-state request for this entry, so only the newest
    // one captures.
    entry.visualStateSeq += 1
    val seq = entry.visualStateSeq
    view.postVisualStateCallback(
      seq,
      object : WebView.VisualStateCallback() {
        override fun onComplete(requestId: Long) {
          if (seq != entry.visualStateSeq || !isEntryAlive(entry, view)) {
            onDone?.invoke()
            return
          }
          // The capture is posted to the main handler, and liveness is checked again there because
          // the entry can be destroyed in between.
          mainHandler.post {
            if (!isEntryAlive(entry, view) || (!forceRefresh && entry.lastSnapshotDataUrl != null)) {
              onDone?.invoke()
              return@post
            }
            val bitmap = captureBitmap(view)
            if (bitmap == null) {
              onDone?.invoke()
              return@post
            }
            encodeAndDispatchSnapshot(entry, view, bitmap, onDone)
          }
        }
      }
    )
  }

  // Ownership of the bitmap passes to encodeBitmapToDataUrl, which recycles it. If the executor
  // rejects the task, the bitmap is recycled here and onDone still runs on the main looper.
  private fun encodeAndDispatchSnapshot(
    entry: Entry,
    view: WebView,
    bitmap: Bitmap,
    onDone: (() -> Unit)? = null
  ) {
    try {
      snapshotExecutor.execute {
        val dataUrl = encodeBitmapToDataUrl(bitmap)
        mainHandler.post {
          // Liveness is checked again on return, because the entry may have been destroyed while
          // encoding ran in the background.
          if (dataUrl != null && isEntryAlive(entry, view)) {
            entry.lastSnapshotDataUrl = dataUrl
            onSnapshotUpdated(entry.widgetId, dataUrl)
          }
          onDone?.invoke()
        }
      }
    } catch (e: RejectedExecutionException) {
      if (!bitmap.isRecycled) {
        bitmap.recycle()
      }
      mainHandler.post {
        onDone?.invoke()
      }
    }
  }

  // The longest edge is scaled down to 512 px, and smaller views are kept at scale 1. For example,
  // 1080×720 gives scale 512/1080 ≈ 0.474, so the bitmap is 512×341. The canvas is scaled so the
  // view draws its full layout into that smaller bitmap.
  private fun captureBitmap(view: WebView): Bitmap? {
    val w = view.width
    val h = view.height
    if (w <= 0 || h <= 0) return null
    val maxDim = max(w, h).toFloat()
    val scale = if (maxDim > MAX_SNAPSHOT_DIM_PX) MAX_SNAPSHOT_DIM_PX / maxDim else 1f
    // max(1, …) keeps extreme shapes valid. A 5000×1 view scales to 512×0.1, and the 0 that would
    // result becomes 1.
    val dw = max(1, (w * scale).roundToInt())
    val dh = max(1, (h * scale).roundToInt())
    val bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
    return try {
      val canvas = Canvas(bitmap)
      canvas.scale(scale, scale)
      view.draw(canvas)
      bitmap
    } catch (e: Exception) {
      // A drawing failure recycles the new bitmap so callers receive either a usable bitmap or
      // null.
      bitmap.recycle()
      null
    }
  }

  // Bumping visualStateSeq cancels other pending visual-state callbacks for this entry. onPainted
  // runs first, and then a forced snapshot is requested.
  private fun runVisualReadyCheck(entry: Entry, view: WebView, onPainted: () -> Unit) {
    if (!entry.isReady || !isEntryAlive(entry, view)) return
    if (view.parent == null || view.width <= 0 || view.height <= 0) return
    entry.visualStateSeq += 1
    val targetSeq = entry.visualStateSeq
    view.postVisualStateCallback(
      targetSeq,
      object : WebView.VisualStateCallback() {
        override fun onComplete(requestId: Long) {
          if (targetSeq != entry.visualStateSeq || !isEntryAlive(entry, view)) return
          onPainted()
          requestVisualSnapshot(entry, view, forceRefresh = true)
        }
      }
    )
  }

  private fun runSnapshotAfterLayout(
    entry: Entry,
    view: WebView,
    onCapturedAndCleared: (() -> Unit)?
  ) {
    if (!isEntryAlive(entry, view)) return
    if (view.parent == null || view.width <= 0 || view.height <= 0) return
    // The layout compat script is injected before the snapshot request. Because forceRefresh is
    // false, an existing snapshot is kept and the capture is skipped.
    view.evaluateJavascript(LAYOUT_COMPAT_SCRIPT, null)
    requestVisualSnapshot(entry, view, forceRefresh = false, onDone = onCapturedAndCleared)
  }

  private fun captureBitmapDataUrl(view: WebView): String? {
    val bitmap = captureBitmap(view) ?: return null
    return encodeBitmapToDataUrl(bitmap)
  }

  // Returns a single-line base64 WebP data URL at quality 85, or null if compression fails. The
  // bitmap is always recycled in finally, so callers must not use it afterwards.
  private fun encodeBitmapToDataUrl(bitmap: Bitmap): String? {
    return try {
      val out = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.WEBP, SNAPSHOT_WEBP_QUALITY, out)
      "data:image/webp;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
      null
    } finally {
      if (!bitmap.isRecycled) {
        bitmap.recycle()
      }
    }
  }

  // The view is detached before destroy, and its clients are replaced with a null chrome client
  // and a plain WebViewClient, so no pool callbacks reach this entry after teardown.
  private fun destroyWebView(view: WebView) {
    val parent = view.parent
    if (parent is ViewGroup) {
      parent.removeView(view)
    }
    view.webChromeClient = null
    view.webViewClient = WebViewClient()
    view.stopLoading()
    view.clearHistory()
    view.removeAllViews()
    view.destroy()
  }

  /** Evicts the least recently used entry, preferring detached WebViews, until there is room. */
  private fun evictLeastRecentlyUsedIfNeeded() {
    // Detached views are preferred. For example, with detached ticks 3 and 9 and an attached tick
    // 1, the entry with tick 3 is evicted. Only when none is detached does the overall oldest go.
    while (entries.size >= MAX_WARM_WEBVIEWS) {
      val eviction = entries.values
        .filter { it.webView.parent == null }
        .minByOrNull { it.lastAccessTick }
        ?: entries.values.minByOrNull { it.lastAccessTick }
        ?: break
      destroyEntry(eviction.widgetId)
      // Eviction is the only path that reports onWidgetDestroyed, and the report comes after the
      // WebView is already torn down.
      onWidgetDestroyed(eviction.widgetId)
    }
  }

  companion object {
    /**
     * This token is interpolated into the handshake script and sent as the message data, so the
     * page listener accepts only messages equal to it.
     */
    private const val READY_PORT_TOKEN = "__WV_READY_PORT__"
    private const val SNAPSHOT_WEBP_QUALITY = 85
    /** Snapshot size cap: largest edge in pixels. */
    private const val MAX_SNAPSHOT_DIM_PX = 512f
    /**
     * Cap on live entries enforced by evictLeastRecentlyUsedIfNeeded before each new entry.
     */
    private const val MAX_WARM_WEBVIEWS = 8

    /** Rewrites container units and inset and emulates flex gap and aspect-ratio where the WebView lacks them. */
    private const val LAYOUT_COMPAT_SCRIPT = """
(function() {
  function cssSupports(prop, val) {
    try {
      return !!(window.CSS && typeof CSS.supports === 'function' && CSS.supports(prop, val));
    } catch (e) {
      return false;
    }
  }
  var needsContainer = !cssSupports('width', '1cqmin');
  var needsInset = !cssSupports('inset', '0');
  var needsFlexGap = needsInset;
  var needsAspectRatio = !cssSupports('aspect-ratio', '1 / 1');
  if (!needsContainer && !needsInset && !needsFlexGap && !needsAspectRatio) {
    if (!window.__wvCompatReady) window.__wvCompatReady = Promise.resolve();
    return;
  }

  function rewriteCss(css) {
    if (!css) return css;
    var out = css;
    if (needsContainer && (out.indexOf('cq') !== -1 || out.indexOf('@container') !== -1)) {
      out = out
        .replace(/(-?\d+(?:\.\d+)?)\s*cqmin\b/g, '$1vmin')
        .replace(/(-?\d+(?:\.\d+)?)\s*cqmax\b/g, '$1vmax')
        .replace(/(-?\d+(?:\.\d+)?)\s*cq[wi]\b/g, '$1vw')
        .replace(/(-?\d+(?:\.\d+)?)\s*cq[hb]\b/g, '$1vh')
        .replace(/@container\s*\(/g, '@media (');
    }
    if (needsInset && out.indexOf('inset') !== -1) {
      out = out.replace(/(^|[{;\s])inset\s*:\s*0(?:px)?\s*([;}])/g, '$1top:0;right:0;bottom:0;left:0$2');
    }
    return out;
  }

  var gapSpecs = [];
  var aspectSpecs = [];
  function collectCompatSpecs(css) {
    if (!css) return;
    var hasGap = needsFlexGap && css.indexOf('gap') !== -1;
    var hasAspect = needsAspectRatio && css.indexOf('aspect-ratio') !== -1;
    if (!hasGap && !hasAspect) return;
    var stripped = css.replace(/\/\*[\s\S]*?\*\//g, '');
    var idx = 0;
    var mediaStack = [];
    while (idx < stripped.length) {
      var open = stripped.indexOf('{', idx);
      var close = stripped.indexOf('}', idx);
      if (open === -1 && close === -1) break;
      if (close !== -1 && (open === -1 || close < open)) {
        if (mediaStack.length) mediaStack.pop();
        idx = close + 1;
        continue;
      }
      var header = stripped.slice(idx, open).trim();
      var currentMedia = mediaStack.length ? mediaStack[mediaStack.length - 1] : null;
      if (header.indexOf('@media') === 0) {
        mediaStack.push(header.slice(6).trim());
        idx = open + 1;
        continue;
      }
      if (header.indexOf('@') === 0) {
        mediaStack.push(currentMedia);
        idx = open + 1;
        continue;
      }
      var ruleClose = stripped.indexOf('}', open + 1);
      if (ruleClose === -1) break;
      var body = stripped.slice(open + 1, ruleClose);
      if (header) {
        if (hasGap) {
          var gapMatch = /(?:^|;|\s)(?:row-)?gap\s*:\s*([^;!}]+)/i.exec(body);
          if (gapMatch) {
            gapSpecs.push({ selector: header, gap: rewriteCss(gapMatch[1].trim()), media: currentMedia });
          }
        }
        if (hasAspect) {
          var arMatch = /(?:^|;|\s)aspect-ratio\s*:\s*([0-9.]+)(?:\s*\/\s*([0-9.]+))?/i.exec(body);
          if (arMatch) {
            var num = parseFloat(arMatch[1]);
            var den = arMatch[2] ? parseFloat(arMatch[2]) : 1;
            if (num > 0 && den > 0) {
              aspectSpecs.push({ selector: header, ratio: num / den, media: currentMedia });
            }
          }
        }
      }
      idx = ruleClose + 1;
    }
  }

  var styles = document.querySelectorAll('style');
  for (var i = 0; i < styles.length; i++) {
    var st = styles[i];
    if (st.getAttribute('data-wv-compat') === '1') {
      collectCompatSpecs(st.textContent);
      continue;
    }
    var orig = st.textContent || '';
    var next = rewriteCss(orig);
    if (next !== orig) {
      st.textContent = next;
    }
    st.setAttribute('data-wv-compat', '1');
    collectCompatSpecs(next);
  }

  var inlineEls = document.querySelectorAll('[style]');
  for (var j = 0; j < inlineEls.length; j++) {
    var attr = inlineEls[j].getAttribute('style') || '';
    var nextAttr = rewriteCss(attr);
    if (nextAttr !== attr) {
      inlineEls[j].setAttribute('style', nextAttr);
    }
  }

  function matchesMedia(media) {
    if (!media) return true;
    try {
      return !window.matchMedia || window.matchMedia(media).matches;
    } catch (e) {
      return true;
    }
  }

  function applyAspectRatios() {
    if (!needsAspectRatio || !aspectSpecs.length) return;
    var byEl = new Map();
    for (var s = 0; s < aspectSpecs.length; s++) {
      var spec = aspectSpecs[s];
      if (!matchesMedia(spec.media)) continue;
      var els;
      try {
        els = document.querySelectorAll(spec.selector);
      } catch (e) {
        continue;
      }
      for (var k = 0; k < els.length; k++) {
        if (els[k] instanceof HTMLElement) {
          byEl.set(els[k], spec.ratio);
        }
      }
    }
    var changed = false;
    byEl.forEach(function(ratio, el) {
      var prevW = el.getAttribute('data-wv-ar-w');
      var prevH = el.getAttribute('data-wv-ar-h');
      if (el.getAttribute('data-wv-ar') === '1') {
        el.style.width = '';
        el.style.height = '';
        el.style.flexShrink = '';
      }
      var rect = el.getBoundingClientRect();
      var availW = 0;
      var availH = 0;
      if (el.parentElement) {
        var pcs = window.getComputedStyle(el.parentElement);
        availW = el.parentElement.clientWidth - (parseFloat(pcs.paddingLeft) || 0) - (parseFloat(pcs.paddingRight) || 0);
        availH = el.parentElement.clientHeight - (parseFloat(pcs.paddingTop) || 0) - (parseFloat(pcs.paddingBottom) || 0);
      }
      var appliedW = 0;
      var appliedH = 0;
      if (rect.height > 1 && rect.width <= 1) {
        var targetW = availW > 0 ? Math.min(availW, rect.height * ratio) : rect.height * ratio;
        var targetH = targetW / ratio;
        el.style.width = targetW + 'px';
        el.style.height = targetH + 'px';
        el.style.flexShrink = '0';
        el.setAttribute('data-wv-ar', '1');
        appliedW = targetW;
        appliedH = targetH;
      } else if (rect.width > 1 && rect.height <= 1) {
        var targetH2 = availH > 0 ? Math.min(availH, rect.width / ratio) : rect.width / ratio;
        var targetW2 = targetH2 * ratio;
        el.style.width = targetW2 + 'px';
        el.style.height = targetH2 + 'px';
        el.style.flexShrink = '0';
        el.setAttribute('data-wv-ar', '1');
        appliedW = targetW2;
        appliedH = targetH2;
      } else {
        el.removeAttribute('data-wv-ar');
        el.removeAttribute('data-wv-ar-w');
        el.removeAttribute('data-wv-ar-h');
        return;
      }
      var nextW = String(Math.round(appliedW));
      var nextH = String(Math.round(appliedH));
      if (nextW !== prevW || nextH !== prevH) {
        el.setAttribute('data-wv-ar-w', nextW);
        el.setAttribute('data-wv-ar-h', nextH);
        changed = true;
      }
    });
    if (changed && !window.__wvCompatResizing) {
      window.__wvCompatResizing = true;
      try {
        window.dispatchEvent(new Event('resize'));
      } finally {
        window.__wvCompatResizing = false;
      }
    }
  }

  function applyFlexGaps() {
    if (!needsFlexGap || !gapSpecs.length) return;
    var touched = [];
    for (var s = 0; s < gapSpecs.length; s++) {
      var spec = gapSpecs[s];
      if (!matchesMedia(spec.media)) continue;
      var els;
      try {
        els = document.querySelectorAll(spec.selector);
      } catch (e) {
        continue;
      }
      for (var k = 0; k < els.length; k++) {
        var el = els[k];
        var cs;
        try {
          cs = window.getComputedStyle(el);
        } catch (e) {
          continue;
        }
        if (!cs || cs.display.indexOf('flex') === -1) continue;
        touched.push({ el: el, gap: spec.gap, isRow: cs.flexDirection.indexOf('row') === 0 });
      }
    }
    var byEl = new Map();
    for (var t = 0; t < touched.length; t++) {
      byEl.set(touched[t].el, touched[t]);
    }
    byEl.forEach(function(item) {
      var el = item.el;
      var seenVisible = false;
      for (var c = 0; c < el.children.length; c++) {
        var child = el.children[c];
        if (!(child instanceof HTMLElement)) continue;
        var childCs = window.getComputedStyle(child);
        if (childCs.display === 'none' || childCs.position === 'absolute' || childCs.position === 'fixed') {
          continue;
        }
        if (!seenVisible) {
          seenVisible = true;
          child.style.marginTop = '';
          child.style.marginLeft = '';
        } else if (item.isRow) {
          child.style.marginTop = '';
          child.style.marginLeft = item.gap;
        } else {
          child.style.marginLeft = '';
          child.style.marginTop = item.gap;
        }
      }
    });
  }

  function applyAllCompat() {
    if (window.__wvCompatApplying) return;
    window.__wvCompatApplying = true;
    try {
      applyAspectRatios();
      applyFlexGaps();
    } finally {
      window.__wvCompatApplying = false;
    }
  }

  var pendingFetches = (window.__wvCompatFetches = window.__wvCompatFetches || []);
  var links = document.querySelectorAll('link[rel="stylesheet"]');
  for (var l = 0; l < links.length; l++) {
    (function(link) {
      if (link.getAttribute('data-wv-compat') === '1' || !link.href) return;
      link.setAttribute('data-wv-compat', '1');
      var p = fetch(link.href)
        .then(function(r) { return r.ok ? r.text() : ''; })
        .then(function(css) {
          if (!css) return;
          var converted = rewriteCss(css);
          collectCompatSpecs(converted);
          var replacement = document.createElement('style');
          replacement.setAttribute('data-wv-compat', '1');
          replacement.textContent = converted;
          if (link.parentNode) {
            link.parentNode.insertBefore(replacement, link.nextSibling);
            link.disabled = true;
          }
          applyAllCompat();
        })
        .catch(function() {});
      pendingFetches.push(p);
    })(links[l]);
  }
  window.__wvCompatReady = pendingFetches.length ? Promise.all(pendingFetches) : Promise.resolve();

  applyAllCompat();
  if (!window.__wvCompatBound) {
    window.__wvCompatBound = true;
    window.addEventListener('resize', function() {
      if (window.__wvCompatResizing || window.__wvCompatApplying) return;
      applyAllCompat();
    });
    var root = document.getElementById('root') || document.body;
    if (root && typeof MutationObserver !== 'undefined') {
      new MutationObserver(function() {
        if (window.__wvCompatApplying) return;
        applyAllCompat();
      }).observe(root, { childList: true, attributes: true, attributeFilter: ['class', 'style'] });
    }
  }
})();
"""
  }
}
