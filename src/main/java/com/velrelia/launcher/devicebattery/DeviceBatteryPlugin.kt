/*
 * Reports the battery charge to JavaScript as a fraction from 0 to 1, together with whether the
 * device is charging or full. getBatteryStatus makes one read of the sticky ACTION_BATTERY_CHANGED
 * broadcast and resolves the call. Adding a "batteryChange" listener registers a receiver on the
 * main thread, and that receiver feeds every broadcast into handleBatteryIntent.
 * handleBatteryIntent stores the last values it sent in lastLevel and lastCharging.
 * handleOnDestroy sets destroyed and unregisters the receiver, so a registration still queued
 * after that does nothing.
 */
package com.velrelia.launcher.devicebattery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "DeviceBattery")
class DeviceBatteryPlugin : Plugin() {
    /**
     * Null means no receiver is registered; it is set once and cleared only in handleOnDestroy.
     */
    private var batteryReceiver: BroadcastReceiver? = null
    /**
     * Starts at -1f, the same value an unreadable level gives. Because lastCharging starts as
     * null, the first intent always emits an event.
     */
    private var lastLevel: Float = -1f
    private var lastCharging: Boolean? = null

    // Emits "batteryChange" only when the level or the charging state differs
    // from the last values sent.
    private fun handleBatteryIntent(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // For example, level 45 and scale 100 give 0.45. A missing level or a scale of 0 gives -1f
        // here, while getBatteryStatus gives 1f in that case.
        val batteryLevel = if (level >= 0 && scale > 0) level.toFloat() / scale.toFloat() else -1f
        val isCharging =
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        if (batteryLevel == lastLevel && isCharging == lastCharging) return
        lastLevel = batteryLevel
        lastCharging = isCharging
        val data = JSObject()
        data.put("batteryLevel", batteryLevel)
        data.put("isCharging", isCharging)
        notifyListeners("batteryChange", data)
    }

    private fun registerBatteryReceiver() {
        // addListener may run more than once, so a second registration is skipped.
        if (batteryReceiver != null) return
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                    handleBatteryIntent(intent)
                }
            }
        }
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // registerReceiver returns the current sticky broadcast, so a new listener gets an event
        // right away instead of waiting for the next change.
        val sticky = context.registerReceiver(batteryReceiver, ifilter)
        sticky?.let { handleBatteryIntent(it) }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    override fun addListener(call: PluginCall) {
        super.addListener(call)
        // The receiver is only started once JS listens for battery changes.
        if (call.getString("eventName", null) == "batteryChange") {
            // Registration is posted to the main thread, and the plugin may be destroyed before
            // the task runs.
            bridge.executeOnMainThread {
                if (!destroyed) {
                    registerBatteryReceiver()
                }
            }
        }
    }

    @PluginMethod
    fun getBatteryStatus(call: PluginCall) {
        // A null receiver just reads the sticky battery broadcast.
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = context.registerReceiver(null, ifilter)
        val result = JSObject()
        if (batteryStatus != null) {
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            // A missing level or scale reports the battery as full.
            val batteryLevel = if (level >= 0 && scale > 0) level.toFloat() / scale.toFloat() else 1f
            result.put("batteryLevel", batteryLevel)
            result.put("isCharging", isCharging)
        } else {
            // With no sticky broadcast, the result is full and not charging.
            result.put("batteryLevel", 1.0)
            result.put("isCharging", false)
        }
        call.resolve(result)
    }

    // Set once the plugin is destroyed so a queued registration does nothing.
    @Volatile
    private var destroyed = false

    override fun load() {
        // Clears the flag so a loaded plugin can register its receiver again.
        destroyed = false
    }

    override fun handleOnDestroy() {
        destroyed = true
        batteryReceiver?.let {
            // unregisterReceiver throws if the receiver is not registered; the error is swallowed
            // and the field is cleared either way.
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
            batteryReceiver = null
        }
        super.handleOnDestroy()
    }
}
