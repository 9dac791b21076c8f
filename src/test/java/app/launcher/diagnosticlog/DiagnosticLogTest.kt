/*
 * Robolectric tests of diagnostic logging. One test drives the DiagnosticLog plugin through
 * LauncherHarness, lifecycle events and an export into a folder served by a local documents
 * provider. The others call DiagnosticRecorder and DiagnosticTrail directly, after enableFresh
 * initializes the recorder with the test application and turns it on. Every test checks the text
 * written to trail files under filesDir/diagnostics.
 */
package app.launcher.diagnosticlog

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.getcapacitor.JSArray
import com.velrelia.launcher.LauncherHarness
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import stubs.documents.LocalFolderDocumentsProvider
import java.io.File
import java.nio.file.Files

/** The DiagnosticLog plugin called through the bridge, and the recorder's rules and limits. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticLogTest {
    /**
     * These are getters, so every access reads the application of the test that is running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val trail get() = File(app.filesDir, "diagnostics/trail.log")
    /**
     * The rolled-over file that trailRollsOverAtItsSizeLimit expects next to the current trail.
     */
    private val rolled get() = File(app.filesDir, "diagnostics/trail.1.log")

    /**
     * Asserts a successful answer and returns its data, or an empty object when there is none.
     */
    private fun LauncherHarness.ok(method: String, options: JSONObject = JSONObject()): JSONObject =
        call("DiagnosticLog", method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }
            .optJSONObject("data") ?: JSONObject()
    /**
     * Asserts a failed answer and returns only its error message.
     */
    private fun LauncherHarness.fails(method: String, options: JSONObject = JSONObject()): String =
        call("DiagnosticLog", method, options).also { assertFalse(it.toString(), it.getBoolean("success")) }
            .getJSONObject("error").getString("message")

    private fun enableFresh() {
        DiagnosticRecorder.initialize(app)
        // Success answers are ignored, and any error answer fails the test.
        DiagnosticRecorder.setEnabled(true, null, { _, _ -> }, { throw AssertionError(it) })
    }

    @Test
    fun diagnosticLogCallsThroughTheBridge() {
        val folder = Files.createTempDirectory("exports").toFile()
        // The provider serves the temporary folder; its Logs subfolder is the export target,
        // passed later as a tree URI.
        LocalFolderDocumentsProvider.install(folder)
        File(folder, "Logs").mkdirs()
        val launcher = LauncherHarness.start()
        assertFalse(launcher.ok("getState").getBoolean("enabled"))
        // A call without the enabled option is rejected with this message.
        assertEquals("setEnabled requires enabled", launcher.fails("setEnabled"))
        val on = launcher.ok("setEnabled", JSONObject().put("enabled", true))
        assertTrue(on.getBoolean("enabled"))
        assertFalse(on.getBoolean("exported"))
        launcher.ok("recordBreadcrumb", JSONObject().put("phase", "boot").put("detail", "apps listed"))
        launcher.ok("recordExternalLaunch", JSONObject().put("integrationId", "retro"))
        launcher.ok("recordWebStart")
        launcher.ok("recordJavaScriptError", JSONObject().put("source", "window.onerror").put("errorName", "TypeError")
            .put("errorMessage", "x is undefined").put("frames", JSONArray(listOf("a (app.js:1:2)", "b (app.js:3:4)"))))
        // A JavaScript error without errorMessage is rejected.
        assertEquals("recordJavaScriptError requires errorMessage", launcher.fails("recordJavaScriptError",
            JSONObject().put("source", "window.onerror").put("errorName", "TypeError")))
        // PageLifecycle records through DiagnosticTrail when the activity stops.
        launcher.controller.pause().stop()
        val text = trail.readText()
        // Page text appears in double quotes, while the surface is written unquoted.
        for (expected in listOf(
            "diagnostics_enabled",
            "js_breadcrumb phase=\"boot\" detail=\"apps listed\" surface=MainActivity",
            "external_launch integration=\"retro\"",
            "web_started surface=MainActivity",
            "js_error source=\"window.onerror\" name=\"TypeError\" message=\"x is undefined\" frames=2 " +
                "at=\"a (app.js:1:2)\" at=\"b (app.js:3:4)\"",
            "activity_paused surface=MainActivity",
            "webview_detached surface=MainActivity",
        )) assertTrue(expected, text.contains(expected))
        // A detached WebView gets no answers, so the page is back before the next call.
        launcher.controller.restart().resume()

        // Turning off with an export folder writes the export before the trail is removed.
        val off = launcher.ok("setEnabled", JSONObject().put("enabled", false)
            .put("exportFolderUri", LocalFolderDocumentsProvider.treeUri("Logs").toString()))
        assertFalse(off.getBoolean("enabled"))
        assertTrue(off.getBoolean("exported"))
        val export = File(folder, "Logs").listFiles()!!.single()
        // The name has an 8-digit and a 6-digit group.
        assertTrue(export.name, export.name.matches(Regex("diagnostics-\\d{8}-\\d{6}\\.txt")))
        // The export holds the whole trail, up to the WebView coming back on start.
        assertTrue(export.readText().startsWith(text))
        assertTrue(export.readText().contains("webview_reattached surface=MainActivity"))
        // The trail file no longer exists once the export has succeeded.
        assertFalse(trail.exists())
        assertFalse(launcher.ok("getState").getBoolean("enabled"))
        folder.deleteRecursively()
    }

    @Test
    fun pageTextIsQuotedAndCutAndFramesAreCapped() {
        enableFresh()
        // The newline is escaped inside the quotes, so it cannot start a forged js_error line. The
        // detail is 50 characters over the limit and is cut to MAX_VALUE_CHARS followed by an
        // ellipsis.
        DiagnosticRecorder.recordBreadcrumb("boot\njs_error forged", "x".repeat(DiagnosticRecorder.MAX_VALUE_CHARS + 50), "surface=T")
        val frames = JSArray((1..DiagnosticRecorder.MAX_FRAMES + 5).map { "f$it" })
        DiagnosticRecorder.recordJavaScriptError("s", "E", "", frames)
        val lines = trail.readLines()
        // The three lines are the diagnostics_enabled line from enableFresh, the breadcrumb and
        // the JavaScript error.
        assertEquals(3, lines.size)
        assertTrue(lines[1], lines[1].contains("phase=\"boot\\njs_error forged\" detail=\"${"x".repeat(DiagnosticRecorder.MAX_VALUE_CHARS)}…\" surface=T"))
        // frames= counts every frame given, while only MAX_FRAMES at= entries are written; an
        // empty message is accepted.
        assertTrue(lines[2], lines[2].contains("message=\"\" frames=${DiagnosticRecorder.MAX_FRAMES + 5} at=\"f1\""))
        assertEquals(DiagnosticRecorder.MAX_FRAMES, Regex(" at=").findAll(lines[2]).count())
        // A blank or null required value throws with exactly these messages.
        for ((name, call) in listOf<Pair<String, () -> Unit>>(
            "recordBreadcrumb requires phase" to { DiagnosticRecorder.recordBreadcrumb(" ", "d", "") },
            "recordExternalLaunch requires integrationId" to { DiagnosticRecorder.recordExternalLaunch(null) },
            "recordJavaScriptError requires source" to { DiagnosticRecorder.recordJavaScriptError(null, "E", "m", null) },
        )) assertEquals(name, runCatching(call).exceptionOrNull()?.message)
    }

    @Test
    fun trailRollsOverAtItsSizeLimit() {
        enableFresh()
        var n = 0
        // Writes records of about 1000 bytes until more than twice the size limit plus 10,000
        // bytes has gone in, which forces more than one rollover.
        while (n * 1000L < 2 * DiagnosticRecorder.MAX_TRAIL_BYTES + 10_000) DiagnosticTrail.record("filler", "n=${n++} ${"y".repeat(1000)}")
        assertTrue(trail.length() <= DiagnosticRecorder.MAX_TRAIL_BYTES)
        assertTrue(rolled.length() in 1..DiagnosticRecorder.MAX_TRAIL_BYTES)
        val kept = rolled.readText() + trail.readText()
        // The earliest records are gone, the enabled line and n=0 among them, so only one rolled
        // file is kept.
        assertFalse(kept.contains("diagnostics_enabled"))
        assertFalse(kept.contains(" n=0 "))
        assertTrue(trail.readLines().last().contains(" n=${n - 1} "))
    }

    @Test
    fun earlyRecordsWaitForInitializeAndOnlyAnEnabledTrailKeepsRecords() {
        enableFresh()
        // A new process: records come before the plugin loads and initializes the recorder.
        DiagnosticRecorder::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        repeat(DiagnosticRecorder.MAX_PENDING + 5) { DiagnosticTrail.record("early", "n=$it") }
        DiagnosticRecorder.initialize(app)
        val early = trail.readLines().filter { it.contains(" early ") }
        // Only MAX_PENDING early records are kept and the five oldest are dropped, so the first
        // one kept is n=5.
        assertEquals(DiagnosticRecorder.MAX_PENDING, early.size)
        assertTrue(early.first().endsWith(" early n=5"))
        // Disabling without an export folder reports exported as false.
        DiagnosticRecorder.setEnabled(false, null, { _, exported -> assertFalse(exported) }, { throw AssertionError(it) })
        DiagnosticTrail.record("while_off")
        // Records made while disabled create no trail file.
        assertFalse(trail.exists())
    }

    @Test
    fun failedExportRejectsAndKeepsTheTrailOn() {
        enableFresh()
        var reason: String? = null
        // The export target has no provider, so the export fails and the error callback receives
        // the reason.
        DiagnosticRecorder.setEnabled(false, "content://nowhere/document/x", { _, _ -> throw AssertionError() }, { reason = it })
        assertTrue(reason, reason!!.startsWith("Could not update diagnostic log"))
        // The failed export leaves logging on and the trail untouched.
        assertTrue(DiagnosticRecorder.isEnabled())
        assertTrue(trail.readText().contains("diagnostics_enabled"))
    }

    @Test
    fun exitHistoryIsRecordedOnceAndOnlyWhileEnabled() {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // One crash exit of this app's process, with timestamp 1000 and pid 77.
        manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1_000).setPid(77)
            .setProcessName(app.packageName).setReason(ApplicationExitInfo.REASON_CRASH).setDescription("crash").build())
        DiagnosticRecorder.initialize(app)
        // A read while disabled comes first. The single line asserted below comes from the enabled
        // reads, and the repeated read adds no duplicate.
        DiagnosticRecorder.readExitHistory()
        enableFresh()
        DiagnosticRecorder.readExitHistory()
        DiagnosticRecorder.readExitHistory()
        val exits = trail.readLines().filter { it.contains(" process_exit ") }
        assertEquals(1, exits.size)
        // The reason is written as the numeric ApplicationExitInfo code given to setReason.
        assertTrue(exits[0], exits[0].contains("exit_at_ms=1000 process=${app.packageName} exit_pid=77 reason=4 "))
        assertTrue(exits[0], exits[0].endsWith("description=\"crash\""))
    }
}
