package com.velrelia.launcher.safbridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val bridge = SafBridgeCalls()

    @After fun close() = server.close()

    private fun png(width: Int, height: Int, color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun image(name: String, color: Int = Color.BLUE) = File(app.filesDir, name).apply { writeBytes(png(1024, 512, color)) }.path

    private fun request(id: String, source: String) = JSONObject().put("requestId", id).put("sourceUrl", source)

    @Test
    fun cachesCopiesOfFilesAndOfWebImages() {
        val cover = image("cover.png")
        val made = bridge.ok("cacheThumbnail", request("r1", cover).put("maxSize", 256))
        assertTrue(made.getBoolean("created"))
        assertTrue(made.getString("path").endsWith("-256.jpg"))
        assertEquals(256 to 128, BitmapFactory.decodeFile(made.getString("path")).let { it.width to it.height })
        val again = bridge.ok("cacheThumbnail", request("r2", cover).put("maxSize", 256))
        assertEquals(false to made.getString("path"), again.getBoolean("created") to again.getString("path"))

        server.enqueue(MockResponse.Builder().body(Buffer().write(png(300, 300, Color.TRANSPARENT))).build())
        val web = bridge.ok("cacheThumbnail", request("r3", server.url("/art.png").toString()))
        assertTrue(web.getString("path").endsWith("-512.webp"))
        assertEquals("HomeTiles/1.0", server.takeRequest().headers["User-Agent"])
        server.enqueue(MockResponse.Builder().code(404).build())
        assertEquals("Image request failed with HTTP 404", bridge.error("cacheThumbnail", request("r4", server.url("/gone.png").toString())).getString("message"))
    }

    @Test
    fun queuedRequestsCanBePrioritizedOrWithdrawn() {
        repeat(3) { server.enqueue(MockResponse.Builder().bodyDelay(3, TimeUnit.SECONDS).body(Buffer().write(png(64, 64, Color.RED))).build()) }
        // The one worker for guesses is busy, so a guess waits until it is wanted.
        val busyGuess = bridge.post("cacheThumbnail", request("g1", server.url("/slow1.png").toString()).put("speculative", true))
        bridge.waitFor { server.requestCount == 1 }
        val guess = bridge.post("cacheThumbnail", request("g2", image("guess.png")).put("speculative", true))
        bridge.ok("prioritizeThumbnails", JSONObject().put("entries", JSONArray().put(JSONObject().put("requestId", "g2").put("priority", 0))))
        assertTrue(bridge.data(bridge.await(guess)).getBoolean("created"))
        assertTrue(bridge.harness.messages().none { it.optString("callbackId") == busyGuess })

        // Both workers for wanted copies are busy, so a third request waits and can be withdrawn.
        val busy = listOf("/slow2.png", "/slow3.png").mapIndexed { i, path -> bridge.post("cacheThumbnail", request("d$i", server.url(path).toString())) }
        bridge.waitFor { server.requestCount == 3 }
        val waiting = bridge.post("cacheThumbnail", request("d2", image("late.png", Color.GREEN)))
        bridge.ok("withdrawThumbnails", JSONObject().put("requestIds", JSONArray().put("d2").put("unknown")))
        assertEquals("Thumbnail request withdrawn", bridge.failure(bridge.await(waiting)).getString("message"))
        (busy + busyGuess).forEach { assertTrue(bridge.data(bridge.await(it)).getBoolean("created")) }
    }

    @Test
    fun malformedRequestsAreRefused() {
        assertEquals("requestIds must be a list of strings", bridge.error("withdrawThumbnails", JSONObject().put("requestIds", JSONArray().put(7))).getString("message"))
        assertEquals("Cover width and height must both be positive",
            bridge.error("cacheThumbnail", request("c1", image("c.png")).put("coverWidth", 300)).getString("message"))
        assertEquals("Must provide sourceUrl and requestId", bridge.error("cacheThumbnail", JSONObject().put("requestId", "c2")).getString("message"))
    }
}
