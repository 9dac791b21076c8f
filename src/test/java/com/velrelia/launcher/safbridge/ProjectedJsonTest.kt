package com.velrelia.launcher.safbridge

import java.net.InetAddress
import java.util.zip.GZIPOutputStream
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectedJsonTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val bridge = SafBridgeCalls()

    @After fun close() = server.close()

    private val document = """{"name":"Deck","skip":{"deep":[1,2,3]},"games":[{"id":1,"title":"A","art":{"url":"u1","w":5}},{"id":2,"title":"B"}],"count":2}"""
    private val projection = JSONObject().put("name", true).put("games", JSONObject().put("id", true).put("art", JSONObject().put("url", true)))

    private fun fetch() = JSONObject().put("url", server.url("/library").toString()).put("projection", projection).put("bearerToken", "tok")

    @Test
    fun keepsOnlyTheProjectedFields() {
        server.enqueue(MockResponse.Builder().body(document).build())
        val plain = bridge.ok("fetchProjectedJson", fetch())
        assertEquals(200, plain.getInt("status"))
        assertEquals("""{"name":"Deck","games":[{"id":1,"art":{"url":"u1"}},{"id":2}]}""", plain.getJSONObject("data").toString())
        val request = server.takeRequest()
        assertEquals(listOf("Bearer tok", "application/json", "gzip"), listOf("Authorization", "Accept", "Accept-Encoding").map { request.headers[it] })

        val gzipped = Buffer().apply { GZIPOutputStream(outputStream()).use { it.write(document.toByteArray()) } }
        server.enqueue(MockResponse.Builder().addHeader("Content-Encoding", "gzip").body(gzipped).build())
        assertEquals(plain.getJSONObject("data").toString(), bridge.ok("fetchProjectedJson", fetch()).getJSONObject("data").toString())
    }

    @Test
    fun errorAnswersAndBadProjections() {
        server.enqueue(MockResponse.Builder().code(401).body("token expired").build())
        val refused = bridge.ok("fetchProjectedJson", fetch())
        assertEquals(401 to "token expired", refused.getInt("status") to refused.getString("errorBody"))
        server.enqueue(MockResponse.Builder().body("[1,2]").build())
        bridge.error("fetchProjectedJson", fetch())
        assertEquals("Invalid projection specification",
            bridge.error("fetchProjectedJson", fetch().put("projection", JSONObject().put("name", 5))).getString("message"))
        assertEquals("Must provide url and projection", bridge.error("fetchProjectedJson", JSONObject().put("url", "http://127.0.0.1:1/")).getString("message"))
    }
}
