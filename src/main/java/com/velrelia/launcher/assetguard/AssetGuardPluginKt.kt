@file:JvmName("AssetGuardPluginKt")

package com.velrelia.launcher.assetguard

import java.util.Locale

// Fixed HTTP date sent with bundled assets.
private const val FIXED_ASSET_HTTP_DATE = "Mon, 01 Jan 2024 00:00:00 GMT"

/** MIME types inferred only for the static `/assets/` set served by this client. */
private val BUNDLED_ASSET_MIME_TYPES = mapOf(
  "js" to "application/javascript",
  "mjs" to "application/javascript",
  "css" to "text/css",
  "webp" to "image/webp",
  "png" to "image/png",
  "svg" to "image/svg+xml",
  "jpg" to "image/jpeg",
  "jpeg" to "image/jpeg",
  "gif" to "image/gif",
  "woff2" to "font/woff2",
  "woff" to "font/woff",
  "ttf" to "font/ttf",
  "json" to "application/json",
  "mp3" to "audio/mpeg",
  "ogg" to "audio/ogg",
  "wav" to "audio/wav",
  "glb" to "model/gltf-binary",
)

/**
 * Accepts bundled assets only under `/assets/`, rejecting `..` and
 * Windows separators.
 */
fun isSafeBundledAssetPath(path: String?): Boolean =
  path != null &&
    path.startsWith("/assets/") &&
    !path.contains("..") &&
    !path.contains('\\')

/** Returns the inferred MIME type for a bundled asset path, or null when unknown. */
fun mimeTypeForAssetPath(path: String): String? {
  val slash = path.lastIndexOf('/')
  val dot = path.lastIndexOf('.')
  // Rejects names with no extension, a dot only in a directory, or a trailing dot: for
  // "/assets/v1.2/app", dot is 10 and slash is 12, so the result is null.
  if (dot <= slash || dot + 1 >= path.length) return null
  // Locale.ROOT keeps "APP.JS" mapping to application/javascript whatever the default locale is,
  // including Turkish dotted-I rules.
  return BUNDLED_ASSET_MIME_TYPES[path.substring(dot + 1).lowercase(Locale.ROOT)]
}

/** Text, JavaScript, SVG and JSON use UTF-8; other types get no encoding. */
internal fun encodingForMimeType(mimeType: String): String? =
  if (mimeType.startsWith("text/") || mimeType == "application/javascript" ||
    mimeType == "image/svg+xml" || mimeType == "application/json") "utf-8" else null

/**
 * Immutable asset cache policy plus a deterministic validator derived from
 * the asset name.
 */
internal fun immutableAssetHeaders(assetName: String): Map<String, String> = mapOf(
  "Cache-Control" to "public, max-age=31536000, immutable",
  "Date" to FIXED_ASSET_HTTP_DATE,
  "Last-Modified" to FIXED_ASSET_HTTP_DATE,
  "ETag" to "\"$assetName\"",
)
