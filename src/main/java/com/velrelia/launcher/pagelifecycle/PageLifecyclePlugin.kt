package com.velrelia.launcher.pagelifecycle

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.launcher.diagnosticlog.DiagnosticTrail
import com.getcapacitor.Plugin
import com.getcapacitor.WebViewListener
import com.getcapacitor.annotation.CapacitorPlugin
import com.velrelia.launcher.dualdisplay.SecondarySurface

/**
 * Keeps the splash drawable over the WebView until the page renders, takes the
 * WebView out of its parent while the activity is stopped (unless the secondary
 * surface keeps it on screen) and drives the [RendererWatchdog].
 */
@CapacitorPlugin(name = "PageLifecycle")
class PageLifecyclePlugin: Plugin(), SecondarySurface.BrowserAttachment {

	private var bootCover: View? = null
	private var detachedFrom: ViewGroup? = null
	private var detachedIndex = 0
	private var detachedParams: ViewGroup.LayoutParams? = null

	private val renderedListener = object: WebViewListener() {
		override fun onPageCommitVisible(webView: WebView, url: String) {
			removeBootCover()
			RendererWatchdog.onPageRendered(context.applicationContext)
		}

		override fun onPageLoaded(webView: WebView) {
			removeBootCover()
			RendererWatchdog.onPageRendered(context.applicationContext)
		}

		override fun onReceivedError(webView: WebView) {
			// No visible commit is coming, so the cover must not stay up.
			removeBootCover()
		}
	}

	private fun detachWebView() {
		// Already detached: return early so a second stop does not overwrite the saved parent,
		// index and params.
		if (detachedFrom != null) return
		val webView = bridge.webView
		val parent = webView.parent as? ViewGroup
		if (parent == null) {
			DiagnosticTrail.record("webview_detach_skipped", "reason=no_parent ${surfaceFields()}")
			return
		}
		// Saved before removal so attachBrowserView can put the WebView back in the same slot with
		// the same layout.
		detachedIndex = parent.indexOfChild(webView)
		detachedParams = webView.layoutParams
		detachedFrom = parent
		parent.removeView(webView)
		DiagnosticTrail.record("webview_detached", surfaceFields())
	}

	/**
	 * Paints the app's "splash" drawable above the WebView, filling its parent,
	 * until the page renders or fails.
	 */
	private fun installBootCover() {
		if (bootCover != null) return
		if (activity.isFinishing || activity.isDestroyed) return
		val identifier = context.resources.getIdentifier(
			"splash", "drawable", context.packageName,
		)
		// getIdentifier returns 0 when the package has no such drawable; then no cover is shown.
		if (identifier == 0) return
		val parent = bridge.webView.parent as? ViewGroup ?: return
		val drawable = activity.getDrawable(identifier) ?: return
		val cover = View(activity)
		cover.background = drawable
		cover.isClickable = false
		cover.isFocusable = false
		cover.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
		// Added last and without an index, so the cover draws above the WebView.
		parent.addView(
			cover,
			ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
			),
		)
		bootCover = cover
	}

	private fun removeBootCover() {
		val cover = bootCover ?: return
		// Commit and load can both fire; after the first, bootCover is null and later calls return
		// early.
		bootCover = null
		(cover.parent as? ViewGroup)?.removeView(cover)
	}

	/** Names the host of the bridge: its fragment if there is one, else the activity. */
	private fun surfaceFields(): String {
		val surface = (bridge.fragment ?: activity).javaClass
		return "surface=${surface.simpleName}"
	}

	override fun attachBrowserView() {
		val parent = detachedFrom ?: return
		// Saved state is cleared before the has-parent check, so a skipped attach is not retried
		// on the next start.
		detachedFrom = null
		val params = detachedParams
		detachedParams = null

		val webView = bridge.webView
		if (webView.parent != null) {
			DiagnosticTrail.record("webview_attach_skipped", "reason=has_parent ${surfaceFields()}")
			return
		}
		// The parent may have fewer children than at detach time; clamping keeps addView in range,
		// e.g. saved index 3 with 2 children inserts at 2.
		val i = detachedIndex.coerceIn(0, parent.childCount)
		if (params != null) parent.addView(webView, i, params) else parent.addView(webView, i)
		webView.requestFocus()
		DiagnosticTrail.record("webview_reattached", surfaceFields())
	}

	override fun handleOnDestroy() {
		removeBootCover()
		detachedFrom = null
		detachedParams = null
		RendererWatchdog.disarm()
		// Removed so the listener no longer calls into a destroyed plugin.
		bridge.removeWebViewListener(renderedListener)
		super.handleOnDestroy()
	}

	override fun handleOnPause() {
		RendererWatchdog.disarm()
		super.handleOnPause()
	}

	override fun handleOnResume() {
		super.handleOnResume()
		// Armed under the same condition as the boot cover; handleOnPause disarms it again.
		if (bridge.fragment == null) RendererWatchdog.arm(activity)
	}

	override fun handleOnStart() {
		super.handleOnStart()
		attachBrowserView()
	}

	override fun handleOnStop() {
		if (SecondarySurface.staysOnScreen(bridge)) {
			DiagnosticTrail.record(
				"webview_detach_skipped",
				"reason=on_screen ${surfaceFields()}",
			)
		} else {
			detachWebView()
		}
		super.handleOnStop()
	}

	override fun load() {
		// The listener and the cover view are set up on the main thread.
		bridge.executeOnMainThread {
			bridge.addWebViewListener(renderedListener)
			// Cover only a page that has not rendered yet in an activity-hosted bridge.
			if (bridge.fragment == null && !RendererWatchdog.hasRendered()) {
				installBootCover()
			}
		}
	}
}
