/*
 * Tests the syncBackup bridge call against a LinkPeer that serves peerDir over an encrypted,
 * paired link, and mirrors a document tree of three files (saves/a.sav, saves/b.sav, notes.txt).
 * sync() builds each call's arguments from the peer's URL, token and certificate hash. The tests
 * then check the copied/replaced/deleted/skipped counts, the files on the peer side, cancellation
 * partway through, and the refusal of unpaired or malformed requests.
 */
package com.velrelia.launcher.safbridge

import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.linkpeer.LinkPeer

@RunWith(RobolectricTestRunner::class)
class BackupSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val peerDir = app.cacheDir.toPath().resolve("peer")
    /**
     * A var, so the cancellation test can close it and start a peer that blocks file requests.
     */
    private var peer = LinkPeer(peerDir, "cd".repeat(32), 0).start()
    private val local = app.filesDir.resolve("local").apply {
        resolve("saves").mkdirs()
        resolve("saves/a.sav").writeText("aaa")
        resolve("saves/b.sav").writeText("bbbb")
        resolve("notes.txt").writeText("n")
    }
    private val tree = documentTree(local)
    private val bridge = SafBridgeCalls()

    @After fun close() = peer.close()

    private fun sync(direction: String) = obj("direction" to direction, "localUri" to tree, "baseUrl" to peer.baseUrl(),
        "backupName" to "main", "authToken" to peer.token(), "certificateSha256" to peer.certificateSha256())
    private fun remote(path: String): File = peerDir.resolve("main/$path").toFile()
    /**
     * Returns the counts in the order copied, replaced, deleted, skipped, as the expected lists
     * are written.
     */
    private fun counts(result: JSONObject) = listOf("copied", "replaced", "deleted", "skipped").map { result.getInt(it) }

    @Test
    fun exportAndImportMirrorTheTree() {
        val progress = bridge.listen("onBackupSyncProgress")
        val first = bridge.ok("syncBackup", sync("export"))
        assertEquals(listOf(3, 0, 0, 0), counts(first))
        assertEquals("bbbb", remote("saves/b.sav").readText())
        // Given the manifest from the first export, an unchanged tree skips all three files.
        assertEquals(listOf(0, 0, 0, 3), counts(bridge.ok("syncBackup", sync("export").put("savedManifest", first.getString("manifest")))))

        local.resolve("notes.txt").delete()
        local.resolve("saves/a.sav").writeText("changed")
        // Against the first manifest, a.sav is replaced, notes.txt is deleted on the peer and
        // b.sav is skipped.
        assertEquals(listOf(0, 1, 1, 1), counts(bridge.ok("syncBackup", sync("export").put("savedManifest", first.getString("manifest")))))
        assertFalse(remote("notes.txt").exists())
        assertEquals("changed", remote("saves/a.sav").readText())
        val last = progress().last()
        // The last progress event names the backup and reports processed equal to total.
        assertEquals("main" to last.getInt("total"), last.getString("backupName") to last.getInt("processed"))

        // Import brings the backup back and removes what it does not hold.
        local.resolve("saves").deleteRecursively()
        local.resolve("extra.txt").writeText("x")
        // Import copies a.sav and b.sav back and deletes extra.txt, leaving only the saves folder.
        assertEquals(listOf(2, 0, 1, 0), counts(bridge.ok("syncBackup", sync("import"))))
        assertEquals(listOf("saves"), local.list()!!.toList())
        assertEquals("changed", local.resolve("saves/a.sav").readText())
        // A sub-folder of the backup is synced on its own.
        bridge.ok("syncBackup", sync("export").put("remoteSubdir", "/handheld/"))
        assertEquals("bbbb", remote("handheld/saves/b.sav").readText())
    }

    @Test
    fun aCancelledSyncStopsBeforeTheRemainingFiles() {
        (1..8).forEach { local.resolve("saves/f$it.sav").writeText("$it") }
        peer.close()
        val started = CountDownLatch(4)
        val release = CountDownLatch(1)
        peer = object : LinkPeer(peerDir, "cd".repeat(32), 0) {
            override fun beforeFileRequest(method: String, path: String) {
                started.countDown()
                release.await()
            }
        }.start()
        val running = bridge.post("syncBackup", sync("export"))
        // Cancelling once four requests have arrived, then releasing them, ends with cancelled set
        // and exactly those four counted as copied.
        started.await()
        bridge.ok("cancelBackupSync")
        release.countDown()
        val result = bridge.data(bridge.await(running))
        assertTrue(result.getBoolean("cancelled"))
        assertEquals(4, result.getInt("copied"))
    }

    @Test
    fun refusesWhatIsNotAPairedEncryptedPeer() {
        // Each bad argument gets its own message: plain http, a path containing "..", a wrong
        // token (HTTP 401) and a certificate hash that does not match.
        assertEquals("Backup sync requires an encrypted paired Link service", bridge.message("syncBackup", sync("export").put("baseUrl", "http://127.0.0.1:1")))
        assertEquals("remoteSubdir is not a valid folder path", bridge.message("syncBackup", sync("export").put("remoteSubdir", "a/../b")))
        assertEquals("Link request failed with HTTP 401: Missing or wrong device credential",
            bridge.message("syncBackup", sync("export").put("authToken", "ef".repeat(32))))
        val pinned = bridge.message("syncBackup", sync("export").put("certificateSha256", "00".repeat(32)))
        assertTrue(pinned, pinned.contains("Link certificate changed; pair the device again"))
        // None of the refused calls created the backup folder on the peer.
        assertFalse(remote("").exists())
    }
}
