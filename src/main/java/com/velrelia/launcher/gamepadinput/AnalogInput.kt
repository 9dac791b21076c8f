package com.velrelia.launcher.gamepadinput

import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import h0.i_2
import kotlin.math.abs

// Converts axis + trigger signals from a controller into the same synthetic
// DPAD / L2 / R2 key events that button presses produce, routed through
// KeyRouter so the channel sees a single uniform stream regardless of whether
// the user used the analog stick or pressed the D-pad directly.
internal class AnalogInput(private val surface: GamepadInputPlugin) {
    private val repeatHandler = Handler(Looper.getMainLooper())
    /**
     * Synthetic repeats use the platform's key-repeat timing: the first repeat after
     * keyRepeatTimeout, then one every keyRepeatDelay.
     */
    private val keyRepeatTimeout = ViewConfiguration.getKeyRepeatTimeout().toLong()
    private val keyRepeatDelay = ViewConfiguration.getKeyRepeatDelay().toLong()
    private val axisRepeatersX = HashMap<Int, AxisRepeater>()
    private val axisRepeatersY = HashMap<Int, AxisRepeater>()
    private val triggerRepeatersL = HashMap<Int, AxisRepeater>()
    private val triggerRepeatersR = HashMap<Int, AxisRepeater>()
    private val allRepeaters = listOf(
        axisRepeatersX,
        axisRepeatersY,
        triggerRepeatersL,
        triggerRepeatersR,
    )
    private val rightStickXValues = HashMap<Int, Float>()

    // Trigger buttons and trigger axes can describe the same physical press.
    // Track native key-down presses so an L2/R2 axis can suppress the
    // corresponding synthetic key, and track button presses swallowed because
    // the axis already handled them.
    private val heldTriggerKeys = HashSet<Long>()
    private val swallowedTriggerKeys = HashSet<Long>()
    private val suppressedTriggerAxes = HashSet<Long>()

    fun handleMotionEvent(event: MotionEvent): Boolean {
        // All SOURCE_JOYSTICK bits must be present, not just any overlapping source bit.
        if ((event.source and InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return false
        }
        if (event.action != MotionEvent.ACTION_MOVE) return false

        val deviceId = event.deviceId
        val xRepeater = axisRepeatersX.getOrPut(deviceId) { AxisRepeater(deviceId) }
        val yRepeater = axisRepeatersY.getOrPut(deviceId) { AxisRepeater(deviceId) }
        updateAxis(xRepeater, event.source, event.getAxisValue(MotionEvent.AXIS_X), KEY_LEFT, KEY_RIGHT)
        updateAxis(yRepeater, event.source, event.getAxisValue(MotionEvent.AXIS_Y), KEY_UP, KEY_DOWN)
        // Right-stick horizontal movement is reported as an analog axis value;
        // the event counts as consumed while that stick is deflected.
        val rightStickConsumed = updateRightStickX(event)
        updateTrigger(triggerRepeatersL, event, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, KeyEvent.KEYCODE_BUTTON_L2)
        updateTrigger(triggerRepeatersR, event, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, KeyEvent.KEYCODE_BUTTON_R2)

        // Trigger activity does not mark the event consumed. Only the left-stick directions and a
        // deflected right stick do.
        return xRepeater.isActive() || yRepeater.isActive() || rightStickConsumed
    }

    private fun updateAxis(
        repeater: AxisRepeater,
        source: Int,
        value: Float,
        negativeKeyCode: Int,
        positiveKeyCode: Int,
    ) {
        // Hysteresis: a key is pressed at |value| >= 0.55 and released at <= 0.40. In between, the
        // current key is kept, so 0.6 then 0.5 stays pressed.
        val keyCode = when {
            // Going straight from -0.6 to 0.6 swaps keys. setDirection sends up for LEFT before
            // down for RIGHT.
            value <= -AXIS_ACTIVATE_THRESHOLD -> negativeKeyCode
            value >= AXIS_ACTIVATE_THRESHOLD -> positiveKeyCode
            abs(value) <= AXIS_RELEASE_THRESHOLD -> 0
            else -> return
        }
        repeater.setDirection(keyCode, source)
    }

    private fun updateTrigger(
        repeaters: HashMap<Int, AxisRepeater>,
        event: MotionEvent,
        axis: Int,
        fallbackAxis: Int,
        keyCode: Int,
    ) {
        val device = InputDevice.getDevice(event.deviceId) ?: return
        // The primary trigger axis is preferred, with BRAKE/GAS as the fallback. A device
        // reporting neither gets no trigger keys.
        val effectiveAxis = when {
            device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK) != null -> axis
            device.getMotionRange(fallbackAxis, InputDevice.SOURCE_JOYSTICK) != null -> fallbackAxis
            else -> return
        }
        val value = event.getAxisValue(effectiveAxis)
        val repeater = repeaters.getOrPut(event.deviceId) { AxisRepeater(event.deviceId) }
        val suppressionKey = triggerKey(event.deviceId, keyCode)
        // A latched suppression counts as active, so the release branch clears the latch even
        // though no synthetic key was sent.
        val repeaterActive = repeater.isActive() || suppressedTriggerAxes.contains(suppressionKey)
        if (value >= AXIS_ACTIVATE_THRESHOLD && !repeaterActive) {
            // The native button is already down, so the axis is latched instead of sending a
            // second L2/R2 down.
            if (heldTriggerKeys.contains(suppressionKey)) {
                // The button is already held down. Latch the axis as
                // suppressed so this press does not also emit a synthetic key.
                suppressedTriggerAxes.add(suppressionKey)
                return
            }
            repeater.setDirection(keyCode, event.source)
        } else if (value <= AXIS_RELEASE_THRESHOLD && repeaterActive) {
            suppressedTriggerAxes.remove(suppressionKey)
            repeater.setDirection(0, event.source)
        }
    }

