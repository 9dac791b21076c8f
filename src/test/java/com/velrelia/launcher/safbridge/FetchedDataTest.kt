/*
 * Drives SafBridge's thumbnail cache, projected JSON fetch and play-time dataset import through
 * the bridge, using files written under the app's files directory and a loopback mock web server.
 * Each test builds options with obj and arr, sends them through SafBridgeCalls, and checks the
 * unwrapped data or the error message. Web responses are queued before the call that uses them,
 * and the server answers requests in queue order, so the order of enqueue calls must match the
 * order of requests. A new server is made for each test instance and is closed after the test.
 */
package com.velrelia.launcher.safbridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import mockwebserver3.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Thumbnails, projected JSON and the play-time dataset, fetched from files and web servers. */
@RunWith(RobolectricTestRunner::class)
class FetchedDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = localServer()
    private val bridge = SafBridgeCalls()

    /**
     * Shuts the server after every test so its port and threads do not outlive the test.
     */
    @After fun close() = server.close()

    /**
     * Encodes a solid-color bitmap of the given size as PNG bytes, so tests get real decodable
     * images of known dimensions.
     */
    private fun png(width: Int, height: Int, color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * Writes a 1024×512 blue PNG under filesDir and returns its path; the same name gives the same
     * path and bytes, which the reuse check relies on.
     */
    private fun image(name: String) = File(app.filesDir, name).apply { writeBytes(png(1024, 512, Color.BLUE)) }.path
    /**
     * Minimal thumbnail options; callers add maxSize or speculative as needed.
     */
    private fun thumb(id: String, source: String) = obj("requestId" to id, "sourceUrl" to source)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cachesCopiesOfFilesAndOfWebImages() {
        // A 1024×512 source with maxSize 256 is scaled so its longer side becomes 256, which gives
        // the 256×128 decoded below, and is stored as a JPEG whose name ends in the size.
        val made = bridge.ok("cacheThumbnail", thumb("r1", image("cover.png")).put("maxSize", 256))
        assertTrue(made.getBoolean("created") && made.getString("path").endsWith("-256.jpg"))
        assertEquals(256 to 128, BitmapFactory.decodeFile(made.getString("path")).let { it.width to it.height })
        // Same bytes and size under a different request id give back the same path with created
        // false, so the stored copy does not depend on the request id.
        val again = bridge.ok("cacheThumbnail", thumb("r2", image("cover.png")).put("maxSize", 256))
        assertEquals(false to made.getString("path"), again.getBoolean("created") to again.getString("path"))

        // A 300×300 transparent web image with no maxSize is stored as a -512.webp file, unlike
        // the opaque file copy's JPEG, so 512 is the size used when none is given.
        server.enqueue(MockResponse.Builder().body(Buffer().write(png(300, 300, Color.TRANSPARENT))).build())
        assertTrue(bridge.ok("cacheThumbnail", thumb("r3", server.url("/art.png").toString())).getString("path").endsWith("-512.webp"))
        // takeRequest returns what the server received, here checking the User-Agent the bridge
        // sends for image downloads.
        assertEquals("HomeTiles/1.0", server.takeRequest().headers["User-Agent"])
        // A 404 makes the call fail with the status in the message instead of caching anything.
        server.enqueue(MockResponse.Builder().code(404).build())
        assertEquals("Image request failed with HTTP 404", bridge.message("cacheThumbnail", thumb("r4", server.url("/gone.png").toString())))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun queuedThumbnailsCanBePrioritizedOrWithdrawn() {
        // Three responses whose bodies are held back three seconds each, so the first downloads
        // stay busy while the queue steps below run.
        repeat(3) { server.enqueue(MockResponse.Builder().bodyDelay(3, TimeUnit.SECONDS).body(Buffer().write(png(64, 64, Color.RED))).build()) }
        // The one worker for guesses is busy, so a guess waits until it is wanted.
        val busyGuess = bridge.post("cacheThumbnail", thumb("g1", server.url("/slow1.png").toString()).put("speculative", true))
        // Waits until g1 has reached the server, so the guess worker is known to be occupied
        // before g2 is queued.
        bridge.waitFor { server.requestCount == 1 }
        val guess = bridge.post("cacheThumbnail", thumb("g2", image("guess.png")).put("speculative", true))
        // Priority 0 makes the waiting guess wanted, so it completes below while g1 is still held
        // up.
        bridge.ok("prioritizeThumbnails", obj("entries" to arr(obj("requestId" to "g2", "priority" to 0))))
        assertTrue(bridge.data(bridge.await(guess)).getBoolean("created"))
        // g1 has posted no answer yet because its body is still being delayed.
        assertTrue(bridge.harness.messages().none { it.optString("callbackId") == busyGuess })

        // Both workers for wanted copies are busy, so a third request waits and can be withdrawn.
        val busy = listOf("/slow2.png", "/slow3.png").map { bridge.post("cacheThumbnail", thumb(it, server.url(it).toString())) }
        // Three requests: g1 plus the two wanted downloads, so both wanted-copy workers are busy
        // before d2 is queued.
        bridge.waitFor { server.requestCount == 3 }
        val waiting = bridge.post("cacheThumbnail", thumb("d2", image("late.png")))
        // The unknown id is ignored and the call still succeeds.
        bridge.ok("withdrawThumbnails", obj("requestIds" to arr("d2", "unknown")))
        assertEquals("Thumbnail request withdrawn", bridge.failure(bridge.await(waiting)).getString("message"))
        (busy + busyGuess).forEach { assertTrue(bridge.data(bridge.await(it)).getBoolean("created")) }
        // Any list element that is not a string is refused.
        assertEquals("requestIds must be a list of strings", bridge.message("withdrawThumbnails", obj("requestIds" to arr(7))))
    }

    /**
     * Source document: skip and title are not in the projection, and game 2 has no art, so only
     * its id survives.
     */
    private val document = """{"name":"Deck","skip":{"deep":[1,2]},"games":[{"id":1,"title":"A","art":{"url":"u1","w":5}},{"id":2,"title":"B"}]}"""
    /**
     * A projection maps each kept field to true; a nested object projects the fields inside an
     * object, or inside each object of an array, as with games.
     */
    private fun fetch() = obj("url" to server.url("/library").toString(), "bearerToken" to "tok",
        "projection" to obj("name" to true, "games" to obj("id" to true, "art" to obj("url" to true))))

    @Test
    fun fetchesOnlyTheProjectedFields() {
        server.enqueue(MockResponse.Builder().body(document).build())
        val plain = bridge.ok("fetchProjectedJson", fetch())
        assertEquals(200, plain.getInt("status"))
        // Unnamed fields are dropped and absent fields stay absent rather than appearing as null.
        assertEquals("""{"name":"Deck","games":[{"id":1,"art":{"url":"u1"}},{"id":2}]}""", plain.getJSONObject("data").toString())
        val request = server.takeRequest()
        // The request carries the bearer token, asks for JSON and offers gzip.
        assertEquals(listOf("Bearer tok", "application/json", "gzip"), listOf("Authorization", "Accept", "Accept-Encoding").map { request.headers[it] })
        // Same document gzip-compressed; the projected result must equal the plain one, so a
        // gzip-encoded body is decoded before projecting.
        val gzipped = Buffer().apply { GZIPOutputStream(outputStream()).use { it.write(document.toByteArray()) } }
        server.enqueue(MockResponse.Builder().addHeader("Content-Encoding", "gzip").body(gzipped).build())
        assertEquals(plain.getJSONObject("data").toString(), bridge.ok("fetchProjectedJson", fetch()).getJSONObject("data").toString())

        // A 401 is not a bridge failure: the call succeeds and reports the status with the raw
        // body as errorBody.
        server.enqueue(MockResponse.Builder().code(401).body("token expired").build())
        val refused = bridge.ok("fetchProjectedJson", fetch())
        assertEquals(401 to "token expired", refused.getInt("status") to refused.getString("errorBody"))
        // A top-level JSON array with this object projection makes the call fail.
        server.enqueue(MockResponse.Builder().body("[1,2]").build())
        bridge.error("fetchProjectedJson", fetch())
        // A projection value that is neither true nor an object is refused with this message.
        assertEquals("Invalid projection specification", bridge.message("fetchProjectedJson", fetch().put("projection", obj("name" to 5))))
    }

    /** Rows that parse stop at HltbDataset's blank write mode, so only the checks before the write run. */
    @Test
    fun datasetDownloadFailuresAndEmptyDatasetsAreRefused() {
        // Import options point at an assets tree under filesDir and at the CSV on the mock server.
        val import = obj("assetsFolderUri" to documentTree(app.filesDir.resolve("assets")), "csvUrl" to server.url("/hltb.csv").toString())
        server.enqueue(MockResponse.Builder().code(500).build())
        // A server error during download fails the import with the status in the message.
        assertEquals("Dataset download failed with HTTP 500", bridge.message("importHltbDataset", import))
        // Rows without a title or without any time do not count.
        server.enqueue(MockResponse.Builder().body("id,title,main,extra,full\n1,\"(Demo)\",600,0,0\n2,Game,0,0,0\nbroken line\n").build())
        // None of the three rows counts, so the import fails with this message.
        assertEquals("Dataset download produced no entries", bridge.message("importHltbDataset", import))
        // lookupHltbTimes needs titles as well as the assets folder, so these options are refused.
        assertEquals("Must provide assetsFolderUri and titles", bridge.message("lookupHltbTimes", import))
    }
}
