package com.velrelia.launcher.safbridge

import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.SocketEffect
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.documents.LocalFolderDocumentsProvider
import stubs.linkpeer.LinkPeer

@RunWith(RobolectricTestRunner::class)
class TransferDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val folder = app.filesDir.resolve("docs")
    private val tree = LocalFolderDocumentsProvider.install(folder).let { LocalFolderDocumentsProvider.treeUri("") }
    private val bridge = SafBridgeCalls()

    @After fun close() = server.close()

    private fun serve(body: ByteArray) = server.enqueue(MockResponse.Builder().body(Buffer().write(body)).build())
    private fun toFolder(id: String, name: String) = JSONObject().put("transferId", id)
        .put("sourceUrl", server.url("/$name").toString()).put("destParentUri", tree.toString()).put("fileName", name)

    @Test
    fun downloadsIntoTheCacheAndIntoDocuments() {
        val progress = bridge.listen("onTransferProgress")
        val zip = Random.nextBytes(200_000)
        serve(zip)
        val cached = bridge.ok("downloadToCache", JSONObject().put("transferId", "c1")
            .put("sourceUrl", server.url("/pack").toString()).put("fileName", "my pack.zip"))
        assertTrue(cached.getString("path").endsWith("/archives/my_pack.zip"))
        assertArrayEquals(zip, File(cached.getString("path")).readBytes())

        val game = Random.nextBytes(150_000)
        serve(game)
        val saved = bridge.ok("transferUrlToSaf", toFolder("t1", "game.bin").put("expectedBytes", game.size))
        assertEquals(game.size, saved.getInt("bytesWritten"))
        assertArrayEquals(game, folder.resolve("game.bin").readBytes())
        // An existing document is written over in place.
        serve("short".toByteArray())
        bridge.ok("transferUrlToSaf", JSONObject().put("transferId", "t2").put("sourceUrl", server.url("/b").toString())
            .put("destUri", LocalFolderDocumentsProvider.documentUri("", "game.bin").toString()))
        assertEquals("short", folder.resolve("game.bin").readText())
        assertEquals(listOf("game.bin"), folder.list()!!.toList())

        val events = progress()
        assertTrue(events.any { it.getString("transferId") == "c1" && it.getString("phase") == "downloading" && it.getInt("bytesWritten") == zip.size })
        assertTrue(events.any { it.getString("transferId") == "t1" && it.getInt("totalBytes") == game.size })
    }

    @Test
    fun aLinkDownloadIsPinnedToThePeersCertificate() {
        LinkPeer(app.cacheDir.toPath().resolve("peer"), "ab".repeat(32), 0).start().use { peer ->
            peer.root().resolve("b1").toFile().mkdirs()
            peer.root().resolve("b1/save.dat").toFile().writeText("saved")
            val request = JSONObject().put("transferId", "l1").put("sourceUrl", "${peer.baseUrl()}/backups/b1/files/save.dat")
                .put("destParentUri", tree.toString()).put("fileName", "save.dat").put("authToken", peer.token())
            bridge.ok("transferUrlToSaf", JSONObject(request.toString()).put("certificateSha256", peer.certificateSha256()))
            assertEquals("saved", folder.resolve("save.dat").readText())
            bridge.error("transferUrlToSaf", request.put("transferId", "l2").put("fileName", "other.dat").put("certificateSha256", "00".repeat(32)))
            assertFalse(folder.resolve("other.dat").exists())
        }
    }

    @Test
    fun aCancelledTransferRemovesItsPartialFile() {
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(400_000))).throttleBody(16_384, 100, TimeUnit.MILLISECONDS).build())
        val running = bridge.post("transferUrlToSaf", toFolder("t1", "big.bin"))
        bridge.waitFor { folder.list()!!.any { it.startsWith(".download-") } }
        assertTrue(bridge.ok("cancelTransferToSaf", JSONObject().put("transferId", "t1")).getBoolean("cancelled"))
        assertEquals("TRANSFER_CANCELLED", bridge.failure(bridge.await(running)).getString("code"))
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        assertFalse(bridge.ok("cancelTransferToSaf", JSONObject().put("transferId", "t1")).getBoolean("cancelled"))
        assertEquals("Must provide transferId", bridge.error("cancelTransferToSaf").getString("message"))
    }

    @Test
    fun interruptedTransfersAndLeftoversOfADeadRun() {
        // A staged file that a run which died left behind, still in the journal.
        folder.resolve(".download-old.part").writeText("old")
        PartialDownloadJournal(app).record(tree, LocalFolderDocumentsProvider.documentUri("", ".download-old.part"), null, ".download-old.part")
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(300_000))).onResponseBody(SocketEffect.ShutdownConnection).build())
        assertEquals("DOWNLOAD_INTERRUPTED", bridge.error("transferUrlToSaf", toFolder("t1", "a.bin")).getString("code"))
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        server.enqueue(MockResponse.Builder().code(503).build())
        assertEquals("DOWNLOAD_INTERRUPTED", bridge.error("transferUrlToSaf", toFolder("t1", "a.bin")).getString("code"))
        server.enqueue(MockResponse.Builder().code(404).build())
        val missing = bridge.error("transferUrlToSaf", toFolder("t1", "a.bin"))
        assertEquals("Transfer failed with HTTP 404", missing.getString("message"))
        assertFalse(missing.has("code"))
        // The same transfer run again goes through.
        serve(ByteArray(300_000))
        assertEquals(300_000, bridge.ok("transferUrlToSaf", toFolder("t1", "a.bin")).getInt("bytesWritten"))
        assertEquals(listOf("a.bin"), folder.list()!!.toList())
    }

    @Test
    fun transferArgumentsAndSizesAreChecked() {
        val both = toFolder("t1", "a.bin").put("destUri", LocalFolderDocumentsProvider.documentUri("", "a.bin").toString())
        assertEquals("Provide transferId, sourceUrl, and either destUri or destParentUri/fileName", bridge.error("transferUrlToSaf", both).getString("message"))
        assertEquals("Encrypted Link downloads require both a device credential and certificate fingerprint",
            bridge.error("transferUrlToSaf", toFolder("t1", "a.bin").put("authToken", "x")).getString("message"))
        serve(ByteArray(10))
        assertEquals("Listed file size was 5 bytes, server sent 10",
            bridge.error("transferUrlToSaf", toFolder("t1", "a.bin").put("expectedBytes", 5)).getString("message"))
        folder.resolve("A.BIN").writeText("mine")
        serve(ByteArray(10))
        assertEquals("Failed to create file a.bin in SAF: Destination file already exists: a.bin",
            bridge.error("transferUrlToSaf", toFolder("t1", "a.bin")).getString("message"))
        assertEquals(listOf("A.BIN"), folder.list()!!.toList())
    }
}
