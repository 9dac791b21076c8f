package com.velrelia.launcher.safbridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Process
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.min

internal class Thumbnails(
  private val store: ThumbnailStore,
  private val decoder: ThumbnailDecoder,
) {
  /**
   * The cached file's name is [ThumbnailStore.thumbnailBaseName]'s result plus the encoding's extension.
   * Once one has been written the request is answered without decoding anything.
   */
  fun cacheThumbnail(call: PluginCall) {
    val sourceUrl = call.getString("sourceUrl")
    val requestId = call.getString("requestId")
    // Missing maxSize means 512, and any value is clamped to 64..4096, so 10 becomes 64 and 10000
    // becomes 4096.
    val maxSize = (call.getInt("maxSize") ?: 512).coerceIn(64, 4096)
    val coverWidth = call.getInt("coverWidth")
    val coverHeight = call.getInt("coverHeight")
    val version = call.getString("version").orEmpty()
    val speculative = call.getBoolean("speculative", false) == true
    val trimTransparent = call.getBoolean("trimTransparent", false) == true
    val priority = call.getInt("priority") ?: 0
    if (sourceUrl == null || requestId == null) {
      call.reject("Must provide sourceUrl and requestId")
      return
    }
    // Cover dimensions come both or neither, and each must be above zero.
    if ((coverWidth == null) != (coverHeight == null) || coverWidth != null && coverWidth <= 0 || coverHeight != null && coverHeight <= 0) {
      call.reject("Cover width and height must both be positive")
      return
    }
    // Cache lookups run on the lookup thread so the plugin call returns immediately.
    thumbnailLookup.execute {
      try {
        // Cover sizes are part of the cache key.
        val cacheVersion = if (coverWidth != null) "$version|cover:${coverWidth}x$coverHeight" else version
        // With version "v2" and a 300x200 cover, the key version is "v2|cover:300x200", so
        // different cover boxes never share a file.
        val cacheEntryName = store.thumbnailBaseName(sourceUrl, maxSize, cacheVersion, trimTransparent)
        val existing = store.storedThumbnail(store.thumbnailCacheDir(), cacheEntryName)
        if (existing != null) {
          store.resolveStoredThumbnail(call, existing)
          return@execute
        }
        val task = ThumbnailTask(
          requestId = requestId,
          call = call,
          sourceUrl = sourceUrl,
          maxSize = maxSize,
          coverWidth = coverWidth,
          coverHeight = coverHeight,
          trimTransparent = trimTransparent,
          cacheName = cacheEntryName,
        )
        // Registered before queueing so re-rank and withdraw calls can find it; a repeated
        // requestId replaces the earlier map entry.
        pendingThumbnails[requestId] = task
        if (speculative) {
          speculativeThumbnails.submit(task, priority)
          dropStaleGuesses()
        } else {
          demandedThumbnails.submit(task, priority)
        }
      } catch (throwable: Throwable) {
        Log.e("SafBridge", "Could not look up a copy of $sourceUrl", throwable)
        call.reject(throwable.message ?: "Could not look up the image")
      }
    }
  }

  /**
   * Keeps at most [SPECULATIVE_BACKLOG] guesses queued, abandoning the least wanted ones.
   */
  private fun dropStaleGuesses() {
    while (speculativeThumbnails.size > SPECULATIVE_BACKLOG) {
      val stale = speculativeThumbnails.pollLeastWanted() ?: break
      // The two-argument remove leaves a newer task registered under the same id in place.
      pendingThumbnails.remove(stale.requestId, stale)
      stale.abandon(THUMBNAIL_DISCARDED)
    }
  }

  /**
   * Moves still-queued requests to the demanded lane, or changes their rank there.
   */
  fun prioritizeThumbnails(call: PluginCall) {
    val entries = try {
      call.getArray("entries")?.toList<JSONObject>()
    } catch (error: JSONException) {
      call.reject("entries must be a list of objects", error)
      return
    }
    if (entries == null) {
      call.reject("Must provide entries")
      return
    }
    thumbnailLookup.execute {
      try {
        for (entry in entries) {
          val requestId = entry.getString("requestId")
          val priority = entry.getInt("priority")
          // Ids that are unknown or already running are skipped; a missing key throws, rejecting
          // the call after earlier entries were applied.
          val task = pendingThumbnails[requestId] ?: continue
          // A guess that is now wanted moves to the demanded lane.
          if (speculativeThumbnails.remove(task)) {
            demandedThumbnails.submit(task, priority)
          } else {
            demandedThumbnails.rerank(task, priority)
          }
        }
        call.resolve()
      } catch (throwable: Throwable) {
        call.reject(throwable.message ?: "Could not re-rank thumbnails")
      }
    }
  }

  /**
   * Removes requests that are still queued in either lane and rejects their calls.
   */
  fun withdrawThumbnails(call: PluginCall) {
    val requestIds = try {
      call.getArray("requestIds")?.toList<Any>()?.map { it as? String ?: throw JSONException("$it is not a string") }
    } catch (error: JSONException) {
      call.reject("requestIds must be a list of strings", error)
      return
    }
    if (requestIds == null) {
      call.reject("Must provide requestIds")
      return
    }
    thumbnailLookup.execute {
      for (requestId in requestIds) {
        val task = pendingThumbnails[requestId] ?: continue
        // Only tasks still queued are abandoned; a running task finishes and answers its own call.
        if (demandedThumbnails.remove(task) || speculativeThumbnails.remove(task)) {
          pendingThumbnails.remove(requestId, task)
          task.abandon(THUMBNAIL_WITHDRAWN)
        }
      }
      // Resolves even when no id matched.
      call.resolve()
    }
  }

  inner class ThumbnailTask(
    requestId: String,
    private val call: PluginCall,
    private val sourceUrl: String,
    private val maxSize: Int,
    private val coverWidth: Int?,
    private val coverHeight: Int?,
    private val trimTransparent: Boolean,
    private val cacheName: String,
  ) : ThumbnailLane.Task(requestId) {
    override fun run() {
      // Once running, the request can no longer be re-ranked or withdrawn.
      pendingThumbnails.remove(requestId, this)
      try {
        // Checked again because another task with the same cache name may have written the file
        // while this one waited.
        val existing = store.storedThumbnail(store.thumbnailCacheDir(), cacheName)
        if (existing != null) {
          store.resolveStoredThumbnail(call, existing)
          return
        }
        val bitmap = decoder.readImageSource(sourceUrl, ::decodeSource)
        val encoding: ThumbnailEncoding
        val output = try {
          // The encoding depends on whether the bitmap has any transparent pixel.
          encoding = decoder.thumbnailEncoding(!decoder.hasTransparentPixel(bitmap))
          ByteArrayOutputStream(65536).also { encoded ->
            if (!bitmap.compress(encoding.format, encoding.quality, encoded)) throw Exception("Could not encode the image")
          }.toByteArray()
        } finally {
          // Freed even when encoding fails; only the encoded bytes are kept.
          bitmap.recycle()
        }
        // A cache root that refuses the write is given up for the session and the next root is tried.
        while (true) {
          var file = store.thumbnailCacheRoot()
          try {
            file = store.storeThumbnail(file, cacheName + encoding.extension, output)
          } catch (error: Throwable) {
            if (store.isLastThumbnailRoot(file)) throw error
            ThumbnailStore.refusedThumbnailRoots.add(file.absolutePath)
            store.forgetThumbnailCacheRoot()
            Log.e(
              "SafBridge",
              "$file refused to store a thumbnail (${error.message}); the cache leaves this volume for the rest of the session",
            )
            continue
          }
          store.scheduleThumbnailTrim()
          call.resolve(JSObject().apply {
            put("path", file.absolutePath)
            put("created", true)
          })
          return
        }
      } catch (throwable: Throwable) {
        Log.e("SafBridge", "Could not cache $sourceUrl", throwable)
        call.reject(throwable.message ?: "Could not cache the image")
      }
    }

    override fun abandon(reason: String) {
      call.reject(reason)
    }

    /**
     * Decodes the source no larger than this request needs.
     */
    private fun decodeSource(source: FileDescriptor): Bitmap {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFileDescriptor(source, null, bounds)
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw Exception("Not a decodable image")
      // In cover mode the image is scaled to fill the cover box, capped at maxSize and never below 64.
      val targetSize = if (coverWidth != null && coverHeight != null) {
        // Source 1000x500 with cover 300x200 gives scale max(0.3, 0.4) = 0.4 and desired ceil(1000
        // * 0.4) = 400, so targetSize is min(maxSize, 400).
        val scale = maxOf(coverWidth.toDouble() / bounds.outWidth, coverHeight.toDouble() / bounds.outHeight)
        val desired = ceil(maxOf(bounds.outWidth, bounds.outHeight) * scale).toInt()
        min(maxSize, desired).coerceAtLeast(64)
      } else {
        maxSize
      }
      return decoder.decodeSampled(source, bounds, targetSize, trimTransparent)
    }
  }

  /**
   * Queues, pending map and lookup thread are shared by every Thumbnails instance.
   */
  companion object {
    /** Most speculative requests kept queued before the least wanted ones are dropped. */
    const val SPECULATIVE_BACKLOG = 24

    private const val THUMBNAIL_DISCARDED = "Thumbnail request discarded"
    private const val THUMBNAIL_WITHDRAWN = "Thumbnail request withdrawn"

    /** Requests the UI is waiting for, and guesses at what it may ask for next. */
    private val demandedThumbnails = ThumbnailLane("thumbnail", 2, 5)
    private val speculativeThumbnails = ThumbnailLane("thumbnail-guess", 1, Process.THREAD_PRIORITY_BACKGROUND)

    /** Accepted thumbnail requests still waiting for a decode worker. */
    private val pendingThumbnails = ConcurrentHashMap<String, ThumbnailLane.Task>()

    /** One daemon thread for cache lookups and queue changes, so plugin calls return at once. */
    private val thumbnailLookup = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "thumbnail-lookup").apply { isDaemon = true }
    }
  }
}
