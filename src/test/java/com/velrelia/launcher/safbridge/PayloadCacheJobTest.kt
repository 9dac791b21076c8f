package com.velrelia.launcher.safbridge

import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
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
    private fun entries(vararg keys: String) = JSONArray().apply {
        keys.forEachIndexed { i, key -> put(JSONObject().put("key", key).put("payload", JSONObject().put("n", i))) }
    }

    private fun ns(namespace: String, version: Int = 1) = JSONObject().put("namespace", namespace).put("version", version)

    @Test
    fun replaceReadStagePruneAndClear() {
        val bridge = SafBridgeCalls()
        bridge.ok("replaceCacheEntries", ns("games").put("entries", entries("a", "b")))
        val batch = bridge.ok("readCacheEntries", ns("games").put("keys", JSONArray().put("b").put("c")))
        assertEquals("ready", batch.getString("status"))
        assertEquals(1, batch.getJSONArray("entries").getJSONObject(0).getJSONObject("payload").getInt("n"))
        assertEquals("missing", batch.getJSONArray("entries").getJSONObject(1).getString("status"))
        assertEquals(0, bridge.ok("readCacheEntry", ns("games").put("key", "a")).getJSONObject("payload").getInt("n"))

        // Partition p1 is staged entry by entry, p2 replaced at once; a third staging is abandoned.
        val id = bridge.ok("beginCacheReplacement", ns("games").put("partition", "p1")).getString("replacementId")
        for (i in 0 until 2) {
            bridge.ok("writeCacheReplacementEntry", JSONObject().put("replacementId", id).put("key", "k$i").put("payload", JSONObject().put("i", i)))
        }
        bridge.ok("commitCacheReplacement", JSONObject().put("replacementId", id))
        bridge.ok("replaceCacheEntries", ns("games").put("partition", "p2").put("entries", entries("x")))
        val dropped = bridge.ok("beginCacheReplacement", ns("games").put("partition", "p1")).getString("replacementId")
        assertTrue(bridge.ok("abortCacheReplacement", JSONObject().put("replacementId", dropped)).getBoolean("aborted"))
        val p1 = bridge.ok("readCachePartition", ns("games").put("partition", "p1"))
        assertEquals(setOf("k0", "k1"), (0 until 2).map { p1.getJSONArray("entries").getJSONObject(it).getString("key") }.toSet())

        bridge.ok("pruneCachePartitions", JSONObject().put("namespace", "games").put("partitions", JSONArray().put("p1")))
        assertEquals("missing", bridge.ok("readCachePartition", ns("games").put("partition", "p2")).getString("status"))
        assertEquals("ready", bridge.ok("readCachePartition", ns("games").put("partition", "p1")).getString("status"))

        bridge.ok("clearCacheNamespace", JSONObject().put("namespace", "games"))
        assertEquals("missing", bridge.ok("readCacheEntry", ns("games").put("key", "a")).getString("status"))
        assertEquals("missing", bridge.ok("readCachePartition", ns("games").put("partition", "p1")).getString("status"))
    }

    @Test
    fun versionsGenerationsAndStaleReplacements() {
        val bridge = SafBridgeCalls()
        bridge.ok("replaceCacheEntries", ns("art").put("entries", entries("a")))
        val generation = bridge.ok("readCacheEntry", ns("art").put("key", "a")).getString("generation")
        assertEquals("superseded", bridge.ok("readCacheEntry", ns("art").put("key", "a").put("generation", "generation-other")).getString("status"))
        // A clear naming an old generation leaves the data; one naming the live one clears it.
        bridge.ok("clearCacheNamespace", JSONObject().put("namespace", "art").put("generation", "generation-other"))
        assertEquals("ready", bridge.ok("readCacheEntry", ns("art").put("key", "a").put("generation", generation)).getString("status"))
        assertEquals("discarded", bridge.ok("readCacheEntry", ns("art", 2).put("key", "a")).getString("status"))
        assertEquals("missing", bridge.ok("readCacheEntry", ns("art").put("key", "a")).getString("status"))

        // A clear between begin and commit makes the commit refuse the staged entries.
        val id = bridge.ok("beginCacheReplacement", ns("art")).getString("replacementId")
        bridge.ok("writeCacheReplacementEntry", JSONObject().put("replacementId", id).put("key", "a").put("payload", JSONObject()))
        bridge.ok("clearCacheNamespace", JSONObject().put("namespace", "art"))
        assertEquals("Failed to commit cache replacement: Cache namespace was cleared during replacement",
            bridge.error("commitCacheReplacement", JSONObject().put("replacementId", id)).getString("message"))

        // A duplicate key drops the whole replacement.
        val twice = bridge.ok("beginCacheReplacement", ns("art")).getString("replacementId")
        val entry = JSONObject().put("replacementId", twice).put("key", "a").put("payload", JSONObject())
        bridge.ok("writeCacheReplacementEntry", entry)
        assertEquals("Failed to stage cache entry: Duplicate cache entry key: a", bridge.error("writeCacheReplacementEntry", entry).getString("message"))
        assertEquals("Failed to commit cache replacement: Cache replacement has expired",
            bridge.error("commitCacheReplacement", JSONObject().put("replacementId", twice)).getString("message"))

        assertEquals("version is required", bridge.error("readCacheEntry", JSONObject().put("namespace", "art").put("key", "a")).getString("message"))
        assertEquals("namespace must not be empty", bridge.error("readCacheEntries", ns("").put("keys", JSONArray())).getString("message"))
    }

    @Test
    fun startupMaintenanceTrimsTheOldestThumbnails() {
        val app = RuntimeEnvironment.getApplication()
        val dir = ThumbnailStore(app) {}.thumbnailCacheDir()
        // Three tile copies of 2/5 of the tile budget each: the oldest one goes.
        val budget = (if (dir.path.startsWith(app.filesDir.path)) 40L else 192L) shl 20
        val tiles = (0 until 3).map { i ->
            File(dir, "a$i").apply { mkdirs() }.let { File(it, "a${i}00-512.jpg") }.also { file ->
                RandomAccessFile(file, "rw").use { it.setLength(budget * 2 / 5) }
                file.setLastModified(1_700_000_000_000L + i * 60_000L)
            }
        }
        val panel = File(File(dir, "b0"), "b000-1024.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        SafBridgeCalls().ok("runStartupMaintenance")
        ThumbnailStore.thumbnailMaintenance.submit {}.get()
        assertFalse(tiles[0].exists())
        assertTrue(tiles[1].exists() && tiles[2].exists() && panel.exists())
    }
}
