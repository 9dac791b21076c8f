package com.velrelia.launcher.safbridge

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.documents.LocalFolderDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class StagedArchivesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listExtractAndDeleteAStagedArchive() {
        val zip = File(app.cacheDir, "archives/pack.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("game/"))
            for ((name, size) in listOf("game/a.bin" to 1000, "game/b.bin" to 3000, "readme.txt" to 10)) {
                out.putNextEntry(ZipEntry(name))
                out.write(ByteArray(size) { name[5].code.toByte() })
            }
        }
        val folder = app.filesDir.resolve("docs")
        val tree = LocalFolderDocumentsProvider.install(folder).let { LocalFolderDocumentsProvider.treeUri("") }
        folder.resolve("a.bin").writeText("old")
        val bridge = SafBridgeCalls()
        val progress = bridge.listen("onArchiveExtractProgress")

        val listed = bridge.ok("listZipEntries", JSONObject().put("path", zip.path)).getJSONArray("entries")
        assertEquals(listOf("game/a.bin" to 1000, "game/b.bin" to 3000, "readme.txt" to 10),
            (0 until listed.length()).map { listed.getJSONObject(it).let { e -> e.getString("path") to e.getInt("size") } })

        // This call is the second part of a batch of 10 files and 9000 bytes, 5000 of them done.
        val entries = JSONArray().put(JSONObject().put("path", "game/a.bin").put("fileName", "a.bin"))
            .put(JSONObject().put("path", "game/b.bin").put("fileName", "b.bin")).put(JSONObject().put("path", "game/c.bin").put("fileName", "c.bin"))
        val result = bridge.ok("extractZipEntries", JSONObject().put("extractId", "x1").put("path", zip.path)
            .put("destParentUri", tree.toString()).put("entries", entries).put("overallTotal", 10).put("overallCompletedOffset", 4)
            .put("overallBytesTotal", 9000).put("overallBytesCompletedOffset", 5000))
        assertEquals(2, result.getInt("extracted"))
        assertEquals("[\"game\\/c.bin\"]", result.getJSONArray("missing").toString())
        assertEquals(listOf("a.bin", "b.bin"), folder.list()!!.sorted())
        assertEquals(1000L, folder.resolve("a.bin").length())
        val last = progress().last()
        assertEquals(listOf(10, 7, 9000, 9000), listOf("total", "completed", "bytesTotal", "bytesCompleted").map { last.getInt(it) })
        assertTrue(progress().all { it.getInt("bytesTotal") == 9000 && it.getString("extractId") == "x1" })

        assertTrue(bridge.ok("deleteCachedFile", JSONObject().put("path", zip.path)).getBoolean("success"))
        assertFalse(zip.exists())
        assertEquals("No staged archive at ${zip.path}", bridge.error("listZipEntries", JSONObject().put("path", zip.path)).getString("message"))
        // Only files under the archive cache can be named.
        val outside = app.filesDir.resolve("docs/b.bin").path
        assertEquals("No staged archive at $outside", bridge.error("deleteCachedFile", JSONObject().put("path", outside)).getString("message"))
        File(app.cacheDir, "other.zip").writeText("x")
        assertEquals("No staged archive at ${zip.parent}/../other.zip",
            bridge.error("listZipEntries", JSONObject().put("path", "${zip.parent}/../other.zip")).getString("message"))
    }
}
