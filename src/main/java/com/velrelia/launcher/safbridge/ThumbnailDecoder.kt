package com.velrelia.launcher.safbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt

/**
 * Decodes image sources into bitmaps bounded by a pixel budget, and picks the encoding for the resulting
 * thumbnails.
 */
class ThumbnailDecoder(private val context: Context) {

    private fun downloadImage(sourceUrl: String, destination: File) {
        val connection = URL(sourceUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "HomeTiles/1.0")
            val status = connection.responseCode
            // Redirects are followed first, so this checks the final response. Any non-2xx status
            // fails the whole read.
            if (status !in 200..299) throw Exception("Image request failed with HTTP $status")
            connection.inputStream.use { input ->
                destination.outputStream().use { input.copyTo(it, 64 * 1024) }
            }
        } finally {
            connection.disconnect()
        }
    }

    /** JPEG sources carry no alpha, so they can be decoded without an alpha channel. */
    private fun isOpaqueSource(options: BitmapFactory.Options): Boolean = options.outMimeType == "image/jpeg"

    /** Largest power-of-two sample size for which one more halving would leave both sides below the budget
     *  less its tolerated shortfall. */
    private fun sampleSizeFor(srcWidth: Int, srcHeight: Int, budgetPx: Int): Int {
        var sample = 1
        // The 0.94 factor tolerates a 6% shortfall below the budget. Example: 4000x3000 at budget
        // 512 gives a threshold of 481.28. Halving runs 2000, 1000, 500, then 250 falls short, so
        // the sample is 8 and the decode is 500x375.
        while (srcWidth / (sample * 2) >= budgetPx * 0.94 || srcHeight / (sample * 2) >= budgetPx * 0.94) sample *= 2
        return sample
    }

    /** Clamp the longest side to the budget without upscaling (a source already inside it returns untouched).
     *  Replaces the bitmap, freeing the superseded one. */
    private fun scaledToBudget(bitmap: Bitmap, budgetPx: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= budgetPx) return bitmap
        val factor = budgetPx.toDouble() / longest
        // The clamp keeps extreme aspect ratios valid. At budget 512, a 4000x1 bitmap has a factor
        // of 0.128, its height rounds to 0, and it becomes 1.
        val width = (bitmap.width * factor).roundToInt().coerceAtLeast(1)
        val height = (bitmap.height * factor).roundToInt().coerceAtLeast(1)
        val scaled = try {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        } catch (error: OutOfMemoryError) {
            // Free the source before propagating, so a retry has room to allocate
            bitmap.recycle()
            throw error
        }
        // Only a distinct new bitmap lets the input be recycled.
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }

    companion object {
        /** Alpha at which a pixel counts as content for trimming. */
        private const val TRIM_ALPHA_FLOOR = 8

        /** Fraction below the budget that a sampled decode may fall short by. */
        private const val SAMPLE_SHORTFALL = 0.06
    }

    /** Whether any pixel of the bitmap is not fully opaque. */
    fun hasTransparentPixel(bitmap: Bitmap): Boolean {
        if (!bitmap.hasAlpha()) return false
        val w = bitmap.width
        // A single reused row buffer avoids allocating the whole pixel array.
        val row = IntArray(w)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1)
            // `ushr 24` takes the alpha byte of an ARGB pixel.
            for (x in 0 until w) if (row[x] ushr 24 != 0xFF) return true
        }
        return false
    }

    /** Opens the source as a readable file descriptor and hands it to [read]. Remote sources are downloaded to
     *  a temporary file first, which is deleted afterwards. */
    fun <T> readImageSource(sourceUrl: String, read: (FileDescriptor) -> T): T {
        if (sourceUrl.startsWith("http://") || sourceUrl.startsWith("https://")) {
            // The file goes in the cache directory and is deleted in the finally block, even when
            // the download or [read] throws.
            val cacheFile = File.createTempFile("image", null, context.cacheDir)
            return try {
                downloadImage(sourceUrl, cacheFile)
                // [read] must finish with the descriptor before returning: it is closed here, and
                // the file is deleted right after.
                ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY).use { read(it.fileDescriptor) }
            } finally {
                cacheFile.delete()
            }
        } else {
            val descriptor =
                if (sourceUrl.startsWith("content://")) {
                    context.contentResolver.openFileDescriptor(Uri.parse(sourceUrl), "r")
                        ?: throw Exception("Could not open $sourceUrl")
                } else {
                    ParcelFileDescriptor.open(File(sourceUrl.removePrefix("file://")), ParcelFileDescriptor.MODE_READ_ONLY)
                }
            return descriptor.use {
                try {
                    // Seeking by zero at SEEK_CUR moves nothing, but it fails with ErrnoException
                    // on a non-seekable descriptor such as a pipe. Such a source is reported by
                    // name before any decode.
                    Os.lseek(it.fileDescriptor, 0, OsConstants.SEEK_CUR)
                } catch (failure: ErrnoException) {
                    throw Exception("$sourceUrl cannot be read as a file (${failure.message})", failure)
                }
                read(it.fileDescriptor)
            }
        }
    }

    fun decodeSampled(source: FileDescriptor, bounds: BitmapFactory.Options, budgetPx: Int, trimMargins: Boolean): Bitmap {
        // JPEG sources decode as RGB_565, two bytes per pixel instead of four.
        val opaque = isOpaqueSource(bounds)
        var sample = sampleSizeFor(bounds.outWidth, bounds.outHeight, budgetPx)
        while (true) {
            val bounded = BitmapFactory.Options().apply {
                inSampleSize = sample
                if (opaque) inPreferredConfig = Bitmap.Config.RGB_565
            }
            try {
                val decoded = BitmapFactory.decodeFileDescriptor(source, null, bounded)
                    ?: throw Exception("Image could not be decoded")
                // Trim before scaling, so the budget applies to the content itself
                val tight = if (trimMargins) trimmedToContent(decoded) else decoded
                return scaledToBudget(tight, budgetPx)
            } catch (failure: OutOfMemoryError) {
                // Each OutOfMemoryError doubles the sample, up to 16. A failure at 16 propagates.
                // Trimming and scaling recycle their input before rethrowing, so the retry has
                // memory to use.
                if (sample >= 16) throw failure
                sample *= 2
                Log.w("SafBridge", "Retrying a decode at 1/$sample", failure)
            }
        }
    }

    /** Crops away the transparent margins around the visible content, freeing the source when a crop is made.
     *  Opaque sources and margins under two pixels on both axes pass through untouched. */
    private fun trimmedToContent(bitmap: Bitmap): Bitmap {
        if (!bitmap.hasAlpha()) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return bitmap
        var left = w
        var top = -1
        var right = -1
        var bottom = -1
        val row = IntArray(w)
        for (y in 0 until h) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1)
            var firstX = -1
            for (x in 0 until w) if (row[x] ushr 24 >= TRIM_ALPHA_FLOOR) { firstX = x; break }
            if (firstX < 0) continue
            var lastX = w - 1
            // This scan always stops, at firstX at the latest, since that pixel passed the floor.
            while (row[lastX] ushr 24 < TRIM_ALPHA_FLOOR) lastX--
            if (top < 0) top = y
            bottom = y
            if (firstX < left) left = firstX
            if (lastX > right) right = lastX
        }
        if (top < 0 || right < left) return bitmap // fully transparent
        val cropWidth = right - left + 1
        val cropHeight = bottom - top + 1
        // A total trim under two pixels per axis is not worth a copy. For w=100, a crop of 99 is
        // skipped and a crop of 98 is made.
        if (cropWidth > w - 2 && cropHeight > h - 2) return bitmap
        val cropped = try {
            Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight)
        } catch (oom: OutOfMemoryError) {
            // Free the source before propagating, so a retry has room to allocate
            bitmap.recycle()
            throw oom
        }
        if (cropped !== bitmap) bitmap.recycle()
        return cropped
    }

    /** JPEG for opaque thumbnails, lossy WebP otherwise. */
    @Suppress("DEPRECATION")
    fun thumbnailEncoding(opaque: Boolean): ThumbnailEncoding {
        if (opaque) return ThumbnailEncoding(Bitmap.CompressFormat.JPEG, 85, ".jpg")
        val format =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        return ThumbnailEncoding(format, 82, ".webp")
    }
}