    // True when a trigger KEYCODE_BUTTON key event should be suppressed because
    // the same press was already handled through the analog trigger axis.
    fun claimedByTriggerAxis(event: KeyEvent): Boolean {
        val repeaters = when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_L2 -> triggerRepeatersL
            KeyEvent.KEYCODE_BUTTON_R2 -> triggerRepeatersR
            else -> return false
        }
        val suppressionKey = triggerKey(event.deviceId, event.keyCode)
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.repeatCount > 0) {
                    // Preserve suppression for repeats so the button half of a
                    // button+axis pair cannot become the stream that gets through.
                    swallowedTriggerKeys.contains(suppressionKey)
                } else {
                    val repeater = repeaters[event.deviceId]
                    // The axis already sent this key, so the native press is swallowed and
                    // remembered for its repeats and its up.
                    if (repeater?.isActive() == true) {
                        swallowedTriggerKeys.add(suppressionKey)
                        true
                    } else {
                        swallowedTriggerKeys.remove(suppressionKey)
                        // Recording the held button lets a later axis press on this trigger be
                        // latched as suppressed.
                        heldTriggerKeys.add(suppressionKey)
                        false
                    }
                }
            }
            // This returns the result of remove(). An up is swallowed exactly when its down was
            // swallowed.
            KeyEvent.ACTION_UP -> {
                heldTriggerKeys.remove(suppressionKey)
                swallowedTriggerKeys.remove(suppressionKey)
            }
            else -> false
        }
    }

    fun cancelAxisRepeaters() {
        for (repeaters in allRepeaters) {
            for (repeater in repeaters.values) {
                repeater.cancel()
            }
        }
    }

    /**
     * After clearing, a missing entry reads as 0. The next non-zero value is re-sent, but a 0 is
     * not.
     */
    fun resetRightStick() {
        rightStickXValues.clear()
    }

    fun destroy() {
        cancelAxisRepeaters()
        for (repeaters in allRepeaters) {
            repeaters.clear()
        }
        heldTriggerKeys.clear()
        swallowedTriggerKeys.clear()
        suppressedTriggerAxes.clear()
        resetRightStick()
    }

    // Reports the right stick's horizontal axis to the channel as an analog
    // value. The last value per device is tracked so a new value is only sent
    // when it differs by at least AXIS_CHANGE_EPSILON. Returns true while the
    // stick is outside the dead zone.
    private fun updateRightStickX(event: MotionEvent): Boolean {
        val device = InputDevice.getDevice(event.deviceId) ?: return false
        val axis = when {
            device.getMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK) != null ->
                MotionEvent.AXIS_Z
            device.getMotionRange(MotionEvent.AXIS_RX, InputDevice.SOURCE_JOYSTICK) != null ->
                MotionEvent.AXIS_RX
            else -> return false
        }
        val rawValue = event.getAxisValue(axis)
        // Per-device flat/fuzz can vary; take the wider of the advertised flat
        // and the shared dead zone so jitter never registers as movement.
        val flat = device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK)?.flat ?: 0f
        // The dead zone is the wider of the device's flat and 0.18. With flat 0.1, a raw 0.15 is
        // reported as 0.
        val value = if (abs(rawValue) > maxOf(flat, RIGHT_STICK_DEAD_ZONE)) {
            i_2.j(rawValue, -1f)
        } else {
            0f
        }
        val previous = rightStickXValues[event.deviceId] ?: 0f
        // A change smaller than 0.005 is not sent. Snapping to 0 inside the dead zone still sends
        // the return to rest whenever the previous value was at least 0.005.
        if (abs(value - previous) >= AXIS_CHANGE_EPSILON) {
            rightStickXValues[event.deviceId] = value
            emitAxis(RIGHT_STICK_X_AXIS, value, event.source, event.deviceId)
        }
        // This stays true while deflected even when no new value was sent this event.
        return value != 0f
    }

    inner class AxisRepeater(private val deviceId: Int) {
        private var keyCode = 0
        private var source = 0
        private var repeatCount = 0
        private val repeatRunnable = object : Runnable {
            override fun run() {
                // Once started, this repeats every keyRepeatDelay until setDirection or cancel
                // removes it.
                repeatCount += 1
                emitSyntheticKey("down", keyCode, repeatCount, source, deviceId)
                repeatHandler.postDelayed(this, keyRepeatDelay)
            }
        }

        fun isActive(): Boolean = keyCode != 0

        fun setDirection(nextKeyCode: Int, nextSource: Int) {
            // Steady deflection across many ACTION_MOVE events is a no-op, so the repeat timer is
            // not restarted.
            if (nextKeyCode == keyCode) return
            if (keyCode != 0) {
                repeatHandler.removeCallbacks(repeatRunnable)
                emitSyntheticKey("up", keyCode, 0, source, deviceId)
            }
            keyCode = nextKeyCode
            source = nextSource
            if (keyCode != 0) {
                repeatCount = 0
                emitSyntheticKey("down", keyCode, 0, source, deviceId)
                repeatHandler.postDelayed(repeatRunnable, keyRepeatTimeout)
            }
        }

        /**
         * The pending repeat is removed even when no key is held. An up is sent only for a held
         * key.
         */
        fun cancel() {
            repeatHandler.removeCallbacks(repeatRunnable)
            if (keyCode != 0) {
                emitSyntheticKey("up", keyCode, 0, source, deviceId)
                keyCode = 0
            }
        }
    }

    private fun emitSyntheticKey(
        action: String,
        keyCode: Int,
        repeatCount: Int,
        source: Int,
        deviceId: Int,
    ) {
        KeyRouter.routeSynthetic(surface, action, keyCode, repeatCount, source, deviceId)
    }

    private fun emitAxis(
        axis: String,
        value: Float,
        source: Int,
        deviceId: Int,
    ) {
        KeyRouter.routeAxis(surface, axis, value, source, deviceId)
    }

    /**
     * deviceId goes in the upper 32 bits and keyCode in the lower. For example, device 3 with L2
     * (104) gives 0x3_0000_0068.
     */
    private fun triggerKey(deviceId: Int, keyCode: Int): Long =
        (deviceId.toLong() shl 32) or keyCode.toLong()

    private companion object {
        const val KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT
        const val KEY_UP = KeyEvent.KEYCODE_DPAD_UP
        const val KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
        const val KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN
        const val KEY_L2 = KeyEvent.KEYCODE_BUTTON_L2
        const val KEY_R2 = KeyEvent.KEYCODE_BUTTON_R2
        // Name under which the right stick's horizontal axis is reported.
        const val RIGHT_STICK_X_AXIS = "rightX"

        const val AXIS_ACTIVATE_THRESHOLD = 0.55f
        const val AXIS_RELEASE_THRESHOLD = 0.40f
        // Minimum dead zone for the right stick.
        const val RIGHT_STICK_DEAD_ZONE = 0.18f
        // Only forward a new axis value when it moves this much, so small
        // jitter during a sustained deflection is not reported.
        const val AXIS_CHANGE_EPSILON = 0.005f
    }
}
