/*
 * Drives the storage bridge's transfer calls through SafBridgeCalls against a local HTTP server
 * and a document tree over the app's docs folder, then checks the bytes and names that land on
 * disk. Each test queues server responses in the same order as the calls that use them. Progress
 * listeners are registered before the calls and read afterwards. The files helper lists the
 * folder, which is how the tests show that cancelled or failed transfers leave nothing behind.
 */
package com.velrelia.launcher.safbridge

import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import mockwebserver3.MockResponse
import mockwebserver3.SocketEffect
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.linkpeer.LinkPeer

/** Downloads, staged archives and uploads. */
@RunWith(RobolectricTestRunner::class)
class TransfersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets its own server, which close shuts after the test.
     */
    private val server = localServer()
    private val folder = app.filesDir.resolve("docs")
    /**
     * The tree URI string for folder, passed as destParentUri or uri, so documents written through
     * it are read back straight from folder.
     */
    private val tree = documentTree(folder)
    private val bridge = SafBridgeCalls()

    @After fun close() = server.close()

    /**
     * Queues one 200 response with this body, which answers the next request the server gets.
     */
    private fun serve(body: ByteArray) = server.enqueue(MockResponse.Builder().body(Buffer().write(body)).build())
    /**
     * Options for a new document called name in the tree; the path only labels the request,
     * because responses are handed out in queue order.
     */
    private fun toFolder(id: String, name: String) =
        obj("transferId" to id, "sourceUrl" to server.url("/$name").toString(), "destParentUri" to tree, "fileName" to name)
    /**
     * Sorted names in the docs folder, hidden ones included, so the staged .download- files and
     * the journal's part file are seen too.
     */
    private fun files() = folder.list()!!.sorted()

    @Test
    fun downloadsIntoTheCacheAndIntoDocuments() {
        // The returned function is called after the transfers to read the events collected so far.
        val progress = bridge.listen("onTransferProgress")
        val zip = Random.nextBytes(200_000)
        serve(zip)
        // The space in the file name comes out as an underscore in the cached path: my pack.zip is
        // stored as archives/my_pack.zip.
        val cached = bridge.ok("downloadToCache", obj("transferId" to "c1", "sourceUrl" to server.url("/p").toString(), "fileName" to "my pack.zip"))
        assertTrue(cached.getString("path").endsWith("/archives/my_pack.zip"))
        assertArrayEquals(zip, File(cached.getString("path")).readBytes())

        val game = Random.nextBytes(150_000)
        serve(game)
        // The expectedBytes value matches what the server sends, so the size check passes and
        // bytesWritten equals the body length.
        assertEquals(game.size, bridge.ok("transferUrlToSaf", toFolder("t1", "game.bin").put("expectedBytes", game.size)).getInt("bytesWritten"))
        assertArrayEquals(game, folder.resolve("game.bin").readBytes())
        // An existing document is written over in place.
        serve("short".toByteArray())
        // destUri names the existing document instead of a parent and a name, so the 150000-byte
        // game.bin is cut to 5 bytes and no second document appears.
        bridge.ok("transferUrlToSaf", obj("transferId" to "t2", "sourceUrl" to server.url("/b").toString(), "destUri" to documentUri("game.bin")))
        assertEquals("short", folder.resolve("game.bin").readText())
        assertEquals(listOf("game.bin"), files())
        val events = progress()
        // The cache download's events include a downloading event whose bytesWritten reaches the
        // full 200000 bytes.
        assertTrue(events.any { it.getString("transferId") == "c1" && it.getString("phase") == "downloading" && it.getInt("bytesWritten") == zip.size })
        assertTrue(events.any { it.getString("transferId") == "t1" && it.getInt("totalBytes") == game.size })
    }

    @Test
    fun aLinkDownloadIsPinnedToThePeersCertificate(): Unit = LinkPeer(app.cacheDir.toPath().resolve("peer"), "ab".repeat(32), 0).start().use { peer ->
        peer.root().resolve("b1").toFile().apply { mkdirs() }.resolve("save.dat").writeText("saved")
        fun get(name: String, pin: String) = obj("transferId" to name, "sourceUrl" to "${peer.baseUrl()}/backups/b1/files/save.dat",
            "destParentUri" to tree, "fileName" to name, "authToken" to peer.token(), "certificateSha256" to pin)
        bridge.ok("transferUrlToSaf", get("a.dat", peer.certificateSha256()))
        assertEquals("saved", folder.resolve("a.dat").readText())
        // A pin other than the peer's certificate hash makes the call fail, and no b.dat is left.
        bridge.error("transferUrlToSaf", get("b.dat", "00".repeat(32)))
        assertEquals(listOf("a.dat"), files())
    }

    @Test
    fun cancelledAndFailedTransfersLeaveNoPartialFile() {
        // 400000 bytes at 16384 per 100 ms take roughly 25 steps, about 2.4 s, which leaves time
        // to cancel while the body is still arriving.
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(400_000))).throttleBody(16_384, 100, TimeUnit.MILLISECONDS).build())
        // post starts the call without waiting; await collects its result later.
        val running = bridge.post("transferUrlToSaf", toFolder("t1", "big.bin"))
        // The staged .download- file shows the transfer has started writing before it is
        // cancelled.
        bridge.waitFor { files().any { it.startsWith(".download-") } }
        assertTrue(bridge.ok("cancelTransferToSaf", obj("transferId" to "t1")).getBoolean("cancelled"))
        assertEquals("TRANSFER_CANCELLED", bridge.failure(bridge.await(running)).getString("code"))
        assertEquals(emptyList<String>(), files())
        // A second cancel for the same id reports false, because no transfer with that id is
        // running any more.
        assertFalse(bridge.ok("cancelTransferToSaf", obj("transferId" to "t1")).getBoolean("cancelled"))

        // A staged file that a run which died left behind, still in the journal, goes too.
        folder.resolve(".download-old.part").writeText("old")
        // Records the stale part file in the journal for this tree; the empty listing after the
        // next failed run shows it is removed along with that run's own part file.
        PartialDownloadJournal(app).record(android.net.Uri.parse(tree), android.net.Uri.parse(documentUri(".download-old.part")), null, ".download-old.part")
        // The connection is shut down during the body, so the transfer ends early and reports
        // DOWNLOAD_INTERRUPTED.
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(300_000))).onResponseBody(SocketEffect.ShutdownConnection).build())
        assertEquals("DOWNLOAD_INTERRUPTED", bridge.error("transferUrlToSaf", toFolder("t1", "a.bin")).getString("code"))
        assertEquals(emptyList<String>(), files())
        // A 503 gets the same DOWNLOAD_INTERRUPTED code, while the 404 below fails with a message
        // and no code at all.
        server.enqueue(MockResponse.Builder().code(503).build())
        assertEquals("DOWNLOAD_INTERRUPTED", bridge.error("transferUrlToSaf", toFolder("t1", "a.bin")).getString("code"))
        server.enqueue(MockResponse.Builder().code(404).build())
        assertFalse(bridge.error("transferUrlToSaf", toFolder("t1", "a.bin")).apply { assertEquals("Transfer failed with HTTP 404", getString("message")) }.has("code"))
        // The same transfer run again goes through.
        serve(ByteArray(300_000))
        // The id t1, used by the cancelled and failed runs above, goes through on a fresh run.
        assertEquals(300_000, bridge.ok("transferUrlToSaf", toFolder("t1", "a.bin")).getInt("bytesWritten"))
        serve(ByteArray(10))
        // With a.bin present, A.BIN is refused as an existing file, and the message gives the name
        // as it was requested.
        assertEquals("Failed to create file A.BIN in SAF: Destination file already exists: A.BIN", bridge.message("transferUrlToSaf", toFolder("t2", "A.BIN")))
        serve(ByteArray(10))
        // The server sends 10 bytes against an expectedBytes of 5, so the call fails and no c.bin
        // remains; a.bin is the only document left.
        assertEquals("Listed file size was 5 bytes, server sent 10", bridge.message("transferUrlToSaf", toFolder("t2", "c.bin").put("expectedBytes", 5)))
        assertEquals(listOf("a.bin"), files())
    }

    @Test
    fun listExtractAndDeleteAStagedArchive() {
        // The archive goes under cacheDir/archives, the folder downloadToCache writes to and the
        // only place listZipEntries accepts.
        val zip = File(app.cacheDir, "archives/pack.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("game/"))
            for ((name, size) in listOf("game/a.bin" to 1000, "game/b.bin" to 3000, "readme.txt" to 10)) {
                out.putNextEntry(ZipEntry(name))
                out.write(ByteArray(size))
            }
        }
        // An existing a.bin holding 3 bytes, which extraction writes over.
        folder.resolve("a.bin").writeText("old")
        val progress = bridge.listen("onArchiveExtractProgress")
        val listed = bridge.ok("listZipEntries", obj("path" to zip.path)).getJSONArray("entries")
        assertEquals(listOf("game/a.bin" to 1000, "game/b.bin" to 3000, "readme.txt" to 10),
            (0 until listed.length()).map { listed.getJSONObject(it).let { e -> e.getString("path") to e.getInt("size") } })

        // This call is the second part of a batch of 10 files and 9000 bytes, 5000 of them done.
        val entries = arr(*listOf("a", "b", "c").map { obj("path" to "game/$it.bin", "fileName" to "$it.bin") }.toTypedArray())
        // The overall figures are offsets from the earlier part of the batch: completed starts at
        // 4 of 10 and bytesCompleted at 5000 of 9000.
        val result = bridge.ok("extractZipEntries", obj("extractId" to "x1", "path" to zip.path, "destParentUri" to tree, "entries" to entries,
            "overallTotal" to 10, "overallCompletedOffset" to 4, "overallBytesTotal" to 9000, "overallBytesCompletedOffset" to 5000))
        // Two entries are extracted and the absent one is reported under missing; org.json writes
        // the slash escaped.
        assertEquals(2 to "[\"game\\/c.bin\"]", result.getInt("extracted") to result.getJSONArray("missing").toString())
        assertEquals(listOf("a.bin", "b.bin"), files())
        // The old 3-byte a.bin now holds the entry's 1000 bytes.
        assertEquals(1000L, folder.resolve("a.bin").length())
        // The last event gives completed 4 + 3 = 7, since the missing entry still counts as
        // handled, and bytesCompleted 5000 + 1000 + 3000 = 9000, since it adds no bytes.
        assertEquals(listOf(10, 7, 9000, 9000), listOf("total", "completed", "bytesTotal", "bytesCompleted").map { progress().last().getInt(it) })
        assertTrue(progress().all { it.getInt("bytesTotal") == 9000 })

        assertTrue(bridge.ok("deleteCachedFile", obj("path" to zip.path)).getBoolean("success"))
        // Once deleted, the archive can no longer be listed.
        assertEquals("No staged archive at ${zip.path}", bridge.message("listZipEntries", obj("path" to zip.path)))
        // Only files under the archive cache can be named.
        File(app.cacheDir, "other.zip").writeText("x")
        // The path climbs out of archives to a file that exists, yet it is refused, and the
        // message repeats the path exactly as it was given.
        assertEquals("No staged archive at ${zip.parent}/../other.zip", bridge.message("listZipEntries", obj("path" to "${zip.parent}/../other.zip")))
    }

    /**
     * Entry names of a zip read from offset from, so a zip behind a multipart header can be read
     * by skipping that header.
     */
    private fun zipEntries(bytes: ByteArray, from: Int = 0): List<String> =
        ZipInputStream(ByteArrayInputStream(bytes, from, bytes.size - from)).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }

    /**
     * A tree with two save files of 500 and 1000 bytes in two folders, plus an empty .nomedia that
     * the uploads and hashes leave out.
     */
    private fun saves() = folder.apply {
        resolve("sub").mkdirs()
        resolve("sub/x.sav").writeBytes(ByteArray(500))
        resolve("b.sav").writeBytes(ByteArray(1000) { 2 })
        resolve(".nomedia").writeText("")
    }

    @Test
    fun uploadsAFileAFolderAndAMultipartForm() {
        saves()
        val progress = bridge.listen("onTransferProgress")
        val url = server.url("/put").toString()
        server.enqueue(MockResponse.Builder().build())
        // The document is sent as a raw PUT body, and size reports its 1000 bytes.
        assertEquals(1000, bridge.ok("uploadFile", obj("transferId" to "u1", "uri" to documentUri("b.sav"), "uploadUrl" to url)).getInt("size"))
        val file = server.takeRequest()
        assertEquals("PUT" to "application/octet-stream", file.method to file.headers["Content-Type"])
        assertArrayEquals(folder.resolve("b.sav").readBytes(), file.body!!.toByteArray())

        server.enqueue(MockResponse.Builder().build())
        // The part of the transferId after the colon names the zip in the progress events, as the
        // check on currentFile shows.
        val zipped = bridge.ok("uploadTreeAsZip", obj("transferId" to "s3-backup:abc", "uri" to tree, "uploadUrl" to url))
        // Two files and 1500 bytes: .nomedia is neither counted nor zipped.
        assertEquals(2 to 1500, zipped.getInt("files") to zipped.getInt("treeSize"))
        val zip = server.takeRequest()
        // The reported size equals the body the server received.
        assertEquals("application/zip" to zipped.getLong("size"), zip.headers["Content-Type"] to zip.bodySize)
        // The folder entry comes first, then the files; .nomedia is absent.
        assertEquals(listOf("sub/", "b.sav", "sub/x.sav"), zipEntries(zip.body!!.toByteArray()))
        val phases = progress().filter { it.getString("transferId") == "s3-backup:abc" }
        assertEquals(listOf("compressing", "uploading"), phases.map { it.getString("phase") }.distinct())
        assertEquals("abc.zip", phases.last().getString("currentFile"))

        server.enqueue(MockResponse.Builder().code(201).body("{\"id\":7}").build())
        // The folder's path has its leading slash dropped and prefixes every entry, with entries
        // for both folder levels added.
        val form = bridge.ok("uploadMultipart", obj("transferId" to "m1", "uploadUrl" to url, "bearerToken" to "tok", "fieldName" to "file",
            "fileName" to "saves.zip", "folders" to arr(obj("uri" to tree, "path" to "/games/saves/"))))
        assertEquals(201 to "{\"id\":7}", form.getInt("status") to form.getString("body"))
        val post = server.takeRequest()
        assertEquals("Bearer tok", post.headers["Authorization"])
        assertTrue(post.headers["Content-Type"]!!.startsWith("multipart/form-data; boundary=----launcher"))
        // ISO-8859-1 maps each byte to one char, so an index found in text is also a byte offset
        // into the body.
        val text = String(post.body!!.toByteArray(), Charsets.ISO_8859_1)
        assertTrue(text.contains("Content-Disposition: form-data; name=\"file\"; filename=\"saves.zip\""))
        // The zip starts after the first blank line, which ends the part's headers.
        assertEquals(listOf("games/saves/", "games/saves/sub/", "games/saves/b.sav", "games/saves/sub/x.sav"),
            zipEntries(post.body!!.toByteArray(), text.indexOf("\r\n\r\n") + 4))
    }

    @Test
    fun hashesTreesAndRefusesUploads() {
        saves()
        val first = bridge.ok("hashLocalTree", obj("uri" to tree))
        // The hash covers the same two files and 1500 bytes as the zip upload.
        assertEquals(2 to 1500, first.getInt("files") to first.getInt("size"))
        // Hashing an unchanged tree twice gives the same hash.
        assertEquals(first.getString("hash"), bridge.ok("hashLocalTree", obj("uri" to tree)).getString("hash"))
        // Only the modification time changes, and the hash changes with it.
        folder.resolve("sub/x.sav").setLastModified(1_600_000_000_000L)
        assertNotEquals(first.getString("hash"), bridge.ok("hashLocalTree", obj("uri" to tree)).getString("hash"))

        server.enqueue(MockResponse.Builder().code(403).build())
        // A 403 answer is turned into this message.
        assertEquals("The storage provider refused the upload with HTTP 403",
            bridge.message("uploadFile", obj("transferId" to "u1", "uri" to documentUri("b.sav"), "uploadUrl" to server.url("/put").toString())))
        // With neither fileUri nor folders given, the options check fails with this message.
        assertEquals("Pass either fileUri or folders", bridge.message("uploadMultipart",
            obj("transferId" to "m1", "uploadUrl" to "http://127.0.0.1:1/", "bearerToken" to "t", "fieldName" to "f", "fileName" to "n")))
    }
}
