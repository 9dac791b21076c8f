package com.velrelia.launcher.safbridge

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.util.zip.ZipInputStream
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.documents.LocalFolderDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class TransferUploadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val folder = app.filesDir.resolve("saves").apply {
        resolve("sub").mkdirs()
        resolve("sub/x.sav").writeBytes(ByteArray(500) { 1 })
        resolve("b.sav").writeBytes(ByteArray(1000) { 2 })
        resolve(".nomedia").writeText("")
    }
    private val tree = LocalFolderDocumentsProvider.install(folder).let { LocalFolderDocumentsProvider.treeUri("") }
    private val bridge = SafBridgeCalls()

    @After fun close() = server.close()

    private fun zipEntries(bytes: ByteArray, from: Int = 0): List<String> =
        ZipInputStream(ByteArrayInputStream(bytes, from, bytes.size - from)).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }

    @Test
    fun uploadsAFileAFolderAndAMultipartForm() {
        val progress = bridge.listen("onTransferProgress")
        val url = server.url("/put").toString()
        server.enqueue(MockResponse.Builder().build())
        assertEquals(1000, bridge.ok("uploadFile", JSONObject().put("transferId", "u1")
            .put("uri", LocalFolderDocumentsProvider.documentUri("", "b.sav").toString()).put("uploadUrl", url)).getInt("size"))
        val file = server.takeRequest()
        assertEquals("PUT" to "application/octet-stream", file.method to file.headers["Content-Type"])
        assertArrayEquals(folder.resolve("b.sav").readBytes(), file.body!!.toByteArray())

        server.enqueue(MockResponse.Builder().build())
        val folderUpload = bridge.ok("uploadTreeAsZip", JSONObject().put("transferId", "s3-backup:abc").put("uri", tree.toString()).put("uploadUrl", url))
        assertEquals(2 to 1500, folderUpload.getInt("files") to folderUpload.getInt("treeSize"))
        val zip = server.takeRequest()
        assertEquals("application/zip", zip.headers["Content-Type"])
        assertEquals(folderUpload.getLong("size"), zip.bodySize)
        assertEquals(listOf("sub/", "b.sav", "sub/x.sav"), zipEntries(zip.body!!.toByteArray()))
        val phases = progress().filter { it.getString("transferId") == "s3-backup:abc" }
        assertEquals(listOf("compressing", "uploading"), phases.map { it.getString("phase") }.distinct())
        assertEquals("abc.zip", phases.last().getString("currentFile"))

        server.enqueue(MockResponse.Builder().code(201).body("{\"id\":7}").build())
        val form = bridge.ok("uploadMultipart", JSONObject().put("transferId", "m1").put("uploadUrl", server.url("/form").toString())
            .put("bearerToken", "tok").put("fieldName", "file").put("fileName", "saves.zip")
            .put("folders", JSONArray().put(JSONObject().put("uri", tree.toString()).put("path", "/games/saves/"))))
        assertEquals(201 to "{\"id\":7}", form.getInt("status") to form.getString("body"))
        val post = server.takeRequest()
        assertEquals("Bearer tok", post.headers["Authorization"])
        assertTrue(post.headers["Content-Type"]!!.startsWith("multipart/form-data; boundary=----launcher"))
        val body = post.body!!.toByteArray()
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.contains("Content-Disposition: form-data; name=\"file\"; filename=\"saves.zip\""))
        assertEquals(listOf("games/saves/", "games/saves/sub/", "games/saves/b.sav", "games/saves/sub/x.sav"),
            zipEntries(body, text.indexOf("\r\n\r\n") + 4))

        // Every status is the caller's to judge.
        server.enqueue(MockResponse.Builder().code(400).body("bad").build())
        val refused = bridge.ok("uploadMultipart", JSONObject().put("transferId", "m2").put("uploadUrl", server.url("/form").toString())
            .put("bearerToken", "tok").put("fieldName", "file").put("fileName", "b.sav").put("fileUri", LocalFolderDocumentsProvider.documentUri("", "b.sav").toString()))
        assertEquals(400 to "bad", refused.getInt("status") to refused.getString("body"))
    }

    @Test
    fun hashesTheTreeByPathSizeAndTime() {
        val first = bridge.ok("hashLocalTree", JSONObject().put("uri", tree.toString()))
        assertEquals(2 to 1500, first.getInt("files") to first.getInt("size"))
        assertEquals(first.getString("hash"), bridge.ok("hashLocalTree", JSONObject().put("uri", tree.toString())).getString("hash"))
        folder.resolve("sub/x.sav").setLastModified(1_600_000_000_000L)
        assertNotEquals(first.getString("hash"), bridge.ok("hashLocalTree", JSONObject().put("uri", tree.toString())).getString("hash"))
    }

    @Test
    fun refusedUploadsAndArgumentRules() {
        server.enqueue(MockResponse.Builder().code(403).build())
        assertEquals("The storage provider refused the upload with HTTP 403", bridge.error("uploadFile", JSONObject().put("transferId", "u1")
            .put("uri", LocalFolderDocumentsProvider.documentUri("", "b.sav").toString()).put("uploadUrl", server.url("/put").toString())).getString("message"))
        assertEquals("Pass either fileUri or folders", bridge.error("uploadMultipart", JSONObject().put("transferId", "m1")
            .put("uploadUrl", "http://127.0.0.1:1/").put("bearerToken", "t").put("fieldName", "f").put("fileName", "n")).getString("message"))
        assertEquals("Must provide uri", bridge.error("hashLocalTree").getString("message"))
    }
}
