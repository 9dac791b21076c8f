package com.velrelia.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.documents.LocalFolderDocumentsProvider
import java.io.File

/**
 * The program's start for a person: plays the web page. It starts MainActivity, reads the calls
 * file named by -Dcalls (one JSON object a line) and prints every answer and event that the bridge
 * sends back to the WebView, one line each. A line is one of:
 *  - a call as native-bridge.js posts it: {"pluginId":..., "methodName":..., "options":{...}}
 *    (optional "callbackId", and "timeoutMs" for how long to wait for its answer, 15000 by default);
 *  - {"wait": ms}: lets time pass so that events can arrive;
 *  - {"answer": "activityResult", "resultCode": -1 | 0, "data": "uri"}: the result of the screen the
 *    program opened last for a result (a document picker), as Android would give it;
 *  - {"answer": "permissions", "grant": true | false}: the answer of the permission dialog.
 * Blank lines and lines starting with # are skipped. With -Ddocuments=FOLDER, that folder is served as
 * a document tree (stubs/documents) under content://stubs.documents.localfolder/tree/local%3A<name>.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        // The document tree that pickers offer: a folder of this machine served by the stub provider.
        System.getProperty("documents")?.takeIf { it.isNotEmpty() }?.let { LocalFolderDocumentsProvider.install(File(it)) }
        val launcher = LauncherHarness.start()
        launcher.next()
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val step = JSONObject(line)
            when {
                step.has("wait") -> launcher.idle(step.getLong("wait"))
                step.has("answer") -> answer(launcher, step)
                else -> {
                    val id = launcher.post(step.getString("pluginId"), step.getString("methodName"),
                        step.optJSONObject("options") ?: JSONObject(),
                        step.optString("callbackId").ifEmpty { "start${++count}" })
                    if (launcher.await(step.optLong("timeoutMs", 15_000)) { it.optString("callbackId") == id } == null) {
                        println(JSONObject().put("callbackId", id).put("answer", "none within the wait"))
                    }
                }
            }
            launcher.next().forEach(::println)
        }
    }

    private var count = 0

    private fun answer(launcher: LauncherHarness, step: JSONObject) {
        when (step.getString("answer")) {
            "activityResult" -> launcher.answerActivityResult(step.optInt("resultCode", Activity.RESULT_OK),
                step.optString("data").takeIf { it.isNotEmpty() }?.let {
                    Intent().setData(Uri.parse(it))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                })
            "permissions" -> launcher.answerPermissions(step.optBoolean("grant", true))
            else -> error("unknown answer: $step")
        }
    }
}
