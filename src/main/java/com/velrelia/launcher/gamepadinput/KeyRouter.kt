package com.velrelia.launcher.gamepadinput

import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Single arbiter for gamepad/keyboard input across every registered
 * [GamepadInputPlugin] instance.
 *
 * Every plugin registers here and hands its events to [route], [routeAxis]
 * or [routeSynthetic], which forward them to whichever plugin currently owns
 * input (see [claim]), falling back to the first live registered surface.
 *
 * Held axes remember the surface that started the motion
 * ([RoutedAxis.capturedBy]) and the surface they were delivered to
 * ([RoutedAxis.target]).
 */
object KeyRouter {
    private const val TAG = "GamepadRouter"

    @Volatile
    private var owner: GamepadInputPlugin? = null
    private val surfaces = CopyOnWriteArrayList<GamepadInputPlugin>()
    private val routedAxes = HashMap<AxisKey, RoutedAxis>()

    /**
     * Key codes currently held down by the active gamepad owner. Reconciled
     * when an external input session starts.
     */
    private val heldKeyCodes = HashSet<Int>()

    /**
     * Keys suppressed until their next key-up.
     */
    private val suppressedUntilUp = LinkedHashSet<Int>()

    /**
     * Keys whose ownership was cleared while they remained held, so that
     * their later key-up is not mistaken for one whose down was missed.
     */
    private val forgottenHeldKeyCodes = HashSet<Int>()

    /**
     * The active external-input interceptor, if any.
     */
    private var externalInterceptor: ExternalInputInterceptor? = null
    /** The plugin that last called [setExternalInputInterceptor] with a non-null value.
     *  Used by [interceptKeyEvent]/[interceptGenericMotionEvent] to gate forwarding on
     *  focus ownership. */
    private var externalInterceptorOwner: GamepadInputPlugin? = null

    fun register(surface: GamepadInputPlugin) {
        // addIfAbsent keeps each surface listed once, and firstOrNull in liveOwner then finds the
        // earliest registered live one.
        surfaces.addIfAbsent(surface)
    }

    fun unregister(surface: GamepadInputPlugin) {
        // Axes captured by this surface get a zero on their live target before the entries that
        // target this surface are dropped without one, since this surface is leaving.
        releaseAxesCapturedBy(surface)
        routedAxes.entries.removeAll { it.value.target === surface }
        surfaces.remove(surface)
        if (owner === surface) {
            // Held keys become forgotten, so their later key-ups are not taken for ups whose down
            // was missed.
            forgetHeldKeys()
            owner = null
        }
        // Suppressed keys stay suppressed even with no surfaces left; only the held and forgotten
        // sets are reset.
        if (surfaces.isEmpty()) {
            heldKeyCodes.clear()
            forgottenHeldKeyCodes.clear()
        }
    }

    /**
     * Make [surface] the recipient of routed input. Held non-zero axes routed
     * to another surface are released there and replayed on [surface].
     */
    fun claim(surface: GamepadInputPlugin) {
        // Re-claiming by the current owner returns early, so its held keys are not forgotten a
        // second time.
        if (!surface.isAlive || owner === surface) return
        owner = surface
        // Keys held under the previous owner are marked as forgotten.
        forgetHeldKeys()

        // Move each non-zero axis to the new owner, releasing it on the old
        // target first.
        for ((key, routed) in routedAxes) {
            if (routed.target === surface || routed.value == 0f) continue
            if (routed.target.isAlive) {
                routed.target.deliverAxisEvent(key.axis, 0f, routed.source, key.deviceId)
            }
            // Only the target moves; capturedBy is kept, so a later releaseAxesCapturedBy on the
            // original surface still zeroes the axis on the new owner.
            routed.target = surface
            surface.deliverAxisEvent(key.axis, routed.value, routed.source, key.deviceId)
        }
        Log.d(TAG, "input claimed by ${surface.surfaceName()}")
    }

    /** Test/debug reset for the arbiter's physical-key bookkeeping. */
    internal fun clearStateForTesting() {
        heldKeyCodes.clear()
        forgottenHeldKeyCodes.clear()
        suppressedUntilUp.clear()
    }

    /** Remember that a physical key is held by the active owner so an external
     *  input session can be reconciled correctly. */
    internal fun recordKeyDown(keyCode: Int) {
        suppressedUntilUp.remove(keyCode)
        heldKeyCodes.add(keyCode)
        // A new down cancels an earlier ownership loss for the same key.
        forgottenHeldKeyCodes.remove(keyCode)
    }

    /**
     * The parameter shadows the owner property. Passing a null interceptor also clears
     * externalInterceptorOwner.
     */
    fun setExternalInputInterceptor(owner: GamepadInputPlugin, interceptor: ExternalInputInterceptor?) {
        externalInterceptor = interceptor
        externalInterceptorOwner = if (interceptor != null) owner else null
        if (interceptor != null) {
            // Keys held when an interceptor is set stay suppressed until
            // their key-up.
            suppressedUntilUp.addAll(heldKeyCodes)
            // Cancel the plugin's analog input and forget the held keys.
            owner.cancelAnalogForExternalInput()
            releaseHeldKeys()
        }
    }

