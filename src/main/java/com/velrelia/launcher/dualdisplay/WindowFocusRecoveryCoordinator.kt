/*
 * Decides when to bounce the window's focusability to win back window focus after a display
 * transition. Each transition grants up to MAX_ATTEMPTS bounces within a time limit and posts a
 * delayed check through the Host. The check either confirms focus, gives up when the host says to
 * yield, or starts a bounce. A bounce marks the window not focusable, then restores it after a
 * short hold and may post a follow-up check. Pause and destroy cancel the pending check and end
 * any hold in progress, and destroy also clears the attempt budget.
 */
package com.velrelia.launcher.dualdisplay

import android.os.SystemClock

// Recovers window focus after a transition by briefly marking the window not
// focusable and then focusable again, a limited number of times.
internal class WindowFocusRecoveryCoordinator(
    private val host: Host,
    private val uptimeMs: () -> Long = { SystemClock.uptimeMillis() },
) {
    companion object {
        const val MAX_ATTEMPTS = 2
        /**
         * Focus loss or resume starts a new check only while uptime is before guardDeadlineMs;
         * only arm and completeBounce move this deadline.
         */
        const val GUARD_WINDOW_MS = 450L
        const val CHECK_DELAY_MS = 100L
        const val VERIFY_DELAY_MS = 140L
        const val NOT_FOCUSABLE_HOLD_MS = 48L
    }

    private var attemptsRemaining = 0
    private var guardDeadlineMs = 0L
    private var hasWindowFocus = false
    private var holdingNotFocusable = false
    // Tokens come from Host.postDelayed and are kept only so that cancelPosted can remove the
    // posted work later.
    private var pendingCheckToken: Any? = null
    private var pendingClearToken: Any? = null
    private var resumed = false
    private var lastReason: String = ""

    fun onTransitionStarted(reason: String) {
        arm(reason, CHECK_DELAY_MS)
    }

    fun onTransitionSettled(reason: String) {
        arm(reason, CHECK_DELAY_MS)
    }

    fun onResume() {
        resumed = true
        hasWindowFocus = host.hasWindowFocus()
        // Nothing is posted while a bounce is in progress, because completeBounce schedules its
        // own follow-up check.
        if (!hasWindowFocus && !holdingNotFocusable && attemptsRemaining > 0 &&
            uptimeMs() < guardDeadlineMs
        ) {
            scheduleCheck(CHECK_DELAY_MS)
        }
    }

    fun setInitialResumed(initialResumed: Boolean, initialHasWindowFocus: Boolean) {
        resumed = initialResumed
        hasWindowFocus = initialHasWindowFocus
    }

    fun onPause() {
        resumed = false
        cancelCheck()
        releaseNotFocusableIfHeld("pause")
    }

    fun onDestroy() {
        resumed = false
        attemptsRemaining = 0
        guardDeadlineMs = 0L
        cancelCheck()
        releaseNotFocusableIfHeld("destroy")
    }

    fun onWindowFocusChanged(nowFocused: Boolean) {
        hasWindowFocus = nowFocused
        if (nowFocused) {
            cancelCheck()
            if (!holdingNotFocusable) {
                host.requestContentFocus()
            }
        } else if (resumed &&
            !holdingNotFocusable &&
            attemptsRemaining > 0 &&
            uptimeMs() < guardDeadlineMs
        ) {
            scheduleCheck(CHECK_DELAY_MS)
        }
    }

    private fun arm(reason: String, delayMs: Long) {
        lastReason = reason
        attemptsRemaining = MAX_ATTEMPTS
        guardDeadlineMs = uptimeMs() + GUARD_WINDOW_MS
        // The attempt budget and deadline are reset even while paused, so an onResume inside the
        // 450 ms limit can still post a check.
        if (!resumed || holdingNotFocusable) return
        scheduleCheck(delayMs)
    }

    private fun scheduleCheck(delayMs: Long) {
        cancelCheck()
        lateinit var runnable: Runnable
        runnable = Runnable {
            if (pendingCheckToken === runnable) {
                pendingCheckToken = null
            }
            runCheck()
        }
        pendingCheckToken = host.postDelayed(delayMs, runnable)
    }

    private fun cancelCheck() {
        val token = pendingCheckToken ?: return
        pendingCheckToken = null
        host.cancelPosted(token)
    }

    // Guards run in order: real focus ends all retries, yielding also clears the deadline, and
    // only then are the remaining budget and focusability checked.
    private fun runCheck() {
        if (!resumed || holdingNotFocusable) return
        if (host.hasWindowFocus()) {
            hasWindowFocus = true
            attemptsRemaining = 0
            host.requestContentFocus()
            return
        }
        if (host.shouldYieldFocus()) {
            attemptsRemaining = 0
            guardDeadlineMs = 0L
            return
        }
        if (attemptsRemaining <= 0) return
        if (!host.isWindowFocusable()) return

        // With MAX_ATTEMPTS of 2, the first bounce logs remaining=1 and the second logs
        // remaining=0, after which runCheck returns without bouncing.
        attemptsRemaining -= 1
        holdingNotFocusable = true
        host.recordDiagnostic(
            "dual_display_focus_bounce",
            "reason=$lastReason remaining=$attemptsRemaining",
        )
        host.setWindowNotFocusable(true)
        lateinit var clearRunnable: Runnable
        clearRunnable = Runnable {
            if (pendingClearToken === clearRunnable) {
                pendingClearToken = null
            }
            completeBounce()
        }
        pendingClearToken = host.postDelayed(NOT_FOCUSABLE_HOLD_MS, clearRunnable)
    }

    // Returns at once if releaseNotFocusableIfHeld has already ended the hold.
    private fun completeBounce() {
        if (!holdingNotFocusable) return
        holdingNotFocusable = false
        host.setWindowNotFocusable(false)
        host.requestContentFocus()
        if (resumed &&
            !host.hasWindowFocus() &&
            attemptsRemaining > 0
        ) {
            // This extends the deadline so the follow-up check stays valid. For example, arming at
            // t=0 gives a deadline of 450, the check runs at 100, and the bounce ends at 148. The
            // deadline becomes 598 and the next check runs at 288.
            guardDeadlineMs = maxOf(
                guardDeadlineMs,
                uptimeMs() + GUARD_WINDOW_MS,
            )
            scheduleCheck(VERIFY_DELAY_MS)
        }
    }

    // Cancelling the posted clear first means completeBounce cannot run later. The aborted
    // diagnostic is recorded only when a hold was actually active.
    private fun releaseNotFocusableIfHeld(cause: String) {
        pendingClearToken?.let { token ->
            pendingClearToken = null
            host.cancelPosted(token)
        }
        if (!holdingNotFocusable) return
        holdingNotFocusable = false
        host.setWindowNotFocusable(false)
        host.recordDiagnostic(
            "dual_display_focus_bounce_aborted",
            "cause=$cause",
        )
    }

    // Supplies delayed posting with cancellable tokens, window focus queries and changes, the
    // yield decision and diagnostic logging.
    interface Host {
        fun postDelayed(delayMs: Long, runnable: Runnable): Any
        fun cancelPosted(token: Any)
        fun hasWindowFocus(): Boolean
        fun isWindowFocusable(): Boolean
        fun shouldYieldFocus(): Boolean
        fun setWindowNotFocusable(notFocusable: Boolean)
        fun requestContentFocus()
        fun recordDiagnostic(tag: String, message: String)
    }
}
