package com.velrelia.launcher.pagelifecycle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import app.launcher.diagnosticlog.DiagnosticTrail

/**
 * The safety net for a page whose WebView never reports its first render.
 *
 * Once armed, if no page reports its first render within [FIRST_FRAME_DEADLINE_MS], the
 * stall is recorded and a recovery is started through [RendererRecoveryService] and
 * [RendererRecoveryActivity]. A loop guard caps recoveries to one per [LOOP_GUARD_MS],
 * so that a broken WebView environment does not restart over and over.
 */
object RendererWatchdog {
    private const val TAG = "RendererWatchdog"
    /**
     * How long after arming a page may take to report its first render before a
     * recovery is started.
     */
    private const val FIRST_FRAME_DEADLINE_MS = 10_000L

    /** Minimum spacing between two recoveries, so a broken WebView environment cannot loop. */
    private const val LOOP_GUARD_MS = 10 * 60_000L

    const val PREFERENCES = "renderer_recovery"

    const val KEY_LAST_RECOVERY_AT = "last_recovery_at"

    /** PID of the stalled process whose recovery is active but not yet confirmed. */
    const val KEY_ACTIVE_RECOVERY_PID = "active_recovery_stalled_pid"

    const val EXTRA_STALLED_PID = "stalled_pid"

    /**
     * The deadline runnable is posted to the main looper, so onDeadline always runs on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var pageRendered = false
    @Volatile
    private var recoveryRequested = false
    private var deadline: Runnable? = null
    private fun onDeadline(activity: Activity) {
        // Cleared first so that a later disarm has nothing left to remove.
        deadline = null
        if (pageRendered) return
        // A finishing or destroyed activity gets no recovery; the stall is not even recorded.
        if (activity.isFinishing || activity.isDestroyed) return
        DiagnosticTrail.record("webview_first_commit_missed", "deadline_ms=$FIRST_FRAME_DEADLINE_MS")
        val prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastRecovery = prefs.getLong(KEY_LAST_RECOVERY_AT, 0)
        // 0 means no recovery is recorded. A recovery 4 minutes ago gives 240_000 < 600_000, so
        // this stall is skipped.
        if (lastRecovery != 0L && now - lastRecovery < LOOP_GUARD_MS) {
            // A recovery ran only recently; another restart could loop, so leave the window as is.
            DiagnosticTrail.record("renderer_recovery_skipped", "reason=loop_guard since_ms=${now - lastRecovery}")
            Log.w(TAG, "no first frame, but a recovery already ran ${now - lastRecovery} ms ago; leaving it")
            return
        }
        // Stored so that arm in a later process can tell that the recovery came from an earlier
        // process.
        val stalledPid = Process.myPid()
        // commit() writes synchronously, so both markers are on disk before the service or
        // activity is started.
        prefs.edit()
            .putLong(KEY_LAST_RECOVERY_AT, now)
            .putInt(KEY_ACTIVE_RECOVERY_PID, stalledPid)
            .commit()
        // Set before the starts so that a render reported meanwhile takes the cancel path in
        // onPageRendered.
        recoveryRequested = true

        try {
            val recovery = Intent(activity, RendererRecoveryService::class.java)
                .putExtra(EXTRA_STALLED_PID, stalledPid)
            // From API 26 a background service must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(recovery)
            } else {
                activity.startService(recovery)
            }

            activity.startActivity(
                Intent(activity, RendererRecoveryActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION,
                    ),
            )
            DiagnosticTrail.record("renderer_recovery_started", "pid=${Process.myPid()}")
        } catch (throwable: RuntimeException) {
            // Rolls back both markers, so a failed start does not hold off the next recovery
            // through the loop guard.
            recoveryRequested = false
            prefs.edit()
                .remove(KEY_LAST_RECOVERY_AT)
                .remove(KEY_ACTIVE_RECOVERY_PID)
                .commit()
            DiagnosticTrail.record(
                "renderer_recovery_failed",
                "cause=${throwable.javaClass.simpleName}",
            )
            Log.e(TAG, "could not start the recovery", throwable)
        }
    }

    /**
     * Arms the watchdog and starts watching for a render.
     *
     * If a recovery was started from another process, the recovery service is told
     * that the launcher has come back in this process.
     */
    fun arm(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // -1 means that no recovery is pending confirmation.
        val activeRecoveryPid = prefs.getInt(KEY_ACTIVE_RECOVERY_PID, -1)
        if (activeRecoveryPid > 0 && activeRecoveryPid != Process.myPid()) {
            // Removed before notifying, so the service is told about this resume only once.
            prefs.edit().remove(KEY_ACTIVE_RECOVERY_PID).apply()
            try {
                activity.startService(
                    Intent(activity, RendererRecoveryService::class.java)
                        .setAction("com.velrelia.launcher.pagelifecycle.LAUNCHER_RESUMED")
                        .putExtra("resumed_pid", Process.myPid()),
                )
            } catch (error: RuntimeException) {
                Log.w(TAG, "could not confirm foreground resume to recovery service", error)
            }
        }
        // Arming is idempotent. Nothing resets these flags, so after a render or a requested
        // recovery this process never arms again.
        if (pageRendered || recoveryRequested || deadline != null) return
        // The runnable holds the activity until it runs or is disarmed.
        deadline = Runnable { onDeadline(activity) }
        handler.postDelayed(deadline!!, FIRST_FRAME_DEADLINE_MS)
    }

    /** Disarms the pending watchdog, if any. */
    fun disarm() {
        deadline?.let { handler.removeCallbacks(it) }
        deadline = null
    }

    /**
     * Records that a page produced its first render, which cancels the armed watchdog. A
     * late render after the deadline abandons the freshly started recovery, and a render
     * that arrives within the loop-guard window of a recovery is reported as recovered.
     */
    fun onPageRendered(context: Context) {
        // Only the first render counts; later calls do nothing.
        if (pageRendered) return
        pageRendered = true
        disarm()
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (recoveryRequested) {
            // The render arrived after the deadline had already started the recovery,
            // so the recovery is superfluous. Cancel it.
            recoveryRequested = false
            prefs.edit()
                .remove(KEY_ACTIVE_RECOVERY_PID)
                .remove(KEY_LAST_RECOVERY_AT)
                .commit()
            DiagnosticTrail.record("renderer_recovery_cancelled", "pid=${Process.myPid()}")
            try {
                context.startService(
                    Intent(context, RendererRecoveryService::class.java)
                        .setAction("com.velrelia.launcher.pagelifecycle.CANCEL_RECOVERY")
                        .putExtra(EXTRA_STALLED_PID, Process.myPid()),
                )
            } catch (throwable: RuntimeException) {
                Log.w(TAG, "could not notify recovery service of late render", throwable)
            }
            return
        }
        // No recovery was requested in this process. The marker, if present, comes from an earlier
        // process.
        val lastRecovery = prefs.getLong(KEY_LAST_RECOVERY_AT, 0)
        if (lastRecovery != 0L && System.currentTimeMillis() - lastRecovery < LOOP_GUARD_MS) {
            DiagnosticTrail.record("webview_recovered", "since_ms=${System.currentTimeMillis() - lastRecovery}")
            // Consume the marker so the same recovery is not reported again, and a later
            // stall is still treated as a first failure.
            prefs.edit().remove(KEY_LAST_RECOVERY_AT).apply()
        }
    }

    fun hasRendered(): Boolean = pageRendered
}
