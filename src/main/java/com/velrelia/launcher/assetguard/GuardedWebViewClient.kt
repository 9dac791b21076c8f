/*
 * Decides, for each WebView request, whether to answer from the APK itself or let Capacitor's
 * BridgeWebViewClient resolve it, then adjusts Capacitor's result. GET requests to the app host
 * under `/assets/` with a known extension and no Range header are opened as `public` plus the path
 * and served with immutable cache headers. Capacitor's 2xx `/assets/` responses get the same
 * headers. For the shell paths `/`, empty and `/index.html`, the registered boot snapshot is
 * embedded as a script after the first `</style>`. Any RuntimeException becomes an empty 404.
 */
package com.velrelia.launcher.assetguard

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException

/**
 * WebView client that serves bundled static assets directly from the APK and
 * forwards other requests through Capacitor, injecting the boot snapshot into
 * the app shell.
 */
internal class GuardedWebViewClient(
  private val bridgeRef: Bridge,
) : BridgeWebViewClient(bridgeRef) {
  private companion object {
    const val TAG = "AssetGuard"

    /** The boot script is inserted right after the first closing style tag. */
    const val STYLE_CLOSE_TAG = "</style>"
  }

  /** Empty plain-text 404 response. */
  private fun notFound(): WebResourceResponse =
    WebResourceResponse(
      "text/plain",
      "utf-8",
      HttpURLConnection.HTTP_NOT_FOUND,
      "Not Found",
      emptyMap<String, String>(),
      ByteArrayInputStream(ByteArray(0)),
    )

  /** Serves bundled assets directly and injects the boot snapshot into the app shell. */
  @Suppress("DEPRECATION")
  override fun shouldInterceptRequest(
    view: WebView,
    request: WebResourceRequest,
  ): WebResourceResponse? {
    try {
      val uri = request.url
      val path = uri.path
      val isAppHost = uri.host.equals(bridgeRef.host, ignoreCase = true)
      if (isAppHost &&
        isSafeBundledAssetPath(path) &&
        request.method.equals("GET", ignoreCase = true)) {
        // A Range header leaves mimeType null, so partial-content requests skip direct serving and
        // go to Capacitor instead.
        val hasRange = request.requestHeaders?.keys
          ?.any { it.equals("Range", ignoreCase = true) } == true
        val mimeType = if (hasRange) null else mimeTypeForAssetPath(path!!)
        if (mimeType != null) {
          val input = try {
            // For example, `/assets/app.js` opens `public/assets/app.js`. A missing file answers
            // 404 without asking Capacitor, while any other IOException yields null and falls
            // through to Capacitor.
            bridgeRef.activity.assets.open("public${path}")
          } catch (e: FileNotFoundException) {
            Log.e(TAG, "missing bundled asset: $uri", e)
            return notFound()
          } catch (e: IOException) {
            null
          }
          if (input != null) {
            return WebResourceResponse(
              mimeType,
              encodingForMimeType(mimeType),
              HttpURLConnection.HTTP_OK,
              "OK",
              immutableAssetHeaders(uri.lastPathSegment ?: path!!),
              input,
            )
          }
        }
      }

      val assetResolved = super.shouldInterceptRequest(view, request)
      if (assetResolved == null) {
        return null
      }
      if (!isAppHost) {
        return assetResolved
      }
      val status = assetResolved.statusCode
      // `&&` binds tighter than `||`, so this branch takes every non-2xx status and every 2xx path
      // other than the three shell paths. For example, a 200 for `/about` is returned unchanged.
      if (status !in 200..299 || path != "/" && path != "" &&
        path != "/index.html") {
        if (status in 200..299 && path?.startsWith("/assets/") == true) {
          // Copies the headers into a mutable map before four of them are overridden.
          val assetHeaders = HashMap(assetResolved.responseHeaders ?: emptyMap<String, String>())
          val assetFile = uri.lastPathSegment ?: path
          assetHeaders["Cache-Control"] = "public, max-age=31536000, immutable"
          assetHeaders["Date"] = "Mon, 01 Jan 2024 00:00:00 GMT"
          assetHeaders["Last-Modified"] = "Mon, 01 Jan 2024 00:00:00 GMT"
          assetHeaders["ETag"] = "\"$assetFile\""
          assetResolved.setResponseHeaders(assetHeaders)
        }
        // Only the app shell receives the boot snapshot.
        return assetResolved
      }

      // With no provider, a null snapshot or a provider that throws its declared JSONException,
      // the shell is returned as produced.
      val snapshotJson = try {
        AssetGuardPlugin.snapshotJsonFor(bridgeRef)
      } catch (error: JSONException) {
        null
      } ?: return assetResolved
      // `use` reads the whole body and closes the stream, so from here on the result must be a new
      // response that carries the bytes.
      val html = assetResolved.data
        ?.use { String(it.readBytes(), Charsets.UTF_8) }
        ?: return assetResolved

      // Escaping `</` stops a value such as `</script>` from ending the element early, so it
      // becomes `<\/script>`. U+2028 and U+2029 are escaped because they can break JavaScript
      // string literals.
      val boot = "<script>window.__VELRELIA_BOOT__=" +
        snapshotJson
          .replace("</", "<\\/")
          .replace("\u2028", "\\u2028")
          .replace("\u2029", "\\u2029") +
        ";</script>"
      // With no `</style>`, the page is rebuilt without the script.
      val close = html.indexOf(STYLE_CLOSE_TAG)
      val decorated =
        if (close >= 0) {
          val insertAt = close + STYLE_CLOSE_TAG.length
          html.substring(0, insertAt) + boot + html.substring(insertAt)
        } else {
          html
        }
      val outputBytes = decorated.toByteArray(Charsets.UTF_8)

      // The status and headers are kept, and an empty reason phrase becomes OK.
      return WebResourceResponse(
        assetResolved.mimeType ?: "text/html",
        assetResolved.encoding ?: "utf-8",
        status,
        assetResolved.reasonPhrase?.takeIf { it.isNotEmpty() } ?: "OK",
        assetResolved.responseHeaders ?: emptyMap<String, String>(),
        ByteArrayInputStream(outputBytes),
      )
    } catch (error: RuntimeException) {
      // Catches failures from either path, so the WebView receives a 404 instead of an exception.
      Log.e(TAG, "refused a resource that could not be opened: ${request.url}", error)
      return notFound()
    }
  }
}
