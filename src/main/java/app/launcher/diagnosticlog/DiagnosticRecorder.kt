package app.launcher.diagnosticlog

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.DocumentsContract
import android.util.Log
import com.getcapacitor.JSArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The diagnostic trail: one line a record in app storage, kept only while the user has turned
 * diagnostics on, and exported as a text document into a folder picked through SAF.
 *
 * All members are safe from any thread. Records made before [initialize] wait in memory and are
 * written then, if the trail is enabled.
 */
object DiagnosticRecorder {
    private const val TAG = "DiagnosticRecorder"
    private const val PREFERENCES = "diagnostic_log"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_EXIT_AT = "last_exit_at"
    private const val DIRECTORY = "diagnostics"
    private const val TRAIL_FILE = "trail.log"
    private const val ROLLED_FILE = "trail.1.log"

    /** Past this size the trail rolls over into [ROLLED_FILE], so at most twice this is kept. */
    internal const val MAX_TRAIL_BYTES = 256 * 1024L

    /** Records made before [initialize]; past this count the oldest are dropped. */
    internal const val MAX_PENDING = 100

    /** Longest text kept from one value given by the web page; the rest is cut. */
    internal const val MAX_VALUE_CHARS = 500

    /** Stack frames kept from one JavaScript error. */
    internal const val MAX_FRAMES = 20

    /** Process exits asked of the system on one read. */
    private const val MAX_EXITS = 10

    private val lock = Any()
    private var appContext: Context? = null
    private var enabled = false
    private val pending = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    private val controlChars = Regex("\\p{Cntrl}")

    fun initialize(context: Context) {
        synchronized(lock) {
            if (appContext === context) return
            appContext = context
            enabled = prefs(context).getBoolean(KEY_ENABLED, false)
            try {
                if (enabled) pending.forEach { append(context, it) }
            } catch (error: IOException) {
                Log.w(TAG, "could not write the early records", error)
            }
            pending.clear()
        }
    }

    fun isEnabled(): Boolean = synchronized(lock) { enabled }

    /** Records a native event; a failed write is only logged, never thrown at the caller. */
    fun recordNative(event: String, fields: String) {
        try {
            record(event, fields)
        } catch (error: IOException) {
            Log.w(TAG, "could not record $event", error)
        }
    }

    fun recordBreadcrumb(phase: String?, detail: String?, surfaceFields: String) {
        require(!phase.isNullOrBlank()) { "recordBreadcrumb requires phase" }
        val detailField = if (detail == null) "" else " detail=${quoted(detail)}"
        record("js_breadcrumb", "phase=${quoted(phase)}$detailField $surfaceFields")
    }

    fun recordExternalLaunch(integrationId: String?) {
        require(!integrationId.isNullOrBlank()) { "recordExternalLaunch requires integrationId" }
        record("external_launch", "integration=${quoted(integrationId)}")
    }

    fun recordJavaScriptError(source: String?, errorName: String?, errorMessage: String?, frames: JSArray?) {
        require(!source.isNullOrBlank()) { "recordJavaScriptError requires source" }
        require(!errorName.isNullOrBlank()) { "recordJavaScriptError requires errorName" }
        requireNotNull(errorMessage) { "recordJavaScriptError requires errorMessage" }
        val count = frames?.length() ?: 0
        // The count tells how many frames the page sent; only the first MAX_FRAMES are written.
        val kept = (0 until minOf(count, MAX_FRAMES)).joinToString("") { " at=${quoted(frames!!.get(it).toString())}" }
        record(
            "js_error",
            "source=${quoted(source)} name=${quoted(errorName)} message=${quoted(errorMessage)} frames=$count$kept",
        )
    }