    fun suppressKeyUntilUp(keyCode: Int) {
        suppressedUntilUp.add(keyCode)
    }

    enum class InterceptResult {
        PASS_THROUGH,
        FORWARD_TO_WINDOW,
        CONSUME_HANDLED
    }

    /**
     * Lets a plugin intercept key/motion events and decide how they are
     * handled.
     */
    interface ExternalInputInterceptor {
        fun interceptKeyEvent(event: KeyEvent): InterceptResult
        fun interceptGenericMotionEvent(event: MotionEvent): InterceptResult
    }

    /**
     * Consumes events for keys suppressed until their key-up, then asks the
     * active [ExternalInputInterceptor]. Returns
     * [InterceptResult.PASS_THROUGH] when no interceptor is active, or when a
     * surface other than the interceptor's owner holds input, so that exactly
     * one surface forwards input at a time.
     */
    fun interceptKeyEvent(from: GamepadInputPlugin, event: KeyEvent): InterceptResult {
        val keyCode = event.keyCode
        if (keyCode in suppressedUntilUp) {
            when (event.action) {
                KeyEvent.ACTION_UP -> {
                    // A cancelled key-up leaves the key suppressed.
                    if (!event.isCanceled) suppressedUntilUp.remove(keyCode)
                    return InterceptResult.CONSUME_HANDLED
                }
                KeyEvent.ACTION_DOWN -> {
                    // Repeats of a suppressed key are swallowed. A fresh down (repeatCount 0)
                    // lifts suppression and goes on to the interceptor.
                    if (event.repeatCount > 0) return InterceptResult.CONSUME_HANDLED
                    suppressedUntilUp.remove(keyCode)
                }
            }
        }

        val interceptor = externalInterceptor ?: return InterceptResult.PASS_THROUGH
        val interceptorOwner = externalInterceptorOwner
        val currentOwner = liveOwner()
        // A different live surface holds input, so the interceptor's owner does not forward.
        if (interceptorOwner != null && currentOwner != null && currentOwner !== interceptorOwner) {
            return InterceptResult.PASS_THROUGH
        }
        // With no live surface, only events picked up by the interceptor's owner reach the
        // interceptor.
        if (interceptorOwner != null && currentOwner == null && from !== interceptorOwner) {
            return InterceptResult.PASS_THROUGH
        }
        return interceptor.interceptKeyEvent(event)
    }

    fun interceptGenericMotionEvent(from: GamepadInputPlugin, event: MotionEvent): InterceptResult {
        val interceptor = externalInterceptor ?: return InterceptResult.PASS_THROUGH
        val interceptorOwner = externalInterceptorOwner
        val currentOwner = liveOwner()
        if (interceptorOwner != null && currentOwner != null && currentOwner !== interceptorOwner) {
            return InterceptResult.PASS_THROUGH
        }
        if (interceptorOwner != null && currentOwner == null && from !== interceptorOwner) {
            return InterceptResult.PASS_THROUGH
        }
        return interceptor.interceptGenericMotionEvent(event)
    }

    /** Mark every held key as forgotten. */
    fun releaseHeldKeys() {
        forgetHeldKeys()
    }

    /**
     * Move every held key into [forgottenHeldKeyCodes].
     */
    private fun forgetHeldKeys() {
        forgottenHeldKeyCodes.addAll(heldKeyCodes)
        heldKeyCodes.clear()
    }

    /**
     * Deliver a synthetic key to the active owner. Returns false when no live
     * surface is registered.
     */
    fun routeSynthetic(
        from: GamepadInputPlugin,
        action: String,
        keyCode: Int,
        repeatCount: Int,
        source: Int,
        deviceId: Int,
    ): Boolean {
        val active = liveOwner() ?: return false
        active.deliverSyntheticKey(action, keyCode, repeatCount, source, deviceId)
        return true
    }

