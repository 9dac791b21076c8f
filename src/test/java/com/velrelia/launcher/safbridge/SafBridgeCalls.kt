/*
 * Helpers shared by the SafBridge tests. SafBridgeCalls sends calls to the SafBridge plugin
 * through a LauncherHarness and splits each answer into its data or its error, asserting the
 * success flag first. A call either blocks for its answer, or is posted and later awaited by
 * callback id. The top-level functions build JSON options, start a loopback mock server and serve
 * a local folder as a document tree.
 */
package com.velrelia.launcher.safbridge

import com.velrelia.launcher.LauncherHarness
import java.io.File
import java.net.InetAddress
import mockwebserver3.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import stubs.documents.LocalFolderDocumentsProvider

/** Unwraps SafBridge's answers and events as the harness gets them through the bridge. */
class SafBridgeCalls(val harness: LauncherHarness = LauncherHarness.start()) {
    /**
     * Sends the call and blocks for its answer, passing 20_000 as the harness's wait limit.
     */
    fun answer(method: String, options: JSONObject = JSONObject()): JSONObject = harness.call("SafBridge", method, options, 20_000)

    /**
     * Returns the callback id without waiting; pair it with await.
     */
    fun post(method: String, options: JSONObject): String = harness.post("SafBridge", method, options)

    /**
     * Finds the harness message whose callbackId matches; if none arrives within the limit the
     * test fails with the id.
     */
    fun await(id: String): JSONObject =
        harness.await(20_000) { it.optString("callbackId") == id } ?: throw AssertionError("no answer to $id")

    fun ok(method: String, options: JSONObject = JSONObject()): JSONObject = data(answer(method, options))

    fun error(method: String, options: JSONObject = JSONObject()): JSONObject = failure(answer(method, options))

    fun message(method: String, options: JSONObject = JSONObject()): String = error(method, options).getString("message")

    /**
     * Fails with the whole answer as message when success is false; an answer without data gives
     * an empty object.
     */
    fun data(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return answer.optJSONObject("data") ?: JSONObject()
    }

    /**
     * The reverse check: fails unless success is false, then returns the error object.
     */
    fun failure(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), !answer.getBoolean("success"))
        return answer.getJSONObject("error")
    }

    /** Lets the main looper run until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        // poll treats null as not yet, so takeIf turns false into null.
        harness.poll(10_000) { condition().takeIf { it } } ?: throw AssertionError("condition not met in time")
    }

    /** Subscribes to [event]; the returned function lists the events received so far. */
    fun listen(event: String): () -> List<JSONObject> {
        val id = harness.listen("SafBridge", event)
        // Each call to the returned function filters the harness messages again, so it sees events
        // that arrived since the last call.
        return { harness.messages().filter { it.optString("callbackId") == id }.mapNotNull { it.optJSONObject("data") } }
    }
}

/**
 * JSONObject.put with a null value removes the key, so null fields such as a null partition are
 * left out.
 */
fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { put(it.first, it.second) } }

fun arr(vararg items: Any) = JSONArray(items.toList())

/**
 * Port 0 lets the system choose a free port on 127.0.0.1.
 */
fun localServer() = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

/** Serves [folder] as a document tree and gives the tree's URI as a string. */
fun documentTree(folder: File): String = LocalFolderDocumentsProvider.install(folder).let { LocalFolderDocumentsProvider.treeUri("").toString() }

/**
 * Document URI under the root id "" for the path.
 */
fun documentUri(path: String): String = LocalFolderDocumentsProvider.documentUri("", path).toString()

