package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.zip.ZipFile
import kotlin.concurrent.thread

class StagedArchives(
  private val context: Context,
  private val notifyListeners: (String, JSObject) -> Unit,
) {

  /**
   * Cache directory holding staged zip archives.
   *
   * @return The archive cache directory, created if missing.
   */
  fun archiveCacheDir(): File = File(context.cacheDir, ARCHIVE_CACHE_DIR).apply { if (!exists()) mkdirs() }

  /**
   * Resolve a path from the bridge's argument bag to a real staged archive file. Returns null when
   * the path doesn't canonicalize to a regular file under the archive cache directory, so callers
   * can never address an arbitrary filesystem location.
   *
   * @param archivePath Absolute path of the staged archive.
   * @return The canonical archive file, or null.
   */
  private fun resolveStagedArchive(archivePath: String): File? = try {
    val file = File(archivePath).canonicalFile
    val base = archiveCacheDir().canonicalFile
    // The trailing separator keeps a sibling such as "archives2" from matching the prefix.
    // Canonicalizing first folds away ".." segments and symlinks, and isFile excludes the cache
    // directory itself.
    if (file.path.startsWith(base.path + File.separator) && file.isFile) file else null
  } catch (error: IOException) {
    Log.e("SafBridge", "Could not resolve staged archive $archivePath", error)
    null
  }

  /**
   * Resolve [path] to a staged archive on a background thread (canonicalize + existence checks
   * touch the filesystem) and hand it to [action]. Rejects the call when the path is not a staged
   * archive under our cache dir.
   *
   * @param call The plugin call to resolve or reject.
   * @param path Absolute path of the staged archive.
   * @param action Work to run against the resolved archive.
   */
  private fun withStagedArchive(call: PluginCall, path: String, action: (File) -> Unit) {
    thread {
      val archive = resolveStagedArchive(path)
      // Both the rejection and the action run on the worker thread, so the action must settle the
      // call itself.
      if (archive == null) call.reject("No staged archive at $path") else action(archive)
    }
  }

  /**
   * Delete a staged archive from the cache directory.
   *
   * @param call The plugin call, with `path`.
   */
  fun deleteCachedFile(call: PluginCall) {
    val path = call.getString("path")
    if (path == null) {
      call.reject("Must provide path")
      return
    }
    // A failed delete still resolves, with success set to false, rather than rejecting.
    withStagedArchive(call, path) { call.resolve(JSObject().put("success", it.delete())) }
  }

  /**
   * Extract a set of zip entries out of a staged archive file into the directory document at
   * `destParentUri`. A file already in that directory with an entry's `fileName` is deleted and
   * written anew.
   *
   * Files are streamed straight into the provider, and `onArchiveExtractProgress` is emitted as
   * entries land. Emissions are throttled to one per 200 ms unless the current file changes or the
   * emission is forced, and include a byte-weighted `bytesCompleted`/`bytesTotal` pair.
   *
   * - Call args: `{ extractId, path, destParentUri, entries, overallTotal?, overallCompletedOffset?,
   *   overallBytesTotal?, overallBytesCompletedOffset? }`.
   * - Result: `{ extracted, missing }`, where `missing` lists entry paths not found in the archive.
   *
   * @param call The plugin call, with `extractId`, `path`, `destParentUri`, `entries`.
   */
  fun extractZipEntries(call: PluginCall) {
    val extractId = call.getString("extractId")
    val path = call.getString("path")
    val destParentUri = call.getString("destParentUri")
    val entries = call.getArray("entries")
    if (extractId == null || path == null || destParentUri == null || entries == null) {
      call.reject("Must provide extractId, path, destParentUri, and entries")
      return
    }
    withStagedArchive(call, path) archive@{ archive ->
      try {
        val dest = DocumentFile.fromTreeUri(context, Uri.parse(destParentUri))
        if (dest == null || !dest.isDirectory()) {
          call.reject("Invalid destination directory")
          return@archive
        }
        // Destination names are listed once up front. Entries are removed as they are replaced, so
        // each pre-existing file is deleted at most once.
        val existing = HashMap<String, DocumentFile>()
        for (child in dest.listFiles()) {
          child.name?.let { existing[it] = child }
        }

        // The overall* args let the caller layer this call's counts on top of a larger batch.
        val callData = call.data
        val overallTotal = call.getInt("overallTotal") ?: entries.length()
        val overallOffset = call.getInt("overallCompletedOffset") ?: 0
        val bytesTotalOverride = (callData.opt("overallBytesTotal") as? Number)?.toLong()
        val bytesOffset = (callData.opt("overallBytesCompletedOffset") as? Number)?.toLong() ?: 0L

        // Sizes come straight off the zip's central directory (no decompression).
        val zip = ZipFile(archive)
        // use closes the archive even when an entry throws. The throw then reaches the catch below
        // and rejects the call, while files already written stay in place.
        val result = zip.use {
          var totalBytes = 0L
          // First pass sums sizes only for entries that exist. For example, sizes 100 and 300 plus
          // one missing entry give 400.
          for (i in 0 until entries.length()) {
            val entryPath = JSObject.fromJSONObject(entries.getJSONObject(i)).getString("path") ?: continue
            val zipEntry = zip.getEntry(entryPath) ?: continue
            // A size of -1 means unknown; such entries add nothing to the byte total.
            if (zipEntry.size >= 0) totalBytes += zipEntry.size
          }
          // An override replaces the computed sum outright, so the byte total can span the whole
          // outer batch.
          if (bytesTotalOverride != null) totalBytes = bytesTotalOverride

          var lastEmit = 0L
          val missing = JSArray()
          var extracted = 0
          var bytesDone = 0L
          var currentFile: String? = null
          // Throttled emit: a changed file name or a forced call always emits, anything else at
          // most once per 200 ms.
          fun emit(completedInBatch: Int, fileName: String? = null, force: Boolean = false) {
            val now = System.currentTimeMillis()
            val fileChanged = fileName != null && fileName != currentFile
            if (!force && !fileChanged && now - lastEmit < 200L) return
            lastEmit = now
            if (fileName != null) currentFile = fileName
            notifyListeners(
              "onArchiveExtractProgress",
              JSObject()
                .put("extractId", extractId)
                .put("completed", overallOffset + completedInBatch)
                .put("total", overallTotal)
                .put("bytesCompleted", bytesOffset + bytesDone)
                .put("bytesTotal", totalBytes)
                .put("phase", "extracting")
                .apply { fileName?.let { put("currentFile", it) } },
            )
          }

          // A forced emit at zero gives listeners the totals before the first file opens.
          emit(0, force = true)
          for (i in 0 until entries.length()) {
            val entry = JSObject.fromJSONObject(entries.getJSONObject(i))
            val entryPath = entry.getString("path")
            val fileName = entry.getString("fileName")
            val mimeType = entry.getString("mimeType") ?: "application/octet-stream"
            // This aborts the whole call, not just the entry.
            if (entryPath == null || fileName == null) throw Exception("Every entry must carry a path and a fileName")
            // An entry counts as completed once it starts, missing ones included. With an offset
            // of 10, the first entry reports 11.
            val completedInBatch = i + 1
            // A new entry path differs from currentFile, so this emit is never throttled.
            emit(completedInBatch, fileName = entryPath)
            val zipEntry = zip.getEntry(entryPath)
            if (zipEntry == null) {
              missing.put(entryPath)
              continue
            }

            // Replace any file of the same name already in the destination.
            val existingFile = existing.remove(fileName)
            if (existingFile != null) existingFile.delete()

            val outputFile = dest.createFile(mimeType, fileName) ?: throw Exception("Could not create $fileName")
            val input = zip.getInputStream(zipEntry)
            input.use {
              // Mode "wt" truncates, so nothing the provider left in the new document survives
              // past the written bytes.
              val output = context.contentResolver.openOutputStream(outputFile.uri, "wt")
                ?: throw Exception("Could not open $fileName for writing")
              output.use {
                val buf = ByteArray(8 * 1024)
                var n: Int
                // read returns -1 only at end of stream, and a zero-length read just loops again.
                while (input.read(buf).also { n = it } >= 0) {
                  output.write(buf, 0, n)
                  // Uncompressed bytes are counted, which matches the zipEntry.size values summed
                  // into the total.
                  bytesDone += n
                  emit(completedInBatch, fileName = entryPath)
                }
              }
            }
            extracted++
            // The last entry always emits, so the final progress is never throttled away.
            emit(completedInBatch, fileName = entryPath, force = i == entries.length() - 1)
          }

          JSObject().put("extracted", extracted).put("missing", missing)
        }
        call.resolve(result)
      } catch (e: Exception) {
        call.reject("Error extracting archive: ${e.localizedMessage}")
      }
    }
  }

  /**
   * List every file entry in a staged zip archive.
   *
   * @param call The plugin call, with `path`.
   * @return `{ entries: [{ path, size }] }` (directories skipped, unknown sizes reported as 0).
   */
  fun listZipEntries(call: PluginCall) {
    val path = call.getString("path")
    if (path == null) {
      call.reject("Must provide path")
      return
    }
    withStagedArchive(call, path) { archive ->
      try {
        ZipFile(archive).use {
          val entries = JSArray()
          val all = it.entries()
          while (all.hasMoreElements()) {
            val entry = all.nextElement()
            if (entry.isDirectory) continue
            entries.put(JSObject().put("path", entry.name).put("size", entry.size.coerceAtLeast(0L)))
          }
          call.resolve(JSObject().put("entries", entries))
        }
      } catch (e: Exception) {
        call.reject("Error reading archive: ${e.localizedMessage}")
      }
    }
  }

  /**
   * Sanitize a source filename into a safe name for staged-archive cache files: keep letters,
   * digits, dot, underscore, and hyphen; replace anything else with an underscore. Also strips any
   * leading directory component.
   *
   * @param name The original file name.
   * @return The sanitized name, or archive.zip when it is blank, "." or "..".
   */
  fun stagedArchiveName(name: String): String {
    // Both '/' and '\\' are treated as separators. For example, "dir\\my file.zip" becomes
    // "my_file.zip".
    val base = name.substringAfterLast('/').substringAfterLast('\\')
    val safe = base.replace(Regex("[^A-Za-z0-9._-]"), "_")
    // "." and ".." would name the cache directory or its parent, so they fall back to the default
    // too.
    return if (safe.isBlank() || safe == "." || safe == "..") "archive.zip" else safe
  }

  companion object {
    /** Cache subdirectory name that holds staged zip archives. */
    private const val ARCHIVE_CACHE_DIR = "archives"
  }
}
