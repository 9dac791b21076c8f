package com.velrelia.launcher.webwidgets

import android.net.Uri
import java.net.URI

/**
 * URL rules for widget WebViews. A remote widget may show any http(s) page with a host and no
 * user info; a local widget may reach only its own folder on the asset-loader host.
 */
object WebWidgetUrlValidator {
    private const val ASSET_HOST = "appassets.androidplatform.net"

    // Returns the trimmed, dot-segment-normalised URL with a lower-case scheme, or null when it
    // is not an http(s) URL with a host.
    fun normalizeAndValidateRemoteUrl(url: String?): String? {
        val trimmed = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val parsed = try {
            URI(trimmed).normalize()
        } catch (e: Exception) {
            return null
        }
        val scheme = parsed.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (parsed.host.isNullOrBlank() || parsed.rawUserInfo != null) return null
        // The asset-loader host belongs to local widgets only.
        if (parsed.host.lowercase().trimEnd('.') == ASSET_HOST) return null
        return scheme + parsed.toString().substring(parsed.scheme.length)
    }

    fun isAllowedRemoteViewerUrl(url: String): Boolean = normalizeAndValidateRemoteUrl(url) != null

    // A local widget may navigate inside its own folder; any widget may navigate to a remote
    // page that a remote widget could show.
    fun isAllowedNavigationUrl(url: String?, sourceKey: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        if (uri.host?.lowercase()?.trimEnd('.') == ASSET_HOST) {
            return isLocalAssetRequest(uri, sourceKey)
        }
        return isAllowedRemoteViewerUrl(url)
    }

    // True only for https requests on the asset host under /web-widgets/<sanitized key>/, with no
    // dot segments or encoded separators that could leave that folder.
    fun isLocalAssetRequest(uri: Uri, sourceKey: String?): Boolean {
        if (sourceKey == null) return false
        val key = WebWidgetStorage.sanitizeKeySegment(sourceKey)
        if (key.isEmpty()) return false
        if (uri.scheme?.lowercase() != "https" || uri.host?.lowercase()?.trimEnd('.') != ASSET_HOST) return false
        if (uri.encodedPath?.startsWith("/web-widgets/$key/") != true) return false
        val segments = uri.pathSegments
        if (segments.size < 3 || segments[0] != "web-widgets" || segments[1] != key) return false
        return segments.drop(2).none { it == "." || it == ".." || it.contains('/') || it.contains('\\') }
    }
}
