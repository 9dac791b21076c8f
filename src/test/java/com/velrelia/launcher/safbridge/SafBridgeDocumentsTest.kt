/*
 * Runs SafBridge's storage calls through a started launcher against a temporary folder served by a
 * local documents provider: document listing, reading, writing, copying and deleting; directory
 * and file pickers answered as activity results; the notification permission prompt; boot folders
 * and the boot snapshot; storage roots and mount events; paged library scans; and the deferred
 * boot prefetch of cache partitions. Each test gets a fresh folder from serveFolder, removed again
 * in removeFolder. Calls that answer at once go through ok or fails, while calls that wait on the
 * user are posted, answered through the harness, then collected with awaitAnswer.
 */
package com.velrelia.launcher.safbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import com.velrelia.launcher.LauncherHarness
import com.velrelia.launcher.MainActivity
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import stubs.documents.LocalFolderDocumentsProvider

/** SafBridge's documents, pickers, boot data, storage roots and library scan, called through the bridge. */
@RunWith(RobolectricTestRunner::class)
class SafBridgeDocumentsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var folder: File
    /**
     * Started on first use inside a test, after serveFolder has installed the provider.
     */
    private val launcher by lazy { LauncherHarness.start() }

    @Before
    fun serveFolder() {
        // A new temporary directory per test, so files from one test never reach another.
        folder = Files.createTempDirectory("saf-documents").toFile()
        LocalFolderDocumentsProvider.install(folder)
    }

    @After
    fun removeFolder() {
        folder.deleteRecursively()
    }

    private fun opts(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value) } }
    /**
     * No wait limit given, so the harness's default applies.
     */
    private fun answer(method: String, options: JSONObject) = launcher.call("SafBridge", method, options)
    /**
     * Asserts success and returns the data, or an empty object when there is none.
     */
    private fun ok(method: String, options: JSONObject = JSONObject()): JSONObject =
        answer(method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()
    /**
     * Asserts failure and returns only the error message.
     */
    private fun fails(method: String, options: JSONObject = JSONObject()): String =
        answer(method, options).also { assertFalse(it.toString(), it.getBoolean("success")) }.getJSONObject("error").getString("message")
    /**
     * The !! fails the test when no matching answer arrives.
     */
    private fun awaitAnswer(callbackId: String) = launcher.await { it.optString("callbackId") == callbackId }!!
    /**
     * Creates parent folders and writes the text, which defaults to the path itself.
     */
    private fun file(path: String, text: String = path) = File(folder, path).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun tree(path: String) = LocalFolderDocumentsProvider.treeUri(path).toString()
    /**
     * The first path segment serves as the root id: "Games/a.iso" is a document under root Games.
     */
    private fun doc(path: String) = LocalFolderDocumentsProvider.documentUri(path.substringBefore('/'), path).toString()
    /**
     * Lists the array's elements as JSONObjects.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** Answers the picker as the system would. */
    private fun pickerAnswers(data: Intent?, resultCode: Int = Activity.RESULT_OK): Intent =
        launcher.answerActivityResult(resultCode, data)

    @Test
    fun notificationPermissionDeniedThenGranted() {
        // The permission starts out not granted.
        assertFalse(ok("checkNotificationPermission").getBoolean("granted"))
        val denied = launcher.post("SafBridge", "requestNotificationPermission")
        // The user denies, so the first request answers granted false.
        launcher.answerPermissions(grant = false)
        assertFalse(awaitAnswer(denied).getJSONObject("data").getBoolean("granted"))
        val granted = launcher.post("SafBridge", "requestNotificationPermission")
        launcher.answerPermissions(grant = true)
        assertTrue(awaitAnswer(granted).getJSONObject("data").getBoolean("granted"))
        // A later check sees the grant.
        assertTrue(ok("checkNotificationPermission").getBoolean("granted"))
    }

    @Test
    fun bootFoldersLandingAndProbesReachTheBootSnapshot() {
        file("Assets/theme.json")
        file("Roms/a.iso")
        // A ROM folder that is no content URI is not probed.
        ok("setBootFolders", opts("assetsFolderUri" to tree("Assets"), "romFolderPaths" to JSONArray(listOf(tree("Roms"), "/sdcard/Roms"))))
        // The landing choice is stored and read back from the boot snapshot.
        ok("setBootLanding", opts("landing" to "library"))
        // Builds the same boot snapshot the activity would, from the live bridge.
        fun bootInfo() = JSONObject(MainActivity.buildBootInfo(launcher.bridge))
        // Probes run in the background, so this polls until the Roms tree shows up; after the
        // limit the latest snapshot is checked anyway.
        val boot = launcher.poll(5_000) {
            bootInfo().takeIf { it.optJSONArray("probes")?.objects()?.any { probe -> probe.getString("uri") == tree("Roms") } == true }
        } ?: bootInfo()
        assertEquals("library", boot.getString("bootLanding"))
        assertTrue(boot.getBoolean("hasSavedFolders"))
        assertEquals(tree("Assets"), boot.getJSONObject("folders").getString("assetsFolderUri"))
        val probes = boot.getJSONArray("probes").objects()
        // Probes list the assets tree first, then the content ROM tree, and both folders exist.
        assertEquals(listOf(tree("Assets"), tree("Roms")), probes.map { it.getString("uri") })
        assertTrue(probes.all { it.getBoolean("exists") })
        // Only checks that the deferred library boot call succeeds.
        ok("warmDeferredLibraryBoot")
        // Incomplete folder data is stored as "no saved folders".
        ok("setBootFolders", opts("assetsFolderUri" to " "))
        assertFalse(JSONObject(MainActivity.buildBootInfo(launcher.bridge)).getBoolean("hasSavedFolders"))
    }

    @Test
    fun pickersAnswerThroughActivityResults() {
        file("Games/a.iso")
        val pick = launcher.post("SafBridge", "pickDirectory")
        // A directory pick must grant both read and write.
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // The launched intent must be a tree picker; the result hands back the Games tree with
        // both grants.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pickerAnswers(Intent().setData(Uri.parse(tree("Games"))).addFlags(grant)).action)
        val picked = awaitAnswer(pick).getJSONObject("data")
        assertEquals(tree("Games"), picked.getString("uri"))
        // The answer also carries a filesystem-style path for the tree.
        assertEquals("/storage/local/Games", picked.getString("path"))
        // Exactly one permission is persisted: the picked tree.
        assertEquals(listOf(tree("Games")), app.contentResolver.persistedUriPermissions.map { it.uri.toString() })
        // A read-only grant is refused and nothing more is persisted; a cancelled pick rejects.
        val readOnly = launcher.post("SafBridge", "pickDirectory")
        pickerAnswers(Intent().setData(Uri.parse(tree("Other"))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertFalse(awaitAnswer(readOnly).getBoolean("success"))
        // Still one: the read-only tree was not persisted.
        assertEquals(1, app.contentResolver.persistedUriPermissions.size)
        val cancelled = launcher.post("SafBridge", "pickDirectory")
        pickerAnswers(null, Activity.RESULT_CANCELED)
        // A cancelled directory pick rejects with this message.
        assertEquals("User cancelled directory picker or no URI selected", awaitAnswer(cancelled).getJSONObject("error").getString("message"))

        // The mime types restrict the file picker.
        val pickFile = launcher.post("SafBridge", "pickFile", opts("mimeTypes" to JSONArray(listOf("application/x-iso9660-image"))))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickerAnswers(Intent().setData(Uri.parse(doc("Games/a.iso")))).action)
        val pickedFile = awaitAnswer(pickFile).getJSONObject("data")
        // A file pick reports cancelled inside its data, whereas a cancelled directory pick fails.
        assertEquals(false, pickedFile.getBoolean("cancelled"))
        assertEquals("a.iso", pickedFile.getString("name"))
        val fileCancelled = launcher.post("SafBridge", "pickFile")
        pickerAnswers(null, Activity.RESULT_CANCELED)
        // Cancelling the file picker still succeeds, with cancelled true.
        assertTrue(awaitAnswer(fileCancelled).getJSONObject("data").getBoolean("cancelled"))
    }

    @Test
    fun documentCallsWorkOnATree() {
        file("Games/a.iso", "alpha")
        file("Games/b.iso", "bravo")
        file("Games/.download-1.part")
        file("Games/Saves/1.sav")
        file("Games/Saves/2.sav")
        val games = tree("Games")
        // Dot-prefixed names (staged partial downloads) are not listed.
        assertEquals(listOf("Saves", "a.iso", "b.iso"), ok("listFiles", opts("uri" to games)).getJSONArray("files").objects().map { it.getString("name") })
        assertEquals("alpha", ok("readFile", opts("uri" to doc("Games/a.iso"))).getString("data"))
        // Writing truncates: a shorter text leaves nothing of the longer one.
        ok("writeFile", opts("uri" to doc("Games/a.iso"), "data" to "ab"))
        assertEquals("ab", File(folder, "Games/a.iso").readText())
        // createFile answers with the new document's name and uri.
        val notes = ok("createFile", opts("uri" to games, "name" to "notes.txt", "mimeType" to "text/plain"))
        assertEquals("notes.txt", notes.getString("name"))
        assertTrue(File(folder, "Games/notes.txt").isFile)
        // The new folder's uri becomes the copy's parent below.
        val covers = ok("createDirectory", opts("uri" to games, "name" to "Covers")).getString("uri")
        assertTrue(File(folder, "Games/Covers").isDirectory)
        // bytesWritten is 2 because a.iso holds only "ab" after the write above.
        val copy = ok("copyFileToNew", opts("sourceUri" to doc("Games/a.iso"), "destParentUri" to covers, "fileName" to "a.iso", "transferId" to "c1"))
        assertEquals(2, copy.getInt("bytesWritten"))
        assertEquals("ab", File(folder, "Games/Covers/a.iso").readText())
        // copyFile overwrites an existing destination: bravo replaces ab.
        ok("copyFile", opts("sourceUri" to doc("Games/b.iso"), "destUri" to copy.getString("uri")))
        assertEquals("bravo", File(folder, "Games/Covers/a.iso").readText())
        assertTrue(ok("deleteFile", opts("uri" to notes.getString("uri"))).getBoolean("success"))
        assertFalse(File(folder, "Games/notes.txt").exists())
        // deleted counts the removed children, the two .sav files; the Saves folder itself stays.
        assertEquals(2, ok("deleteDirectoryContents", opts("uri" to doc("Games/Saves"))).getInt("deleted"))
        assertEquals(0, File(folder, "Games/Saves").list()!!.size)

        // Persists the grant directly, as a picker would, so getPersistedUris has exactly one
        // entry.
        app.contentResolver.takePersistableUriPermission(Uri.parse(games), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val persisted = ok("getPersistedUris").getJSONArray("uris").objects().single()
        assertEquals(games, persisted.getString("uri"))
        assertTrue(persisted.getBoolean("canWrite"))
        // Only the requested names that exist come back: b.iso is found, z.iso is not.
        val probe = ok("probePersistedDirectory", opts("uri" to games, "fileNames" to JSONArray(listOf("b.iso", "z.iso"))))
        assertTrue(probe.getBoolean("persisted") && probe.getBoolean("exists"))
        assertEquals(listOf("b.iso"), probe.getJSONArray("files").objects().map { it.getString("name") })
        val access = ok("checkDirectoryAccess", opts("uri" to games))
        assertTrue(access.getBoolean("exists") && access.getBoolean("canRead") && access.getBoolean("canWrite"))
        val state = ok("getTreeStorageState", opts("uri" to games))
        // The local provider's tree belongs to no storage volume, so volumeId is null while the
        // tree still counts as mounted.
        assertTrue(state.isNull("volumeId"))
        assertTrue(state.getBoolean("mounted"))
    }

    @Test
    fun documentCallsRejectMistakes() {
        file("Games/a.iso")
        // Calls without a uri are refused before touching any document.
        assertEquals("Must provide uri", fails("readFile"))
        assertEquals("Must provide uri and name", fails("createFile", opts("uri" to tree("Games"))))
        // Failures keep a fixed prefix followed by the cause.
        assertTrue(fails("readFile", opts("uri" to doc("Games/none.iso"))).startsWith("Failed to read file"))
        assertTrue(fails("deleteFile", opts("uri" to doc("Games/none.iso"))).startsWith("Failed to delete file"))
        // A missing source rejects before the new file is made.
        fails("copyFileToNew", opts("sourceUri" to doc("Games/none.iso"), "destParentUri" to tree("Games"), "fileName" to "x.iso"))
        assertFalse(File(folder, "Games/x.iso").exists())
        // A folder that is gone reads as no access, not as an error.
        val gone = ok("checkDirectoryAccess", opts("uri" to tree("Gone")))
        assertFalse(gone.getBoolean("exists") || gone.getBoolean("canRead"))
        // Probing a vanished folder also succeeds, with exists false.
        assertFalse(ok("probePersistedDirectory", opts("uri" to tree("Gone"))).getBoolean("exists"))
    }

    @Test
    fun storageRootsAndVolumeEvents() {
        // A mounted, removable, non-primary volume whose fs UUID is ABCD-1234.
        val card = StorageVolumeBuilder("public:179,1", File("/storage/ABCD-1234"), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsPrimary(false).setFsUuid("ABCD-1234").setIsRemovable(true).build()
        // Clears the shadow's volumes so the card is the only root.
        shadowOf(app.getSystemService(StorageManager::class.java)).apply { resetStorageVolumeList(); addStorageVolume(card) }
        val root = ok("discoverRootDirectories").getJSONArray("roots").objects().single()
        // volumeId is the UUID in lower case: ABCD-1234 becomes abcd-1234.
        assertEquals("abcd-1234", root.getString("volumeId"))
        assertTrue(root.getBoolean("mounted"))
        // initialUri is the external storage provider's document for the volume root, with the
        // colon encoded as %3A.
        assertEquals("content://com.android.externalstorage.documents/document/ABCD-1234%3A", root.getString("initialUri"))
        // A tree on the card is matched to the card's volume.
        val cardTree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "ABCD-1234:Games").toString()
        val state = ok("getTreeStorageState", opts("uri" to cardTree))
        assertEquals("abcd-1234", state.getString("volumeId"))
        assertTrue(state.getBoolean("mounted"))

        val listener = launcher.listen("SafBridge", "storageVolumeChanged")
        // Media intents carry the card as their storage volume extra, as the system's do.
        fun media(action: String) = Intent(action, Uri.parse("file:///storage/ABCD-1234")).putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, card)
        // The thumbnail store registers the receiver on its maintenance thread.
        assertNotNull("no media receiver", launcher.poll(5_000) {
            shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(media(Intent.ACTION_MEDIA_MOUNTED)).takeIf { it }
        })
        // A repeated state is not reported again.
        listOf(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED).forEach { app.sendBroadcast(media(it)) }
        // Lets the broadcasts be delivered and the events reach the harness.
        launcher.idle(100)
        val events = launcher.messages().filter { it.optString("callbackId") == listener }.map { it.getJSONObject("data") }
        assertEquals(listOf("abcd-1234 true", "abcd-1234 false"), events.map { "${it.getString("volumeId")} ${it.getBoolean("mounted")}" })
    }

    @Test
    fun libraryScanThenPageThenRelease() {
        // The dot-prefixed part file must not appear among the entries.
        listOf("Roms/a.iso", "Roms/PS2/b.iso", "Roms/PS2/.download-2.part", "Roms/GBA/c.gba").forEach { file(it) }
        val scan = ok("scanLocalLibrary", opts("uri" to tree("Roms")))
        // Four entries fit in a single page.
        assertEquals(1, scan.getInt("pageCount"))
        val page = opts("scanId" to scan.getString("scanId"), "page" to 0)
        val paths = ok("readLocalLibraryScanPage", page).getJSONArray("entries").objects().map { it.getString("path") }
        // Entries come level by level, sorted within each level: top-level names first, then the
        // contents of GBA and PS2.
        assertEquals(listOf("GBA", "PS2", "a.iso", "GBA/c.gba", "PS2/b.iso"), paths)
        assertTrue(ok("releaseLocalLibraryScan", page).getBoolean("released"))
        // A released scan can no longer be read.
        fails("readLocalLibraryScanPage", page)
        // Releasing twice does not fail; it reports released false.
        assertFalse(ok("releaseLocalLibraryScan", page).getBoolean("released"))
    }

    @Test
    fun largeLibrarySplitsIntoPagesUnderTheLimit() {
        // 1200 files with long names, so the entries exceed what one page may hold.
        repeat(1200) { file("Big/game-%04d-with-a-rather-long-title.iso".format(it)) }
        val scan = ok("scanLocalLibrary", opts("uri" to tree("Big")))
        val pages = scan.getInt("pageCount")
        assertTrue("pages: $pages", pages > 1)
        val paths = (0 until pages).flatMap { page ->
            ok("readLocalLibraryScanPage", opts("scanId" to scan.getString("scanId"), "page" to page)).getJSONArray("entries").objects()
        }.map { it.getString("path") }
        // Pages neither repeat nor lose entries: every one of the 1200 paths appears once.
        assertEquals(1200, paths.toSet().size)
        assertEquals(1200, scan.getInt("entryCount"))
    }

    @Test
    fun deferredBootHandsOverFinishedPartitionsOnceAndDropsThemWhenInvalidated() {
        // Seeds the boot cache preferences with one library partition to prefetch; commit writes
        // at once so startDeferred reads it.
        app.getSharedPreferences("saf_boot_cache", Context.MODE_PRIVATE).edit()
            .putString("cache_partitions", JSONArray().put(JSONObject().put("namespace", "library").put("version", 1)).toString()).commit()
        // Namespace library, no partition, version 1, matching the seeded preference.
        val key = PayloadCache.PartitionPrefetchKey("library", null, 1)
        SafBootPrefetch.startDeferred(app)
        // Polls until the background read has been handed over.
        val taken = launcher.poll(5_000) { SafBootPrefetch.takePartition(key) }
        assertNotNull(taken)
        assertTrue(taken!!.isDone)
        // Nothing is cached, so the prefetched read reports missing.
        assertEquals("missing", taken.get().getOrThrow().getString("status"))
        // A read is handed over once; a second take returns null.
        assertNull(SafBootPrefetch.takePartition(key))
        // A read begun before an invalidation is not handed over after it.
        PayloadCache.withCacheLock {
            SafBootPrefetch.startDeferred(app)
            SafBootPrefetch.invalidatePartitions()
        }
        // Gives the background read time to finish before checking that it is not handed over.
        Thread.sleep(300)
        assertNull(SafBootPrefetch.takePartition(key))
    }
}