    /**
     * Forward [event] to the active owner. Key-downs are recorded as held;
     * key-ups are delivered, consumed, or preceded by a synthetic down as
     * decided by [resolveKeyUpDecision]. Returns false when no live surface is
     * registered.
     *
     * [from] is the surface that picked the event up; its window focus time
     * is used for the key-up decision.
     */
    fun route(
        from: GamepadInputPlugin,
        event: KeyEvent,
    ): Boolean {
        val active = liveOwner() ?: return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Returns true so the suppressed repeat counts as handled without reaching any
                // surface.
                if (event.keyCode in suppressedUntilUp && event.repeatCount > 0) {
                    return true
                }
                // Besides marking the key held, this lifts any suppression on a non-repeat down.
                recordKeyDown(event.keyCode)
                active.deliverKeyEvent(event)
            }
            KeyEvent.ACTION_UP -> {
                when (resolveKeyUpDecision(
                    keyCode = event.keyCode,
                    canceled = event.isCanceled,
                    downTime = event.downTime,
                    windowFocusGainedAt = from.windowFocusGainedAt,
                )) {
                    UpDecision.CONSUME -> return true
                    UpDecision.SYNTHESIZE_DOWN_AND_DELIVER -> {
                        // The key's down was never seen, so send one first.
                        active.deliverSyntheticKey(
                            "down",
                            event.keyCode,
                            0,
                            event.source,
                            event.deviceId,
                        )
                        active.deliverKeyEvent(event)
                    }
                    UpDecision.DELIVER -> {
                        active.deliverKeyEvent(event)
                    }
                }
            }
            else -> {
                // Actions other than down and up are delivered without held-key bookkeeping.
                active.deliverKeyEvent(event)
            }
        }
        return true
    }

    /**
     * Forward an axis value to the active owner, first releasing it on a
     * previous live target that still holds a non-zero value. Non-zero values
     * are remembered per axis and device; a zero value forgets them. Returns
     * false when no live surface is registered.
     */
    fun routeAxis(
        from: GamepadInputPlugin,
        axis: String,
        inputValue: Float,
        source: Int,
        deviceId: Int,
    ): Boolean {
        val key = AxisKey(axis, deviceId)
        val active = liveOwner() ?: return false
        val routed = routedAxes[key]

        // The old target is zeroed only if it differs from the new one and still holds a non-zero
        // value.
        if (routed != null && routed.target !== active && routed.value != 0f) {
            if (routed.target.isAlive) {
                routed.target.deliverAxisEvent(axis, 0f, routed.source, deviceId)
            }
        }

        active.deliverAxisEvent(axis, inputValue, source, deviceId)
        // Only non-zero values are stored, so every entry in routedAxes is an axis that is still
        // deflected. capturedBy records the picking surface, which may differ from the target.
        if (inputValue == 0f) routedAxes.remove(key)
        else routedAxes[key] = RoutedAxis(from, active, inputValue, source)
        return true
    }

    data class RoutedAxis(
        var capturedBy: GamepadInputPlugin,
        var target: GamepadInputPlugin,
        var value: Float,
        var source: Int,
    )

    /**
     * Release and forget every axis captured by [surface], sending zero to
     * its current target if that target is alive.
     */
    fun releaseAxesCapturedBy(surface: GamepadInputPlugin) {
        val iterator = routedAxes.entries.iterator()
        while (iterator.hasNext()) {
            val (key, axis) = iterator.next()
            if (axis.capturedBy !== surface) continue
            if (axis.target.isAlive) {
                axis.target.deliverAxisEvent(key.axis, 0f, axis.source, key.deviceId)
            }
            // Entries are removed through the iterator so the map can be changed while it is
            // walked.
            iterator.remove()
        }
    }

    data class AxisKey(
        val axis: String,
        val deviceId: Int,
    )

    /**
     * How [route] handles a key-up.
     */
    enum class UpDecision {
        DELIVER,
        CONSUME,
        SYNTHESIZE_DOWN_AND_DELIVER,
    }

    internal fun resolveKeyUpDecision(
        keyCode: Int,
        canceled: Boolean,
        downTime: Long,
        windowFocusGainedAt: Long,
    ): UpDecision {
        if (canceled) {
            // A cancelled up marks a held key as forgotten and is consumed
            // only while the key is suppressed.
            if (heldKeyCodes.remove(keyCode)) forgottenHeldKeyCodes.add(keyCode)
            return if (keyCode in suppressedUntilUp) UpDecision.CONSUME
                else UpDecision.DELIVER
        }

        // Both sets are cleared before the suppression check, so a consumed key-up leaves no stale
        // held or forgotten entry.
        val wasHeld = heldKeyCodes.remove(keyCode)
        val forgottenWhileHeld = forgottenHeldKeyCodes.remove(keyCode)
        if (suppressedUntilUp.remove(keyCode)) return UpDecision.CONSUME

        // An up whose down was never recorded, pressed after the window gained
        // focus, gets a synthetic down first. Back is excluded.
        val missedDown = !wasHeld && !forgottenWhileHeld &&
            downTime >= windowFocusGainedAt &&
            keyCode != KeyEvent.KEYCODE_BACK

        return if (missedDown) UpDecision.SYNTHESIZE_DOWN_AND_DELIVER
            else UpDecision.DELIVER
    }

    /**
     * The current owner if it is alive, else the first live registered
     * surface.
     */
    private fun liveOwner(): GamepadInputPlugin? {
        val current = owner
        // The owner field is left unchanged when it falls back, so a revived owner takes input
        // again.
        if (current != null && current.isAlive) return current
        return surfaces.firstOrNull { it.isAlive }
    }

}
