package com.velrelia.launcher.safbridge

import com.velrelia.launcher.LauncherHarness
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** Unwraps SafBridge's answers and events as the harness gets them through the bridge. */
class SafBridgeCalls(val harness: LauncherHarness = LauncherHarness.start()) {
    fun answer(method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 20_000): JSONObject =
        harness.call("SafBridge", method, options, timeoutMs)

    fun post(method: String, options: JSONObject): String = harness.post("SafBridge", method, options)

    fun await(id: String): JSONObject =
        harness.await(20_000) { it.optString("callbackId") == id } ?: throw AssertionError("no answer to $id")

    fun ok(method: String, options: JSONObject = JSONObject()): JSONObject = data(answer(method, options))

    fun error(method: String, options: JSONObject = JSONObject()): JSONObject = failure(answer(method, options))

    fun data(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return answer.optJSONObject("data") ?: JSONObject()
    }

    fun failure(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), !answer.getBoolean("success"))
        return answer.getJSONObject("error")
    }

    /** Lets the main looper run until [condition] holds. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            harness.idle(10)
        }
    }

    /** Subscribes to [event]; the returned function lists the events received so far. */
    fun listen(event: String): () -> List<JSONObject> {
        val id = post("addListener", JSONObject().put("eventName", event))
        return { harness.messages().filter { it.optString("callbackId") == id }.mapNotNull { it.optJSONObject("data") } }
    }
}
