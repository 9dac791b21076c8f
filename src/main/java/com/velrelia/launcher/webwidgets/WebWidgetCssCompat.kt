/*
 * Rewrites container-query units, @container rules and zero inset shorthands into viewport units,
 * @media rules and the four side properties, and holds JavaScript snippets for a web view.
 * transformHtmlOrCss applies that rewrite to a string. RUNTIME_COMPAT_JS repeats the rewrite
 * inside the page and also emulates flex gap and aspect-ratio. AWAIT_READY_JS answers a port
 * handshake once the runtime's __wvCompatReady promise settles. GAMEPAD_PROBE_JS records gamepad
 * API use in a window flag that CHECK_GAMEPAD_API_JS reads back, and the snippets share state only
 * through __wv-prefixed window properties.
 */
package com.velrelia.launcher.webwidgets

object WebWidgetCssCompat {
    /**
     * Group 1 keeps the signed decimal number, while the unit and any whitespace before it are
     * dropped, so "-2.5 cqmin" becomes "-2.5vmin".
     */
    private val CQMIN_NUM = """(-?\d+(?:\.\d+)?)\s*cqmin\b""".toRegex()
    private val CQMAX_NUM = """(-?\d+(?:\.\d+)?)\s*cqmax\b""".toRegex()
    /**
     * Inline and block sizes are treated as width and height, so "10cqi" becomes "10vw" and,
     * through the next field, "10cqb" becomes "10vh".
     */
    private val CQW_NUM = """(-?\d+(?:\.\d+)?)\s*cq[wi]\b""".toRegex()
    private val CQH_NUM = """(-?\d+(?:\.\d+)?)\s*cq[hb]\b""".toRegex()
    /**
     * The *_STR patterns catch a unit that stands alone right after a quote or backtick, as in a
     * script string like 'cqmin'. Group 1 puts the quote back, so 'cqh' becomes 'vh'.
     */
    private val CQMIN_STR = """(['"`])cqmin\b""".toRegex()
    private val CQMAX_STR = """(['"`])cqmax\b""".toRegex()
    private val CQW_STR = """(['"`])cq[wi]\b""".toRegex()
    private val CQH_STR = """(['"`])cq[hb]\b""".toRegex()
    private val AT_CONTAINER = """@container\s*\(""".toRegex()
    /**
     * Only a zero value (0 or 0px) that ends at ; or } matches, so "inset: 0 0" is untouched.
     * Group 1 must be the start, a brace, a semicolon or whitespace, which keeps hyphenated names
     * like "x-inset" out. Group 2 keeps the terminator, so "a{inset:0px}" becomes
     * "a{top:0;right:0;bottom:0;left:0}".
     */
    private val INSET_ZERO = """(^|[{;\s])inset\s*:\s*0(?:px)?\s*([;}])""".toRegex()

    fun transformHtmlOrCss(input: String): String {
        // Nothing to rewrite without container-query units, @container rules or inset
        if (!input.contains("cq") && !input.contains("@container") && !input.contains("inset")) {
            // This is a plain substring test, so a word such as "acquire" passes it. None of the
            // patterns then match, and the text comes back unchanged.
            return input
        }
        var s = input
        // The order among these four does not matter, because the unit spellings cqmin, cqmax,
        // cq[wi] and cq[hb] never overlap.
        s = s.replace(CQMIN_NUM, "$1vmin")
        s = s.replace(CQMAX_NUM, "$1vmax")
        s = s.replace(CQW_NUM, "$1vw")
        s = s.replace(CQH_NUM, "$1vh")
        s = s.replace(CQMIN_STR, "$1vmin")
        s = s.replace(CQMAX_STR, "$1vmax")
        s = s.replace(CQW_STR, "$1vw")
        s = s.replace(CQH_STR, "$1vh")
        s = s.replace(AT_CONTAINER, "@media (")
        // $1 and $2 restore the delimiters the match consumed; without them, neighbouring
        // declarations would run together.
        s = s.replace(INSET_ZERO, "$1top:0;right:0;bottom:0;left:0$2")
        return s
    }

    /**
     * Evaluates to true only after GAMEPAD_PROBE_JS has seen the page call navigator.getGamepads,
     * add a gamepadconnected or gamepaddisconnected listener, or assign a function to
     * ongamepadconnected or ongamepaddisconnected. Boolean() turns a flag that was never set into
     * false instead of undefined.
     */
    const val CHECK_GAMEPAD_API_JS = "Boolean(window.__wvGamepadApiUsed)"

    /**
     * Installs at most once per window via __wvGamepadProbeInstalled and keeps an existing boolean
     * flag, so injecting it again does not reset the flag. The wrappers still call the original
     * getGamepads and addEventListener. addEventListener is wrapped on EventTarget.prototype, and
     * on window only when window has its own copy; the __wvWrappedGamepad mark stops double
     * wrapping. Handler properties are redefined only when their descriptor is configurable and
     * has a setter. Each step sits in try/catch, so a failure leaves the flag as it was.
     */
    const val GAMEPAD_PROBE_JS = """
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
"""

    /**
     * Listens in the capture phase for a message whose data is '__WV_READY_PORT__' and that
     * carries a port, and stops its propagation so page listeners never see it. __wvCompatReady is
     * read when that message arrives, not at install time, and a missing promise counts as
     * settled. Whether it fulfils or rejects, 'ready' is posted after two animation frames, so at
     * least one frame is drawn in between. Running the snippet again removes the earlier listener
     * kept in __wvAwaitReadyPort, and the listener removes itself after one handshake.
     */
    const val AWAIT_READY_JS = """
(function() {
  if (window.__wvAwaitReadyPort) {
    window.removeEventListener('message', window.__wvAwaitReadyPort, true);
  }
  function onPort(event) {
    if (!event || event.data !== '__WV_READY_PORT__' || !event.ports || !event.ports[0]) {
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
"""

    /**
     * Returns early, setting __wvCompatReady if unset, when CSS.supports reports every feature;
     * flex gap is never tested and simply follows the inset result. Unmarked style elements and
     * all inline styles are rewritten. Each linked stylesheet is fetched and rewritten into a
     * style element after the link, which is then disabled, and __wvCompatReady waits on every
     * fetch, with failures resolving too. An aspect-ratio element with one side at most 1px is
     * sized from the other: height 200, ratio 16/9 and 300px free give 300 by 168.75. Gap becomes
     * margins on children after the first visible one, and resizes and DOM changes re-run this.
     */
    const val RUNTIME_COMPAT_JS = """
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
"""
}
