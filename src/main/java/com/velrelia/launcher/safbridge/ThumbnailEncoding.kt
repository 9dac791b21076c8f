package com.velrelia.launcher.safbridge

import android.graphics.Bitmap

/**
 * Compression settings for a stored thumbnail: format, quality and file extension.
 */
data class ThumbnailEncoding(
    val format: Bitmap.CompressFormat,
    val quality: Int,
    val extension: String,
)
