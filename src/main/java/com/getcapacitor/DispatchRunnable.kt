/*
 * A Runnable that carries a plugin call plus up to three extra arguments and, when run, sends them
 * to one of six bodies chosen by the selector. The constructors differ only in argument order and
 * types, and two of them fix the selector at 2 or 4. The fields are set once and cast back inside
 * run(), so the selector must match the argument types a caller passed in; a mismatch fails with
 * ClassCastException.
 */
package com.getcapacitor

import com.getcapacitor.plugin.SystemBars
import com.velrelia.launcher.dualdisplay.DetectionMode
import com.velrelia.launcher.dualdisplay.DualDisplayPlugin
import com.velrelia.launcher.gamepadinput.GamepadInputPlugin
import com.velrelia.launcher.safbridge.PayloadCache
import com.velrelia.launcher.webwidgets.WebWidgetsPlugin

// Runnable shared by several call sites; [selector] picks the body that runs.
class DispatchRunnable : Runnable {
    /**
     * Values 0 through 4 pick their own branch, and every other value, negatives included, runs
     * the WebWidgetsPlugin HTML save.
     */
    @JvmField val selector: Int
    @JvmField val target: Any?
    @JvmField val value: Any?
    @JvmField val extra: Any?
    @JvmField val call: PluginCall

    /**
     * Here value and extra are strings, which fits branches 1 and 5 (the default); branch 0 would
     * fail its cast of extra.
     */
    constructor(target: d0_2?, value: String?, extra: String?, call: PluginCall, selector: Int) {
        this.selector = selector
        this.target = target
        this.value = value
        this.extra = extra
        this.call = call
    }

    constructor(target: DualDisplayPlugin?, extra: kotlin.jvm.internal.k_2?, call: PluginCall, value: DetectionMode?) {
        this.selector = 2
        this.target = target
        this.extra = extra
        this.call = call
        this.value = value
    }

    /**
     * This constructor checks no types, so the caller has to pair the selector with arguments of
     * the matching types.
     */
    constructor(target: Any?, extra: Any?, value: Any?, call: PluginCall, selector: Int) {
        this.selector = selector
        this.target = target
        this.extra = extra
        this.value = value
        this.call = call
    }

    constructor(value: String?, call: PluginCall, target: PayloadCache?, extra: p1.a_2?) {
        this.selector = 4
        this.value = value
        this.call = call
        this.target = target
        this.extra = extra
    }

    override fun run() {
        when (selector) {
            0 -> {
                val bridge = target as g
                val invoker = extra as g0_2
                val methodName = value as String
                // The two named exception types are only logged and the call is not stored; any
                // other exception is logged and rethrown wrapped, so it escapes run() on whatever
                // thread runs this.
                try {
                    invoker.a(call, methodName)
                    // The call goes into the bridge map, keyed by call.c, only after the
                    // invocation returned normally.
                    if (call.f) {
                        bridge.x[call.c] = call
                    }
                } catch (ex: h0_2) {
                    a1.a_2.d("Unable to execute plugin method", ex)
                } catch (ex: w_2) {
                    a1.a_2.d("Unable to execute plugin method", ex)
                } catch (ex: Exception) {
                    a1.a_2.d("Serious error executing plugin", ex)
                    throw RuntimeException(ex)
                }
            }
            1 -> {
                val systemBars = target
                val style = value
                val bar = extra
                SystemBars.e(systemBars as SystemBars, style as String, bar as String, call)
            }
            2 -> {
                val plugin = target as DualDisplayPlugin
                val runnableRef = extra as kotlin.jvm.internal.k_2
                val mode = value as DetectionMode
                DualDisplayPlugin.runScheduledDetectionMode(plugin, runnableRef, call, mode)
            }
            3 -> run {
                GamepadInputPlugin.runArmHomeTouchDrag(
                        target as GamepadInputPlugin,
                        extra as Double,
                        value as Double,
                        call
                )
            }
            4 -> {
                val operation = value as String
                val cache = target as PayloadCache
                val action = extra as p1.a_2
                PayloadCache.runCacheOperationLocked(operation, call, cache, action)
            }
            else -> {
                val plugin = target
                val html = value
                val js = extra
                WebWidgetsPlugin.saveLocalHtmlOnUi(plugin as WebWidgetsPlugin, html as String, js as String, call)
            }
        }
    }
}
