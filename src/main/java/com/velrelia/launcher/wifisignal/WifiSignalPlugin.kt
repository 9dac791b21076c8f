/*
 * Exposes Wi-Fi signal strength to the web layer as a Capacitor plugin, through a one-shot query
 * and a "signalChange" event. The RSSI broadcast receiver is registered on the main thread when
 * the first signalChange listener is added, and unregistered on destroy. A reading becomes a level
 * only while the active network uses Wi-Fi transport; otherwise the level is null. Repeated levels
 * are suppressed, and every payload carries level and maxLevel.
 */
package com.velrelia.launcher.wifisignal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import androidx.core.content.ContextCompat

import org.json.JSONObject

@CapacitorPlugin(name = "WifiSignal")
class WifiSignalPlugin : Plugin() {
    /**
     * Volatile because the task posted in addListener reads it on the main thread; the check stops
     * a task that runs after teardown from registering a receiver.
     */
    @Volatile
    private var destroyed = false

    private var signalReceiver: BroadcastReceiver? = null
    /**
     * Kept apart from lastLevel so that a first null level, which equals the initial lastLevel, is
     * still sent once.
     */
    private var hasPublished = false
    private var lastLevel: Int? = null

    override fun load() {
        destroyed = false
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    override fun addListener(call: PluginCall) {
        super.addListener(call)
        if (call.getString("eventName", null) == "signalChange") {
            // The receiver is only registered once a listener for signal changes exists.
            bridge.executeOnMainThread {
                if (!destroyed) {
                    registerSignalReceiver()
                }
            }
        }
    }

    @PluginMethod
    fun getSignal(call: PluginCall) {
        call.resolve(signalObject(currentLevel()))
    }

    override fun handleOnDestroy() {
        destroyed = true
        signalReceiver?.let { context.unregisterReceiver(it) }
        signalReceiver = null
        super.handleOnDestroy()
    }

    private fun registerSignalReceiver() {
        // Repeated addListener calls reuse the single registered receiver.
        if (signalReceiver != null) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != WifiManager.RSSI_CHANGED_ACTION) return
                val rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, INVALID_RSSI)
                // A non-Wi-Fi active network and a missing RSSI extra both publish a null level.
                publish(if (isActiveNetworkWifi() && rssi != INVALID_RSSI) levelOf(rssi) else null)
            }
        }

        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(WifiManager.RSSI_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        signalReceiver = receiver
    }

    private fun publish(level: Int?) {
        // For levels 3, 3, null, null, listeners receive only 3 and then null.
        if (hasPublished && level == lastLevel) return

        hasPublished = true
        lastLevel = level
        notifyListeners("signalChange", signalObject(level))
    }

    private fun currentLevel(): Int? {
        if (!isActiveNetworkWifi()) return null

        // A null connectionInfo or the -127 sentinel RSSI both yield a null level.
        val rssi = wifiManager.connectionInfo?.rssi ?: return null
        return if (rssi == INVALID_RSSI) null else levelOf(rssi)
    }

    private fun signalObject(level: Int?) = JSObject().apply {
        // JSONObject.NULL keeps the key present as a JSON null instead of dropping it.
        put("level", level ?: JSONObject.NULL)
        put("maxLevel", maxLevel())
    }

    private fun isActiveNetworkWifi(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun levelOf(rssi: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiManager.calculateSignalLevel(rssi)
        } else {
            // Below Android R the level uses five buckets, so it ranges from 0 to 4, matching
            // maxLevel's 4.
            @Suppress("DEPRECATION")
            WifiManager.calculateSignalLevel(rssi, LEGACY_LEVEL_COUNT)
        }

    private fun maxLevel(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiManager.maxSignalLevel
        } else {
            LEGACY_LEVEL_COUNT - 1
        }

    /**
     * Both getters look up the system service again on every access.
     */
    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(ConnectivityManager::class.java)

    private val wifiManager: WifiManager
        get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private companion object {
        const val INVALID_RSSI = -127
        const val LEGACY_LEVEL_COUNT = 5
    }
}
