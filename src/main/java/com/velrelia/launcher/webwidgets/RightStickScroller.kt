package com.velrelia.launcher.webwidgets

import android.view.Choreographer
import android.view.InputDevice
import android.view.MotionEvent
import android.webkit.WebView

import kotlin.math.abs
import kotlin.math.max

/**
 * Continuously scrolls a WebView based on right-stick input.
 *
 * Each frame is driven by [Choreographer.FrameCallback] so scrolling stays smooth at
 * display refresh rate regardless of how often MotionEvents arrive.
 *
 * @param targetProvider returns the currently active WebView, or null if none.
 */
class RightStickScroller(private val targetProvider: () -> WebView?) {

    private var velocityX = 0f
    private var velocityY = 0f
    private var lastFrameNanos = 0L
    private var callbackScheduled = false

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Cleared first so scheduleNextFrame at the end can post the next frame.
            callbackScheduled = false
            val wv = targetProvider.invoke()
            // The loop stops when there is no target or the stick is centred. The timestamp is
            // reset so a restart uses the 16 ms default rather than the whole idle gap.
            if (wv == null || (velocityX == 0f && velocityY == 0f)) {
                lastFrameNanos = 0L
                return
            }

            // At full deflection the first frame moves 2520 × 0.016 = 40.32, which becomes 40 px.
            // The 50 ms cap limits one frame to 126 px.
            val dt = if (lastFrameNanos == 0L) 0.016f
            else ((frameTimeNanos - lastFrameNanos) / 1_000_000_000f)
                .coerceAtMost(0.05f) // cap at 50ms (~3 frames at 60Hz)
            lastFrameNanos = frameTimeNanos

            // toInt truncates toward zero, so velocity 0.01 gives 0.40 px per 16 ms frame, which
            // moves nothing.
            val dx = (velocityX * SCROLL_SPEED_PX_PER_SEC * dt).toInt()
            val dy = (velocityY * SCROLL_SPEED_PX_PER_SEC * dt).toInt()
            if (dx != 0 || dy != 0) {
                scrollWebViewBy(wv, dx, dy)
            }

            scheduleNextFrame()
        }
    }

    /**
     * Filters joystick MotionEvents and updates the scroll velocity.
     * Returns true if the event was consumed (i.e. source is a joystick and
     * the stick is deflected past the deadzone, so the scroll loop runs).
     */
    fun handleMotionEvent(event: MotionEvent): Boolean {
        if ((event.source and InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false

        val device = event.device
        val zValue = event.getAxisValue(MotionEvent.AXIS_Z)
        val rxValue = event.getAxisValue(MotionEvent.AXIS_RX)
        val rzValue = event.getAxisValue(MotionEvent.AXIS_RZ)
        val ryValue = event.getAxisValue(MotionEvent.AXIS_RY)

        // For each direction use whichever of the two candidate axes is deflected more
        val axisX = if (abs(zValue) >= abs(rxValue)) MotionEvent.AXIS_Z else MotionEvent.AXIS_RX
        val axisY = if (abs(rzValue) >= abs(ryValue)) MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY
        val vxRaw = if (axisX == MotionEvent.AXIS_Z) zValue else rxValue
        val vyRaw = if (axisY == MotionEvent.AXIS_RZ) rzValue else ryValue

        // Uses the controller's reported flat value, or 0 when the device or axis range is
        // unavailable.
        val deadDx = device?.getMotionRange(axisX, event.source)?.flat ?: 0f
        val deadDy = device?.getMotionRange(axisY, event.source)?.flat ?: 0f

        val effectiveDx = max(DEADZONE_FLOOR, deadDx)
        val effectiveDy = max(DEADZONE_FLOOR, deadDy)
        velocityX = applyDeadzone(vxRaw, effectiveDx)
        velocityY = applyDeadzone(vyRaw, effectiveDy)

        // A centred stick is not consumed. A loop that is already running stops on its next frame
        // because both velocities are zero.
        if (velocityX == 0f && velocityY == 0f) {
            lastFrameNanos = 0L
            return false
        }
        scheduleNextFrame()
        return true
    }

    /** Zero out velocity and stop the frame loop. */
    fun reset() {
        velocityX = 0f
        velocityY = 0f
        lastFrameNanos = 0L
        // Removed only when pending, so at most one callback is ever queued.
        if (callbackScheduled) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
            callbackScheduled = false
        }
    }

    /**
     * With raw 0.56 and flat 0.12 this gives (0.56 − 0.12) / 0.88 = 0.5, and the sign of raw is
     * kept.
     */
    private fun applyDeadzone(raw: Float, flat: Float): Float {
        val abs = kotlin.math.abs(raw)
        // A flat of 1 or more would make the rescale divisor zero or negative.
        if (abs <= flat || flat >= 1f) return 0f
        // Rescale so the usable range goes from 0 (at deadzone edge) to 1 (full deflection)
        val scaled = ((abs - flat) / (1f - flat)).coerceAtLeast(0f)
        return if (raw >= 0f) scaled else -scaled
    }

    private fun scheduleNextFrame() {
        // The flag keeps the callback posted at most once per frame.
        if (!callbackScheduled && (velocityX != 0f || velocityY != 0f)) {
            callbackScheduled = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    private fun scrollWebViewBy(wv: WebView, dx: Int, dy: Int) {
        // Only negative positions are clamped to 0.
        wv.scrollTo(
            (wv.scrollX + dx).let { if (it < 0) 0 else it },
            (wv.scrollY + dy).let { if (it < 0) 0 else it }
        )
    }

    companion object {
        // Minimum deadzone, used when the controller reports a smaller flat value.
        private const val DEADZONE_FLOOR = 0.12f
        // Max cruise speed at full stick deflection (after deadzone).
        private const val SCROLL_SPEED_PX_PER_SEC = 2520f
    }
}