    /**
     * Records the process exits the system has kept for this package (API 30+) that are newer
     * than the last one recorded, oldest first. Nothing is read while the trail is off.
     */
    fun readExitHistory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val context = synchronized(lock) { if (enabled) appContext else null } ?: return
        val manager = context.getSystemService(ActivityManager::class.java) ?: return
        val prefs = prefs(context)
        val seenUntil = prefs.getLong(KEY_LAST_EXIT_AT, 0)
        val exits = manager.getHistoricalProcessExitReasons(context.packageName, 0, MAX_EXITS)
            .filter { it.timestamp > seenUntil }
            .sortedBy { it.timestamp }
        if (exits.isEmpty()) return
        for (exit in exits) {
            recordNative(
                "process_exit",
                "exit_at_ms=${exit.timestamp} process=${exit.processName} exit_pid=${exit.pid} " +
                    "reason=${exit.reason} status=${exit.status} importance=${exit.importance} " +
                    "pss_kb=${exit.pss} rss_kb=${exit.rss} description=${quoted(exit.description ?: "")}",
            )
        }
        prefs.edit().putLong(KEY_LAST_EXIT_AT, exits.last().timestamp).apply()
    }

    /**
     * Turns the trail on or off. Turning it on starts a new trail; turning it off deletes the
     * trail. With [exportFolderUri] (a SAF tree) the trail is first copied into a new text
     * document there. On failure nothing changes and [onError] gets the reason.
     */
    fun setEnabled(
        enabled: Boolean,
        exportFolderUri: String?,
        onDone: (enabledNow: Boolean, exported: Boolean) -> Unit,
        onError: (reason: String) -> Unit,
    ) {
        val context = synchronized(lock) { appContext } ?: return onError("Diagnostic log is not initialized")
        val exported = try {
            synchronized(lock) {
                if (enabled && !this.enabled) {
                    deleteTrail(context)
                    this.enabled = true
                    append(context, line("diagnostics_enabled", ""))
                }
                val exported = exportFolderUri != null && export(context, Uri.parse(exportFolderUri))
                if (!enabled) {
                    this.enabled = false
                    deleteTrail(context)
                }
                prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit()
                exported
            }
        } catch (error: Exception) {
            Log.w(TAG, "could not change the diagnostic log", error)
            return onError("Could not update diagnostic log: ${error.message ?: error.javaClass.simpleName}")
        }
        onDone(enabled, exported)
    }

    private fun record(event: String, fields: String) = synchronized(lock) {
        val line = line(event, fields)
        val context = appContext
        if (context == null) {
            if (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(line)
        } else if (enabled) {
            append(context, line)
        }
    }

    private fun line(event: String, fields: String): String =
        "${timeFormat.format(Date())} pid=${Process.myPid()} $event $fields".trimEnd().replace(controlChars, " ")

    /** JSON-quoted, so spaces and line breaks in page text cannot forge fields or records. */
    private fun quoted(text: String): String =
        JSONObject.quote(if (text.length > MAX_VALUE_CHARS) text.take(MAX_VALUE_CHARS) + "…" else text)

    private fun append(context: Context, line: String) {
        val trail = trailFile(context)
        val bytes = "$line\n".toByteArray()
        trail.parentFile?.mkdirs()
        if (trail.length() > 0 && trail.length() + bytes.size > MAX_TRAIL_BYTES) {
            val rolled = File(trail.parentFile, ROLLED_FILE)
            rolled.delete()
            if (!trail.renameTo(rolled)) throw IOException("could not roll over the diagnostic trail")
        }
        FileOutputStream(trail, true).use { it.write(bytes) }
    }

    private fun export(context: Context, folder: Uri): Boolean {
        val trail = trailFile(context)
        val parts = listOf(File(trail.parentFile, ROLLED_FILE), trail).filter { it.isFile }
        if (parts.isEmpty()) return false
        val resolver = context.contentResolver
        val parent = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
        val name = "diagnostics-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt"
        val document = DocumentsContract.createDocument(resolver, parent, "text/plain", name)
            ?: throw IOException("the export folder did not create $name")
        val output = resolver.openOutputStream(document) ?: throw IOException("could not open $name")
        output.use { stream -> parts.forEach { part -> part.inputStream().use { it.copyTo(stream) } } }
        return true
    }

    private fun deleteTrail(context: Context) {
        val trail = trailFile(context)
        File(trail.parentFile, ROLLED_FILE).delete()
        trail.delete()
    }

    private fun trailFile(context: Context) = File(File(context.filesDir, DIRECTORY), TRAIL_FILE)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
