/*
 * Builds and queries a local index of game play times stored in a folder reached through the
 * storage access framework. The import downloads a CSV on a background thread, normalizes each
 * title, turns durations in seconds into whole minutes and spreads the entries over tab-separated
 * shard files chosen by hashing the normalized name. A lookup normalizes the requested titles the
 * same way. It first reads only the shards their hashes point to, looking for exact matches, then
 * scans every shard for token-set fuzzy matches for the titles still unmatched. Both entry points
 * answer the PluginCall from their worker thread, and lookups rely on normalization and hashing
 * staying identical to what the import used.
 */
package com.velrelia.launcher.safbridge

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import kotlin.concurrent.thread

class HltbDataset(private val context: Context) {
    /**
     * Both the import's distribution and the lookup's full scan use this count, so changing it
     * leaves an already written index unreadable until a new import runs.
     */
    private val hltbShardCount = 64;
    private val hltbDirName = "";

    // Strips diacritics and bracketed parts, keeps lowercase letters and digits,
    // and joins the remaining runs with single spaces.
    private fun hltbNormalize(s: String): String {
        // NFD splits an accented letter into a base letter plus a combining mark, which the next
        // check drops, so "é" ends up as "e".
        val normalized = Normalizer.normalize(s, Normalizer.Form.NFD)
        val out = StringBuilder(normalized.length)
        var skipDepth = 0
        var pendingSpace = false
        var i = 0
        while (i < normalized.length) {
            val ch = normalized[i]
            if (Character.getType(ch) == Character.NON_SPACING_MARK.toInt()) { i++; continue }
            // Brackets nest through skipDepth, and a stray closing bracket is ignored rather than
            // driving the depth negative, so "Doom (2016) [PC]" normalizes to "doom".
            if (ch == '(' || ch == '[') { skipDepth++; i++; continue }
            if (ch == ')' || ch == ']') { if (skipDepth > 0) skipDepth--; i++; continue }
            if (skipDepth > 0) { i++; continue }
            val lower = ch.lowercaseChar()
            // Only ASCII a–z and 0–9 are kept, and any other character just marks that a space is
            // due. A space is emitted only before a kept character and only when out is non-empty,
            // so "Half-Life 2!" becomes "half life 2" with no leading or trailing space.
            when (lower.code) {
                in 97..122, in 48..57 -> {
                    if (pendingSpace && out.isNotEmpty()) out.append(' ')
                    pendingSpace = false
                    out.append(lower)
                }
                else -> pendingSpace = true
            }
            i++
        }
        return out.toString()
    }

    // Hashes at most the first 24 characters into a non-negative shard index.
    private fun hltbShard(s: String): Int {
        var h = 0
        // Only the first 24 characters count, so names sharing that prefix always land in the same
        // shard.
        val n = minOf(s.length, 24)
        var i = 0
        while (i < n) {
            // Int arithmetic wraps silently and can go negative, so the return line folds negative
            // remainders back into range, e.g. h = -5 gives ((-5 % 64) + 64) % 64 = 59.
            h = 31 * h + s[i].code
            i++
        }
        val mod = hltbShardCount
        return ((h % mod) + mod) % mod
    }

    private fun hltbDir(assetsUri: String): DocumentFile {
        // The force-unwrap throws if no tree document can be made from the URI, and the callers'
        // catch blocks turn that into a rejected call.
        val assets = DocumentFile.fromTreeUri(context, Uri.parse(assetsUri))!!
        val existing = assets.findFile(hltbDirName)

        if (existing != null && existing.isDirectory) {
            return existing
        }
        return assets.createDirectory(hltbDirName)
            ?: throw Exception("Could not create the " + hltbDirName + " folder");
    }

    /**
     * Whole-minute durations for one entry, filled from a shard line, where unparsable numbers
     * have already become 0.
     */
    data class HltbTimes(val main: Long, val extra: Long, val full: Long)

