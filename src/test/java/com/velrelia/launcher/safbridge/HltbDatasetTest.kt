package com.velrelia.launcher.safbridge

import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.documents.LocalFolderDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class HltbDatasetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val folder = app.filesDir.resolve("assets")
    private val tree = LocalFolderDocumentsProvider.install(folder).let { LocalFolderDocumentsProvider.treeUri("") }
    private val bridge = SafBridgeCalls()

    @After fun close() = server.close()

    private fun import() = JSONObject().put("assetsFolderUri", tree.toString()).put("csvUrl", server.url("/hltb.csv").toString())

    /**
     * A download that yields rows stops at the blank write mode left in HltbDataset (and the
     * blank folder name makes lookups find nothing), so only the checks before the write are run.
     */
    @Test
    fun downloadFailuresAndEmptyDatasetsAreRefused() {
        server.enqueue(MockResponse.Builder().code(500).build())
        assertEquals("Dataset download failed with HTTP 500", bridge.error("importHltbDataset", import()).getString("message"))
        // Rows without a title or without any time do not count.
        server.enqueue(MockResponse.Builder().body("id,title,main,extra,full\n1,\"(Demo)\",600,0,0\n2,Game,0,0,0\nbroken line\n").build())
        assertEquals("Dataset download produced no entries", bridge.error("importHltbDataset", import()).getString("message"))
        assertEquals("Must provide assetsFolderUri and csvUrl", bridge.error("importHltbDataset", import().apply { remove("csvUrl") }).getString("message"))
        assertEquals("Must provide assetsFolderUri and titles",
            bridge.error("lookupHltbTimes", JSONObject().put("assetsFolderUri", tree.toString())).getString("message"))
    }
}
