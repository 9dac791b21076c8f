/*
 * Drives the launcher's small native plugins end to end under Robolectric. Each test starts a
 * LauncherHarness, calls plugin methods by plugin id and method name as the web page would, and
 * checks the JSON answers, with their success flag, data or error, and the events that come back.
 * An event is caught by registering a listener with listen, which returns a callback id, then
 * awaiting a message that carries that id and a data object. The state the plugins read is set up
 * through Robolectric shadows or stubs before or between calls: installed packages, sticky battery
 * broadcasts, night qualifiers, the global device name, pin request intents and a local LinkPeer.
 */
package com.velrelia.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.webkit.WebResourceRequest
import com.velrelia.launcher.assetguard.AssetGuardPlugin
import com.velrelia.launcher.assetguard.isSafeBundledAssetPath
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import stubs.linkpeer.LinkPeer
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SmallPluginsTest {
    /**
     * Shorthand for the payload of an answer or event; it throws JSONException when the message
     * has no data object, which fails the test.
     */
    private fun JSONObject.data() = getJSONObject("data")

    private fun get(launcher: LauncherHarness, path: String) =
        launcher.bridge.webViewClient.shouldInterceptRequest(launcher.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost$path")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun bootSnapshotIsInjectedAndAssetsServedFromPublic() {
        val launcher = LauncherHarness.start()
        // The root path returns the shell HTML, read whole as UTF-8 so the assertions can search
        // it as text.
        val page = get(launcher, "/")!!.data.readBytes().toString(Charsets.UTF_8)
        // Index just past the first closing style tag; the boot script must begin exactly there.
        // If the tag were missing, indexOf gives -1 and close becomes -1 + 8 = 7, so the check
        // would look at the wrong offset and fail.
        val close = page.indexOf("</style>") + "</style>".length
        assertTrue(page, page.startsWith("<script>window.__VELRELIA_BOOT__={", close))
        // No night qualifier is set at this point, so the snapshot reports a light system theme;
        // the theme test below switches to +night.
        assertTrue(page, page.contains("\"systemDark\":false"))
        // A provider that throws its declared JSONException leaves the shell served as produced.
        AssetGuardPlugin.setBootSnapshotProvider { throw JSONException("no snapshot") }
        val plain = get(launcher, "/")!!
        assertEquals(200, plain.statusCode)
        assertFalse(plain.data.readBytes().toString(Charsets.UTF_8).contains("__VELRELIA_BOOT__"))
        // Bundled files under /assets are served with a long-lived immutable cache header, while
        // an unknown file under the same prefix is a 404 and not the shell page.
        val asset = get(launcher, "/assets/index.js")!!
        assertEquals(200, asset.statusCode)
        assertEquals("public, max-age=31536000, immutable", asset.responseHeaders["Cache-Control"])
        assertEquals(404, get(launcher, "/assets/nothere.js")!!.statusCode)
        // The path check accepts nested paths under /assets/ but rejects a parent-directory
        // segment that climbs out to the config file, a backslash in place of the slash, and any
        // other prefix.
        assertTrue(isSafeBundledAssetPath("/assets/a/b.js"))
        assertFalse(isSafeBundledAssetPath("/assets/../capacitor.config.json"))
        assertFalse(isSafeBundledAssetPath("/assets\\x.js"))
        assertFalse(isSafeBundledAssetPath("/public/x.js"))
    }

    /**
     * Registers a fake installed app with the shadow package manager: the package info that
     * listApps reports (version, permission, label), plus an activity named after the package with
     * a MAIN/LAUNCHER filter, so the app can be listed and launched.
     */
    private fun install(packageName: String, label: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "2.1"
            requestedPermissions = arrayOf("android.permission.INTERNET")
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val activity = ComponentName(packageName, "$packageName.Main")
        // addActivityIfNotPresent returns the ActivityInfo, so the activity's label can be set in
        // place.
        pm.addActivityIfNotPresent(activity).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun listsLaunchesAndUninstallsApps() {
        // Installed out of alphabetical order, so the expected Alpha, zeta order shows the list is
        // sorted and not kept in install order.
        install("org.example.zeta", "zeta")
        install("org.example.alpha", "Alpha")
        val launcher = LauncherHarness.start()
        val apps = launcher.call("AppManager", "listApps").data().getJSONArray("apps")
        assertEquals(listOf("Alpha", "zeta"), (0 until apps.length()).map { apps.getJSONObject(it).getString("label") })
        val alpha = apps.getJSONObject(0)
        assertEquals("2.1", alpha.getString("versionName"))
        // iconPath names a file the plugin wrote; only its first four bytes are compared against a
        // fixed image signature.
        assertTrue(File(alpha.getString("iconPath")).readBytes().copyOf(4).contentEquals(byteArrayOf(-119, 80, 78, 71)))

        // nextStartedActivity removes each intent as it is read, so each check below sees intents
        // started by the calls just before it.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(launcher.call("AppManager", "launchApp", JSONObject().put("packageName", "org.example.alpha")).getBoolean("success"))
        assertEquals("org.example.alpha", app.nextStartedActivity.`package` ?: app.nextStartedActivity?.component?.packageName)
        // A package with no launch intent fails the call with an error that names the package.
        val missing = launcher.call("AppManager", "launchApp", JSONObject().put("packageName", "org.example.none"))
        assertEquals("No launch intent found for package: org.example.none", missing.getJSONObject("error").getString("message"))
        // openAppInfo and uninstallApp hand off to system screens: the app details settings page,
        // and a delete intent whose data is the package: URI of the app.
        launcher.call("AppManager", "openAppInfo", JSONObject().put("packageName", "org.example.zeta"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        launcher.call("AppManager", "uninstallApp", JSONObject().put("packageName", "org.example.zeta"))
        val uninstall = app.nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:org.example.zeta", uninstall.dataString)
    }

    @Test
    fun sendsIntentsWithTypedExtras() {
        install("org.example.emu", "Emu")
        val launcher = LauncherHarness.start()
        // Each extra is an object holding a value and a type. Values arrive as strings and the
        // type picks how they are put on the Intent: "3" as int becomes 3, "true" as bool becomes
        // true, and "a, b" as stringArray is split at the comma with the space dropped into [a,
        // b].
        val extras = JSONObject()
            .put("ROM", JSONObject().put("value", "/sdcard/game.bin").put("type", "string"))
            .put("LEVEL", JSONObject().put("value", "3").put("type", "int"))
            .put("FAST", JSONObject().put("value", "true").put("type", "bool"))
            .put("LIST", JSONObject().put("value", "a, b").put("type", "stringArray"))
        val answer = launcher.call("AppManager", "sendIntentNative", JSONObject()
            .put("packageName", "org.example.emu").put("className", "org.example.emu.Main").put("extras", extras))
        assertTrue(answer.toString(), answer.getBoolean("success"))
        val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("/sdcard/game.bin", sent.getStringExtra("ROM"))
        assertEquals(3, sent.getIntExtra("LEVEL", 0))
        assertTrue(sent.getBooleanExtra("FAST", false))
        assertEquals(listOf("a", "b"), sent.getStringArrayExtra("LIST")!!.toList())

        // companionGrantUris must hold URI strings: a number inside the array is rejected with a
        // message.
        val bad = launcher.call("AppManager", "sendIntentNative", JSONObject()
            .put("packageName", "org.example.emu").put("companionGrantUris", JSONArray().put(7)))
        assertEquals("companionGrantUris must be a list of URIs", bad.getJSONObject("error").getString("message"))
        // A string that is not a content URI also fails the call; only the failure flag is checked
        // here.
        val notContent = launcher.call("AppManager", "sendIntentNative", JSONObject()
            .put("packageName", "org.example.emu").put("companionGrantUris", JSONArray().put("file:///x")))
        assertFalse(notContent.getBoolean("success"))
    }

    /** A pin request as the system hands it to the default launcher. */
    private fun pinRequest(accepted: Boolean): Intent {
        val app = RuntimeEnvironment.getApplication()
        val shortcut = ShortcutInfo.Builder(app, "call-mom").setShortLabel("Call Mom").setIntent(Intent(Intent.ACTION_DIAL)).build()
        // The hidden IPinItemRequest interface is served by a dynamic proxy. isValid reports true,
        // accept answers with the accepted flag, getShortcutInfo returns the shortcut built above,
        // and any other method returns null.
        val inner = Class.forName("android.content.pm.IPinItemRequest")
        val proxy = Proxy.newProxyInstance(inner.classLoader, arrayOf(inner)) { _, method, _ ->
            when (method.name) {
                "isValid" -> true
                "accept" -> accepted
                "getShortcutInfo" -> shortcut
                else -> null
            }
        }
        // The request is built by reflection through its constructor that takes the proxied
        // interface and a request type; the intent then carries it the way the system does.
        val request = LauncherApps.PinItemRequest::class.java.getConstructor(inner, Int::class.javaPrimitiveType)
            .newInstance(proxy, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        return Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
    }

    @Test
    fun acceptsPinRequestsAtStartAndLater() {
        // The pin intent is the launch intent, and the listener is registered only after start.
        // The shortcutPinned event still arrives under that listener's id, so a pin accepted at
        // start is not lost before the page listens.
        val launcher = LauncherHarness.start(pinRequest(accepted = true))
        val pinned = launcher.listen("AppManager", "shortcutPinned")
        val event = launcher.await { it.optString("callbackId") == pinned && it.has("data") }!!.data()
        assertEquals("Call Mom", event.getString("label"))
        assertEquals("call-mom", event.getString("shortcutId"))
        val pinFailed = launcher.listen("AppManager", "shortcutPinFailed")
        // A later request arrives through newIntent on the running activity. The proxy's accept
        // returns false, which is reported as shortcutPinFailed with the shortcut's label in the
        // message.
        launcher.controller.newIntent(pinRequest(accepted = false))
        val failed = launcher.await { it.optString("callbackId") == pinFailed && it.has("data") }!!
        assertEquals("The system declined to pin \"Call Mom\".", failed.data().getString("message"))
    }

    @Test
    fun reportsPackageChangesAndFailedPinRequests() {
        val launcher = LauncherHarness.start()
        val listener = launcher.listen("AppManager", "installedAppsChanged")
        val pinFailed = launcher.listen("AppManager", "shortcutPinFailed")
        val launcherApps = RuntimeEnvironment.getApplication().getSystemService(LauncherApps::class.java)
        // The LauncherApps shadow tells registered callbacks about a new package, and the plugin
        // forwards that to the page as installedAppsChanged.
        shadowOf(launcherApps).notifyPackageAdded("org.example.new")
        assertNotNull(launcher.await { it.optString("callbackId") == listener && it.has("data") })
        // A confirm-pin intent with no request extra is answered with shortcutPinFailed; it is not
        // dropped silently.
        launcher.controller.newIntent(Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT))
        val failed = launcher.await { it.optString("callbackId") == pinFailed && it.has("data") }!!
        assertEquals("The shortcut request carried no shortcut.", failed.data().getString("message"))
        // Removing a shortcut of an unknown package fails.
        val remove = launcher.call("AppManager", "removeShortcut", JSONObject().put("packageName", "p").put("shortcutId", "s"))
        assertFalse(remove.getBoolean("success"))
    }

    @Test
    fun batterySignalAndThemeAnswerAndEmit() {
        val launcher = LauncherHarness.start()
        val app = RuntimeEnvironment.getApplication()
        // The broadcast is sticky, so the plugin can read it on demand. Battery level is level
        // divided by scale, 40 of 100 giving 0.4, and a charging status makes isCharging true.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val battery = launcher.call("DeviceBattery", "getBatteryStatus").data()
        assertEquals(0.4, battery.getDouble("batteryLevel"), 1e-6)
        assertTrue(battery.getBoolean("isCharging"))
        val batteryListener = launcher.listen("DeviceBattery", "batteryChange")
        // A newer sticky broadcast, 55 of 100, must reach the batteryChange listener as 0.55;
        // matching on the value as well as the id skips any earlier event on that id.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val change = launcher.await { it.optString("callbackId") == batteryListener && it.optJSONObject("data")?.optDouble("batteryLevel") == 0.55 }
        assertNotNull(change)

        // Only the presence of maxLevel is checked, since the signal values come from the shadow
        // Wi-Fi state.
        val signal = launcher.call("WifiSignal", "getSignal")
        assertTrue(signal.toString(), signal.getBoolean("success"))
        assertTrue(signal.data().has("maxLevel"))

        val themeListener = launcher.listen("WebViewTheme", "systemThemeChanged")
        // Switching to night qualifiers and delivering the new configuration to the activity
        // produces systemThemeChanged, and getSystemTheme then reports dark too.
        RuntimeEnvironment.setQualifiers("+night")
        launcher.controller.configurationChange(app.resources.configuration)
        val dark = launcher.await { it.optString("callbackId") == themeListener && it.has("data") }!!
        assertTrue(dark.data().getBoolean("dark"))
        assertTrue(launcher.call("WebViewTheme", "getSystemTheme").data().getBoolean("dark"))
    }

    @Test
    fun linkTransportNamesTheDeviceAndDerivesPairingCodes() {
        val launcher = LauncherHarness.start()
        // The device name is written to global settings after start, so the plugin reads it when
        // asked.
        Settings.Global.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.DEVICE_NAME, "Den TV")
        assertEquals("Den TV", launcher.call("LinkTransport", "getDeviceName").data().getString("name"))
        // A 64-hex-digit fingerprint, sent uppercased. The derived code is sixteen uppercase hex
        // digits in four groups, and two different tokens with the same fingerprint give different
        // codes.
        val fingerprint = "ab".repeat(32)
        fun code(token: String) = launcher.call("LinkTransport", "derivePairingCode",
            JSONObject().put("certificateSha256", fingerprint.uppercase()).put("token", token))
        val first = code("0".repeat(64)).data().getString("code")
        assertTrue(first, Regex("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}").matches(first))
        assertFalse(first == code("1".repeat(64)).data().getString("code"))
        // A fingerprint that is not hex is rejected with an error before any code is derived.
        val bad = launcher.call("LinkTransport", "derivePairingCode", JSONObject().put("certificateSha256", "xyz").put("token", "0".repeat(64)))
        assertEquals("Local service certificate fingerprint is invalid", bad.getJSONObject("error").getString("message"))
        // A host name given as ip fails the call; only the failure is checked.
        val badIp = launcher.call("LinkTransport", "request", JSONObject().put("ip", "peer.example").put("port", 443)
            .put("path", "/x").put("certificateSha256", fingerprint))
        assertFalse(badIp.getBoolean("success"))
    }

    @Test
    fun linkTransportRequestsReachOnlyThePinnedPeer() {
        val token = "c".repeat(64)
        // The peer listens on port 0, so its real port is read back with port(). It is given the
        // token that the requests send as a bearer header.
        val peer = LinkPeer(Files.createTempDirectory("peer"), token, 0).start()
        try {
            val launcher = LauncherHarness.start()
            fun request(pin: String) = launcher.call("LinkTransport", "request", JSONObject().put("ip", "127.0.0.1")
                .put("port", peer.port()).put("path", "/backups/saves/manifest").put("certificateSha256", pin)
                .put("headers", JSONObject().put("Authorization", "Bearer $token")))
            // Pinning the peer's own certificate fingerprint lets the request through with status
            // 200 and a JSON body listing files. Pinning a different fingerprint fails the call,
            // though host, port and token are unchanged.
            val answer = request(peer.certificateSha256())
            assertTrue(answer.toString(), answer.getBoolean("success"))
            assertEquals(200, answer.data().getInt("status"))
            assertTrue(JSONObject(answer.data().getString("body")).has("files"))
            assertFalse(request("0".repeat(64)).getBoolean("success"))
        } finally {
            // Closed in finally so the peer's server stops even when an assertion fails.
            peer.close()
        }
    }
}