    /**
     * Splits on commas outside double quotes, drops the quote characters themselves and turns a
     * doubled quote inside quotes into one literal quote. For example, a,"b,""c""",d yields a,
     * b,"c" and d, and a trailing comma yields a trailing empty field.
     */
    private fun parseCsvLine(line: String): List<String> {
        val fields = ArrayList<String>(5)
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                inQuotes && ch == '"' && i + 1 < line.length && line[i + 1] == '"' -> {
                    cur.append('"')
                    i++
                }

                ch == '"' -> inQuotes = !inQuotes
                ch == ',' && !inQuotes -> {
                    fields.add(cur.toString())
                    cur.setLength(0)
                }

                else -> cur.append(ch)
            }
            i++
        }
        fields.add(cur.toString())
        return fields
    }

    fun importHltbDataset(call: PluginCall) {
        val assetsUri = call.getString("assetsFolderUri", null)
        val csvUrl = call.getString("csvUrl", null)
        if (assetsUri == null || csvUrl == null) {
            call.reject("Must provide assetsFolderUri and csvUrl", null, null, null);
            return
        }
        // Arguments are checked synchronously, while the download and file writes run on a new
        // thread that resolves or rejects the call later.
        thread { importDataset(assetsUri, csvUrl, call) };
    }

    fun lookupHltbTimes(call: PluginCall) {
        val assetsUri = call.getString("assetsFolderUri", null)
        val titlesArr = call.getArray("titles")
        if (assetsUri == null || titlesArr == null) {
            call.reject("Must provide assetsFolderUri and titles", null, null, null)
            return
        }
        thread { lookupTimes(assetsUri, titlesArr, call) };
    }

    /**
     * A leading "the" is skipped when another token follows, so "the witcher 3" and "witcher 3"
     * share the head word "witcher".
     */
    private fun hltbHeadWord(norm: String): String {
        val t = norm.split(' ').filter { it.isNotEmpty() }
        if (t.isEmpty()) return ""
        val head = t[0]
        if (t.size > 1 && (head == "the" || head == "" || head == "")) return t[1]
        return head
    }

    /**
     * A missing shard or a stream that cannot be opened is treated as empty rather than as an
     * error, and lines with fewer than four tab fields are skipped.
     */
    private fun readHltbShard(dir: DocumentFile, shard: Int, onEntry: (String, HltbTimes) -> Unit) {
        val file = dir.findFile("shard-$shard.tsv")
        if (file == null || !file.isFile) return
        val input =
            context.contentResolver.openInputStream(file.uri) ?: return
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192)
        reader.use {
            var line = reader.readLine()
            while (line != null) {
                val fields = line.split('\t')
                if (fields.size >= 4) onEntry(
                    fields[0],
                    HltbTimes(
                        fields[1].toLongOrNull() ?: 0L,
                        fields[2].toLongOrNull() ?: 0L,
                        fields[3].toLongOrNull() ?: 0L,
                    )
                )
                line = reader.readLine()
            }
        }
    }

    private fun lookupTimes(
        assetsUri: String,
        titleArray: JSArray,
        call: PluginCall,
    ) {
        try {
            val dir = hltbDir(assetsUri);
            val titles = ArrayList<String>()
            for (i in 0 until titleArray.length()) {
                titles.add(titleArray.getString(i))
            }
            // Positions in normalized match positions in titles and in the incoming array, and
            // results is keyed by those positions.
            val normalized = titles.mapTo(ArrayList(titles.size)) { hltbNormalize(it) }
            val results = HashMap<Int, HltbTimes>()
            // Names are grouped by shard and then by name, with every request index that
            // normalized to that name, so duplicate titles are all answered from one read.
            val byShard = HashMap<Int, HashMap<String, ArrayList<Int>>>()
            for (idx in normalized.indices) {
                val name = normalized[idx]
                // Titles that normalize to nothing are never matched and are absent from the
                // output.
                if (name.isEmpty()) continue
                byShard
                    .getOrPut(hltbShard(name)) { HashMap() }
                    .getOrPut(name) { ArrayList() }
                    .add(idx)
            }
            // Exact matches: only the shards holding a wanted name are read.
            for ((shard, byName) in byShard) {
                // If a shard holds the same name more than once, the containsKey check keeps the
                // first line's times.
                readHltbShard(
                    dir,
                    shard,
                    { name, t ->
                        byName[name]?.let { indices ->
                            for (f in indices) if (!results.containsKey(f)) results[f] = t
                        }
                    },
                )
            }

            val misses = ArrayList<Int>()
            for (i in normalized.indices) {
                if (!results.containsKey(i) && normalized[i].isNotEmpty()) misses.add(i)
            }
            if (misses.isNotEmpty()) {
                // Token sets and head words are computed once per miss, so the full scan below
                // does not re-split each wanted title for every shard line.
                val missTokens = LinkedHashMap<Int, Set<String>>()
                for (i in misses) {
                    missTokens[i] = normalized[i].split(' ').filter { it.isNotEmpty() }.toSet()
                }
                val missHead = LinkedHashMap<Int, String>()
                for (i in misses) missHead[i] = hltbHeadWord(normalized[i])
                // Maps a request index to its extra-token count and times, and a later candidate
                // replaces it only with strictly fewer extras, so ties keep the earlier line.
                val fuzzy = HashMap<Int, Pair<Int, HltbTimes>>()
                // Fuzzy matches: one token set must contain the other, with the same head word,
                // at most three extra tokens and no purely numeric extra token; fewest extras wins.
                for (shard in 0 until hltbShardCount) readHltbShard(
                    dir,
                    shard,
                    { name, times ->
                        val tokensB = name.split(' ').filter { it.isNotEmpty() }.toSet()
                        // Single-token names on either side never fuzzy-match. For example,
                        // "witcher 3 wild hunt" matches "witcher 3 wild hunt complete edition"
                        // with distance 2, while "halo anniversary" against "halo 2 anniversary"
                        // is rejected because the extra token "2" is numeric.
                        if (tokensB.isNotEmpty() && tokensB.size >= 2) {
                            val head = hltbHeadWord(name)
                            for (i in misses) {
                                val tokensA = missTokens[i]
                                if (tokensA == null || tokensA.size < 2 || head != missHead[i]) continue
                                val diff: Set<String> = when {
                                    tokensB.containsAll(tokensA) -> tokensB - tokensA
                                    tokensA.containsAll(tokensB) -> tokensA - tokensB
                                    else -> continue
                                }
                                if (diff.size > 3) continue
                                if (diff.any { tok -> tok.all { it in '0'..'9' } }) continue
                                val distance = diff.size
                                val prev = fuzzy[i]
                                if (prev != null && distance >= prev.first) continue
                                fuzzy[i] = Pair(distance, times)
                            }
                        }
                    },
                )
                // Fuzzy entries exist only for misses, so they never override an exact match.
                for ((i, t) in fuzzy) results[i] = t.second
            }
            // Only matched titles appear, in request order, each tagged with its position in the
            // request.
            val resultsArr = JSArray()
            for (i in titles.indices) {
                val times = results[i] ?: continue;
                resultsArr.put(
                    JSObject()
                        .put("index", i)
                        .put("mainMinutes", times.main)
                        .put("mainExtraMinutes", times.extra)
                        .put("completionistMinutes", times.full),
                )
            }
            call.resolve(JSObject().put("results", resultsArr));
        } catch (e: Throwable) {
            // Throwable is caught so that errors as well as exceptions reject the call, and the
            // cause is passed on only when it is an Exception.
            call.reject(e.message ?: "Play time lookup failed", null, e as? Exception, null)
        }
    }

    private fun importDataset(
        assetsUri: String,
        csvUrl: String,
        call: PluginCall,
    ) {
        var connection: HttpURLConnection? = null
        try {
            val dir = hltbDir(assetsUri);
            // All entries are buffered in memory per shard before any file is touched, so a failed
            // download or an empty dataset leaves the existing shards as they were.
            val shards = Array(hltbShardCount) { StringBuilder() }
            var entries = 0
            connection = URL(csvUrl).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            // Reading responseCode sends the request, and a non-2xx status aborts before any body
            // is read.
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw Exception("Dataset download failed with HTTP " + responseCode)
            }
            val reader = BufferedReader(
                InputStreamReader(
                    connection.inputStream,
                    Charsets.UTF_8
                ), 8192
            )
            reader.use {
                // The first line is the CSV header; durations are in seconds and stored as minutes.
                var first = true
                var line = reader.readLine()
                while (line != null) {
                    if (first) {
                        first = false
                        line = reader.readLine()
                        continue
                    }
                    if (line.isBlank()) {
                        line = reader.readLine()
                        continue
                    }
                    val fields = parseCsvLine(line)
                    // Field 1 is the title and fields 2 to 4 hold the three durations, so shorter
                    // records are skipped.
                    if (fields.size < 5) {
                        line = reader.readLine()
                        continue
                    }
                    val name = hltbNormalize(fields[1])
                    if (name.isEmpty()) {
                        line = reader.readLine()
                        continue
                    }
                    // Integer division truncates, e.g. 5399 seconds becomes 89 minutes, and an
                    // unparsable value counts as 0.
                    val main = (fields[2].toLongOrNull() ?: 0L) / 60
                    val extra = (fields[3].toLongOrNull() ?: 0L) / 60
                    val full = (fields[4].toLongOrNull() ?: 0L) / 60
                    // Entries whose three times all round down to zero minutes are dropped.
                    if (main <= 0 && extra <= 0 && full <= 0) {
                        line = reader.readLine()
                        continue
                    }
                    // Each line holds name, main, extra and full separated by tabs, the layout
                    // readHltbShard parses, and duplicate names are all written.
                    shards[hltbShard(name)].append(name).append('\t').append(main).append('\t')
                        .append(extra).append('\t').append(full).append('\n')
                    entries += 1
                    line = reader.readLine()
                }
            }
            if (entries == 0) {
                throw Exception("Dataset download produced no entries");
            }
            // An exception stops this loop, so earlier shards are already replaced while later
            // ones keep their previous contents.
            for (shard in 0 until hltbShardCount) {
                val fileName = "shard-$shard.tsv"
                dir.findFile(fileName)?.delete();
                val file = dir.createFile("text/tab-separated-values", fileName)
                    ?: throw Exception("Could not create $fileName");
                context.contentResolver.openOutputStream(file.uri, "")?.use {
                    it.write(
                        shards[shard].toString().toByteArray(Charsets.UTF_8)
                    )
                } ?: throw Exception("Could not write $fileName");
                // Clears the buffer once written, so that shard's text is not held while the rest
                // are written.
                shards[shard].setLength(0);
            }
            call.resolve(JSObject().put("entries", entries));
        } catch (e: Throwable) {
            call.reject(e.message ?: "Dataset import failed", null, e as? Exception, null);
        } finally {
            // Runs on success and on failure, including when the download was rejected by status
            // code.
            connection?.disconnect();
        }
    }
}
