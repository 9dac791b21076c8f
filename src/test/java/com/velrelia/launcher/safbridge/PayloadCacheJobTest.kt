/*
 * Exercises SafBridge's versioned payload cache through the bridge: replacing all entries at once,
 * staging a replacement key by key before committing or aborting it, reading single entries,
 * batches and partitions, pruning and clearing, plus the startup trim of cached thumbnails. Reads
 * answer with a status such as ready, missing, superseded or discarded rather than failing, and
 * the tests compare those statuses. Every call names a namespace and version; a staged replacement
 * is tied to its id from begin to commit or abort.
 */
package com.velrelia.launcher.safbridge

import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PayloadCacheJobTest {
    private val bridge = SafBridgeCalls()
    /**
     * Builds entries whose payload n is the key's position, so a read shows which entry came back:
     * entries("a", "b") stores a with n 0 and b with n 1.
     */
    private fun entries(vararg keys: String) = arr(*keys.mapIndexed { i, key -> obj("key" to key, "payload" to obj("n" to i)) }.toTypedArray())
    private fun ns(namespace: String, version: Int = 1) = obj("namespace" to namespace, "version" to version)
    /**
     * Returns only the status field of a successful answer.
     */
    private fun status(method: String, options: JSONObject) = bridge.ok(method, options).getString("status")
    /**
     * Begins a replacement in namespace games, version 1, for the partition or for the namespace
     * itself when partition is null, then writes an empty payload per key; the id is returned
     * uncommitted so the caller can commit or abort it.
     */
    private fun stage(partition: String?, vararg keys: String): String {
        val id = bridge.ok("beginCacheReplacement", ns("games").put("partition", partition)).getString("replacementId")
        keys.forEach { bridge.ok("writeCacheReplacementEntry", obj("replacementId" to id, "key" to it, "payload" to obj())) }
        return id
    }

    @Test
    fun replaceReadStagePruneAndClear() {
        bridge.ok("replaceCacheEntries", ns("games").put("entries", entries("a", "b")))
        // The batch keeps request order: b comes back with n 1, and c is marked missing in its own
        // slot.
        val batch = bridge.ok("readCacheEntries", ns("games").put("keys", arr("b", "c"))).getJSONArray("entries")
        assertEquals(1, batch.getJSONObject(0).getJSONObject("payload").getInt("n"))
        assertEquals("missing", batch.getJSONObject(1).getString("status"))
        assertEquals(0, bridge.ok("readCacheEntry", ns("games").put("key", "a")).getJSONObject("payload").getInt("n"))

        // Partition p1 is staged entry by entry, p2 replaced at once; a third staging is abandoned.
        bridge.ok("commitCacheReplacement", obj("replacementId" to stage("p1", "k0", "k1")))
        bridge.ok("replaceCacheEntries", ns("games").put("partition", "p2").put("entries", entries("x")))
        // Aborting drops the staged k9 without touching the committed p1 entries, as the read
        // below shows.
        assertTrue(bridge.ok("abortCacheReplacement", obj("replacementId" to stage("p1", "k9"))).getBoolean("aborted"))
        val p1 = bridge.ok("readCachePartition", ns("games").put("partition", "p1")).getJSONArray("entries")
        assertEquals(setOf("k0", "k1"), (0 until p1.length()).map { p1.getJSONObject(it).getString("key") }.toSet())
        // Namespace-level replacements go on beside the partition directories.
        bridge.ok("replaceCacheEntries", ns("games").put("entries", entries("a", "c")))
        bridge.ok("commitCacheReplacement", obj("replacementId" to stage(null, "d")))
        assertEquals("ready", status("readCacheEntry", ns("games").put("key", "d")))

        // Pruning keeps only the listed partitions, so p2 goes and p1 stays.
        bridge.ok("pruneCachePartitions", obj("namespace" to "games", "partitions" to arr("p1")))
        assertEquals("missing", status("readCachePartition", ns("games").put("partition", "p2")))
        assertEquals("ready", status("readCachePartition", ns("games").put("partition", "p1")))
        // Clearing the namespace removes both its own entries and every partition, as the two
        // reads below show.
        bridge.ok("clearCacheNamespace", obj("namespace" to "games"))
        assertEquals("missing", status("readCacheEntry", ns("games").put("key", "a")))
        assertEquals("missing", status("readCachePartition", ns("games").put("partition", "p1")))
    }

    @Test
    fun versionsGenerationsAndStaleReplacements() {
        bridge.ok("replaceCacheEntries", ns("games").put("entries", entries("a")))
        // A generation that differs from the stored one reads as superseded.
        assertEquals("superseded", status("readCacheEntry", ns("games").put("key", "a").put("generation", "generation-old")))
        // Reading version 2 over version 1 data reports discarded, and the next version 1 read
        // finds the entry missing, so the mismatched read removed it.
        assertEquals("discarded", status("readCacheEntry", ns("games", 2).put("key", "a")))
        assertEquals("missing", status("readCacheEntry", ns("games").put("key", "a")))

        // A clear between begin and commit makes the commit refuse the staged entries.
        val cleared = stage(null, "a")
        bridge.ok("clearCacheNamespace", obj("namespace" to "games"))
        assertEquals("Failed to commit cache replacement: Cache namespace was cleared during replacement",
            bridge.message("commitCacheReplacement", obj("replacementId" to cleared)))
        // A duplicate key drops the whole replacement.
        val twice = stage(null, "a")
        assertEquals("Failed to stage cache entry: Duplicate cache entry key: a",
            bridge.message("writeCacheReplacementEntry", obj("replacementId" to twice, "key" to "a", "payload" to obj())))
        // After the duplicate-key failure the replacement id no longer commits; it reports
        // expired.
        assertEquals("Failed to commit cache replacement: Cache replacement has expired",
            bridge.message("commitCacheReplacement", obj("replacementId" to twice)))
        // Reads without a version are refused.
        assertEquals("version is required", bridge.message("readCacheEntry", obj("namespace" to "games", "key" to "a")))
    }

    @Test
    fun startupMaintenanceTrimsTheOldestThumbnails() {
        val app = RuntimeEnvironment.getApplication()
        // Only the directory is needed; the thumbnails below are written straight into it.
        val dir = ThumbnailStore(app) {}.thumbnailCacheDir()
        // Three tile copies of 2/5 of the tile budget each: the oldest one goes.
        val budget = (if (dir.path.startsWith(app.filesDir.path)) 40L else 192L) shl 20
        // Three tiles of 2/5 budget total 6/5, which is over the budget; dropping the oldest
        // leaves 4/5, which fits. Modification times one minute apart make tile 0 the oldest.
        val tiles = (0 until 3).map { i ->
            File(dir, "a$i/a${i}0-512.jpg").apply {
                parentFile!!.mkdirs()
                // setLength gives each file the needed size without writing its contents.
                RandomAccessFile(this, "rw").use { it.setLength(budget * 2 / 5) }
                setLastModified(1_700_000_000_000L + i * 60_000L)
            }
        }
        // A one-byte 1024 panel that must survive the trim.
        val panel = File(dir, "b0/b00-1024.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        bridge.ok("runStartupMaintenance")
        // Waiting on an empty task on the maintenance executor lets the trim queued by startup
        // maintenance finish before the files are checked.
        ThumbnailStore.thumbnailMaintenance.submit {}.get()
        assertFalse(tiles[0].exists())
        assertTrue(tiles[1].exists() && tiles[2].exists() && panel.exists())
    }
}
