/*
 * Runs one pooled web widget's WebView: it injects two page scripts, limits which requests and
 * navigations the widget may make, and reports load, certificate and renderer failures back to the
 * pool. Each instance is bound to one pool entry, and most callbacks first ask the pool whether
 * that entry is still alive for the given view, so late callbacks from a replaced or destroyed
 * WebView return early. Both scripts are injected when the page first becomes visible and again
 * when it finishes; only the second injection's completion hands the entry to the pool to wait for
 * content and take a snapshot. Requests to the local asset host are checked against the entry's
 * own key; a local widget's index page is served after CSS compatibility rewriting, and every
 * other asset goes to the pool's loader.
 */
package com.velrelia.launcher.webwidgets

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection

/**
 * Holds the entry it serves and the pool it reports to; the pool supplies the liveness check, the
 * asset loader, the context for file lookups and the error and lifecycle callbacks used below.
 */
class EntryWebViewClient(
    private val entry: WebWidgetPool.Entry,
    private val pool: WebWidgetPool,
) : WebViewClient() {

    companion object {
        // Records whether the page touches the Gamepad API (getGamepads, gamepad events or handlers).
        private val PAGE_HELPER_JS = "\n" + """
            (function() {
              if (window.__wvGamepadProbeInstalled) return;
              window.__wvGamepadProbeInstalled = true;
              if (typeof window.__wvGamepadApiUsed !== 'boolean') {
                window.__wvGamepadApiUsed = false;
              }
              try {
                if (typeof navigator !== 'undefined' && typeof navigator.getGamepads === 'function') {
                  var origGetGamepads = navigator.getGamepads;
                  var wrappedGetGamepads = function() {
                    window.__wvGamepadApiUsed = true;
                    return origGetGamepads.apply(this || navigator, arguments);
                  };
                  try {
                    Object.defineProperty(navigator, 'getGamepads', {
                      value: wrappedGetGamepads,
                      configurable: true,
                      writable: true
                    });
                  } catch (e) {
                    navigator.getGamepads = wrappedGetGamepads;
                  }
                }
              } catch (e) {}
              try {
                var markGamepadEvent = function(type) {
                  if (type === 'gamepadconnected' || type === 'gamepaddisconnected') {
                    window.__wvGamepadApiUsed = true;
                  }
                };
                var wrapAddEventListener = function(target) {
                  if (!target || typeof target.addEventListener !== 'function') return;
                  var origAdd = target.addEventListener;
                  if (origAdd.__wvWrappedGamepad) return;
                  var wrappedAdd = function(type, listener, options) {
                    markGamepadEvent(type);
                    return origAdd.apply(this, arguments);
                  };
                  wrappedAdd.__wvWrappedGamepad = true;
                  target.addEventListener = wrappedAdd;
                };
                var proto = typeof EventTarget !== 'undefined' && EventTarget.prototype;
                if (proto) wrapAddEventListener(proto);
                if (!proto || window.addEventListener !== proto.addEventListener) {
                  wrapAddEventListener(window);
                }
                var hookHandlerProp = function(prop) {
                  var desc = Object.getOwnPropertyDescriptor(window, prop) ||
                    (typeof Window !== 'undefined' && Window.prototype ? Object.getOwnPropertyDescriptor(Window.prototype, prop) : null);
                  if (desc && desc.configurable && typeof desc.set === 'function') {
                    Object.defineProperty(window, prop, {
                      configurable: true,
                      enumerable: desc.enumerable,
                      get: function() {
                        return desc.get ? desc.get.call(this) : null;
                      },
                      set: function(fn) {
                        if (typeof fn === 'function') {
                          window.__wvGamepadApiUsed = true;
                        }
                        return desc.set.call(this, fn);
                      }
                    });
                  }
                };
                hookHandlerProp('ongamepadconnected');
                hookHandlerProp('ongamepaddisconnected');
              } catch (e) {}
            })();
        """.trimIndent() + "\n"

        // Polyfills container units, inset, flex gap and aspect-ratio on WebViews that lack them.
        private val COMPAT_JS = "\n" + """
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
                        gapSpecs.push({ selector: header, gap: rewriteCss(gapMatch[1].trim()).split(/\s+(?![^(]*\))/), media: currentMedia });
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
                      child.style.marginLeft = item.gap[item.gap.length - 1];
                    } else {
                      child.style.marginLeft = '';
                      child.style.marginTop = item.gap[0];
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
        """.trimIndent() + "\n"

        /**
         * Called from the compat script's evaluation callback, which can arrive after the entry
         * was replaced or its view discarded, so the liveness check comes first; only a live entry
         * is passed on to the pool to await content readiness and take a snapshot.
         */
        private fun handlePageFinished(
            pool: WebWidgetPool,
            entry: WebWidgetPool.Entry,
            view: WebView,
        ) {
            if (!pool.isEntryAlive(entry, view)) return
            pool.awaitContentReadyThenSnapshot(entry, view)
        }
    }

    /**
     * Injecting at first commit lets the polyfills act before the page is fully loaded;
     * onPageFinished injects both scripts again, and the guards inside them keep that second run
     * from double-wrapping or double-binding. about:blank loads and views that no longer belong to
     * this entry are skipped.
     */
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        if (view == null || !pool.isEntryAlive(entry, view) || url == "about:blank") return
        view.evaluateJavascript(PAGE_HELPER_JS, null)
        // When the engine lacks aspect-ratio, the compat script sizes the matched elements itself.
        // An element with ratio 16 / 9 that is 90px tall but at most 1px wide gets width
        // min(parent content width, 160) and height width / 9 * 16 inverted, so 160 by 90 when the
        // parent is wide enough, plus flex-shrink 0. If any rounded size changed, it dispatches
        // one resize event, and a flag stops its own resize listener from running again.
        view.evaluateJavascript(COMPAT_JS, null)
    }

    /**
     * Only requests to the local asset host are handled here; a null result lets WebView fetch the
     * resource itself.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return null
        // Lowercasing and dropping trailing dots make APPASSETS.androidplatform.net. match the
        // same host as the plain form.
        val host = uri.host?.lowercase()?.trimEnd('.')
        if (host != "appassets.androidplatform.net") return null
        // Only localHtml entries carry a key for their own files; for any other kind, the
        // validator gets null.
        val sourceKey =
            when (entry.sourceKind) {
                "localHtml" -> entry.localKey
                else -> null
            }
        // Asset requests outside the widget's own files are refused.
        if (!WebWidgetUrlValidator.isLocalAssetRequest(uri, sourceKey)) {
            // Refused requests get a 403 with an empty plain-text body instead of null, so WebView
            // does not fall back to loading them itself.
            return WebResourceResponse("text/plain", "utf-8", HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", emptyMap(), "".byteInputStream())
        }
        // The key is sanitized before it forms a path, so the comparison below and the file lookup
        // use the same segment; a key that sanitizes to clock gives /web-widgets/clock/index.html.
        val sanitizedKey = sourceKey?.let { WebWidgetStorage.sanitizeKeySegment(it) }
        val localIndexPath = sanitizedKey?.let { "/web-widgets/$it/index.html" }
        // encodedPath excludes the query, so index.html?x=1 still matches, while a differently
        // percent-encoded path does not.
        if (sanitizedKey != null && uri.encodedPath == localIndexPath) {
            val indexFile = WebWidgetStorage.indexFile(pool.context, sanitizedKey)
            // If the index file is missing, the request falls through to the asset loader below
            // rather than failing here.
            if (indexFile != null && indexFile.isFile) {
                // The whole page is read as UTF-8 and passed through the CSS compatibility
                // transform before it is served, so inline styles are already rewritten when the
                // page first parses; the injected scripts handle what is added later.
                val html = indexFile.readText(Charsets.UTF_8)
                val transformedHtml = WebWidgetCssCompat.transformHtmlOrCss(html)
                val bytes = transformedHtml.toByteArray(Charsets.UTF_8)
                return WebResourceResponse("text/html", "utf-8", bytes.inputStream())
            }
        }
        // Every other permitted asset path, including the index of a non-local entry, is served by
        // the pool's loader, and its result, which may be null, is returned as is.
        return pool.assetLoader.shouldInterceptRequest(uri)
    }

    /**
     * Navigation is allowed or blocked using the same source key rule as resource requests, so a
     * local widget is checked against its own files.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        val sourceKey =
            when (entry.sourceKind) {
                "localHtml" -> entry.localKey
                else -> null
            }
        // Returning true cancels the navigation in this WebView, so any URL the validator rejects,
        // including a null one, simply does not load.
        return !WebWidgetUrlValidator.isAllowedNavigationUrl(url, sourceKey)
    }

    /**
     * This runs before the page has content; about:blank loads and stale views are ignored so they
     * cannot clear the state of the current entry.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (!pool.isEntryAlive(entry, view)) return
        if (url == null || url == "about:blank") return
        // A real navigation on an entry that was already ready clears that state through the pool;
        // an entry that is not yet ready is left as it is.
        if (entry.isReady) {
            pool.resetReadyState(entry)
        }
    }

    /**
     * Same guards as onPageCommitVisible; the helper script is queued first, so it runs before the
     * compat script on this pass.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        if (view == null || !pool.isEntryAlive(entry, view) || url == "about:blank") return
        // In flex containers matched by a gap rule, the compat script turns gap into margins: with
        // gap: 8px 16px in a row container, each visible child after the first gets margin-left
        // 16px, and in a column container margin-top 8px; hidden, absolute and fixed children are
        // skipped, and the first visible child has both margins cleared.
        view.evaluateJavascript(PAGE_HELPER_JS, null)
        // The callback fires once the compat script's synchronous pass has run, so readiness and
        // snapshotting start after inline and style-element CSS has been rewritten; fetches of
        // linked stylesheets may still be pending and are tracked in window.__wvCompatReady.
        view.evaluateJavascript(COMPAT_JS) { _ -> handlePageFinished(pool, entry, view) }
    }

    /**
     * Only failures of the page itself are reported; errors for images, scripts or other
     * subresources are ignored here.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        if (!pool.isEntryAlive(entry, view) || request?.isForMainFrame != true) return
        // A null or blank description from WebView is replaced with a generic message, so the pool
        // always gets readable text.
        val message = error?.description?.toString()?.takeIf { it.isNotBlank() } ?: "Failed to load widget"
        pool.onWidgetError(entry.widgetId, message)
    }

    /**
     * Any certificate error ends the load, with no option to proceed.
     */
    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        // The handler is cancelled before the liveness check, so it is resolved even when the
        // callback belongs to a stale view and nothing is reported.
        handler?.cancel()
        if (!pool.isEntryAlive(entry, view)) return
        pool.onWidgetError(entry.widgetId, "SSL certificate validation failed")
    }

    /**
     * Returning true tells WebView the crash was handled, which keeps the app process alive; every
     * path here returns true.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // A stale view's renderer loss is still claimed as handled, but it does not touch the
        // current entry.
        if (!pool.isEntryAlive(entry, view)) return true
        val widgetId = entry.widgetId
        // The order matters: the error is reported while the entry still exists, then the entry is
        // destroyed, then the pool is told the widget is gone, with the widget id read once
        // beforehand.
        pool.onWidgetError(widgetId, "Web widget renderer stopped")
        pool.destroyEntry(widgetId)
        pool.onWidgetDestroyed(widgetId)
        return true
    }
}
