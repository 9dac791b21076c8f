/*
 * Bridges a web layer to the Android package manager: it lists launchable apps with cached icon
 * files, launches apps or their app info pages, starts uninstalls, and forwards shortcut and
 * intent calls to PinnedShortcuts and IntentLauncher. load creates those helpers and queues
 * watchInstalledApps on the single-thread executor, so the callback registration and every
 * listApps run happen one after another off the main thread. A LauncherApps callback and
 * configuration changes both emit the installedAppsChanged event, which tells the web layer its
 * list is stale. The destroyed flag and the callback field are guarded by callbackLock, so
 * handleOnDestroy and a queued registration cannot both leave a callback registered.
 */
package com.velrelia.launcher.appmanager

import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.provider.Settings

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray

/**
 * An application manager to list, launch, inspect and uninstall installed apps.
 */
@CapacitorPlugin(name = "AppManager")
class AppManagerPlugin : Plugin() {

    /** Runs app listing and callback registration off the main thread. */
    private val listExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Watches package add, remove, change, and availability changes. */
    private var packageCallback: LauncherApps.Callback? = null

    /**
     * Guards destroyed and packageCallback together, so registration and teardown always see a
     * consistent pair.
     */
    private val callbackLock = Any()
    /**
     * Set by handleOnDestroy and cleared by load; a queued watchInstalledApps that runs after
     * destroy sees it and returns without registering.
     */
    @Volatile private var destroyed = false
    /**
     * Locale tags and density of the configuration at the last listing or watch start;
     * handleOnConfigurationChanged compares against them because localized labels and
     * density-keyed icon files depend on both.
     */
    @Volatile private var listedLocales = ""
    @Volatile private var listedDensity = 0

    /**
     * Assigned in load; reading it before load runs throws, as with any lateinit property.
     */
    internal lateinit var pinnedShortcuts: PinnedShortcuts
    private lateinit var intents: IntentLauncher

    /**
     * The event carries no data, so listeners must call listApps to get the new list.
     */
    internal fun installedAppsChanged() {
        notifyListeners(EVENT_INSTALLED_APPS_CHANGED, JSObject())
    }

    /**
     * Lists all the launchable apps installed on the device and resolves the call with them.
     * @param call the Capacitor plugin call
     */
    private fun listAppsBlocking(call: PluginCall) {
        val pm = context.packageManager
        // Matches every activity declaring MAIN with the LAUNCHER category, the entries a home
        // screen shows.
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        val resolvedActivities = queryLaunchableActivities(pm, mainIntent)
        val appList: JSONArray = JSArray()
        val listedIcons = ListedIcons(context)
        // Pinned shortcut rows go first in the array, ahead of the sorted apps, and share this
        // ListedIcons instance, so any icon paths they take count as listed before discardUnlisted
        // runs.
        pinnedShortcuts.pinnedShortcutRows(listedIcons).forEach(appList::put)
        // Drops this app's own activities, loads each label once, and sorts by the lowercased
        // label, e.g. "apple" before "Banana".
        val resolveInfoList = resolvedActivities
            .filter { info -> info.activityInfo.packageName != context.packageName }
            .map { info ->
                Pair(
                    info,
                    info.loadLabel(pm).toString()
                )
            }
            .sortedBy { entry ->
                entry.second.lowercase()
            }

        for ((info, label) in resolveInfoList) {
            val pkg = info.activityInfo.packageName

            val appJson = JSObject()
            appJson.put("label", label)
            appJson.put("packageName", pkg)
            appJson.put("activityName", info.activityInfo.name)

            // Version and permission data are optional: a package removed between the query and
            // this call gives null, and the entry keeps only its label, names and possibly an
            // icon.
            val packageInfo = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
                } else {
                    pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
                }
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }

            // Keys the icon file by package/activity plus last update time, so an app update
            // yields a new file; loadIcon runs only when that file is missing. With no package
            // info the time is 0.
            listedIcons.path(
                "$pkg/${info.activityInfo.name}",
                packageInfo?.lastUpdateTime ?: 0L,
            ) { info.loadIcon(pm) }?.let { appJson.put("iconPath", it) }

            if (packageInfo != null) {
                val permissions = JSArray()
                // requestedPermissions is null when the app declares none; an empty array is sent
                // then.
                packageInfo.requestedPermissions?.forEach { permissions.put(it) }
                appJson.put("requestedPermissions", permissions)
                appJson.put("versionName", packageInfo.versionName)
                // From P, longVersionCode also carries the major version in its upper bits; older
                // releases only offer the int code.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
                appJson.put("versionCode", versionCode)
            }

            appList.put(appJson)
        }
        // Runs after every entry has called path, so each stored icon this listing did not use is
        // deleted.
        listedIcons.discardUnlisted()
        // Records the configuration this list was built under, so a later change can be detected.
        rememberListedConfiguration(context.resources.configuration)

        val result = JSObject()
        result.put("apps", appList)
        call.resolve(result)
    }

    private fun rememberListedConfiguration(configuration: Configuration) {
        listedLocales = configuration.locales.toLanguageTags()
        listedDensity = configuration.densityDpi
    }

    private fun watchInstalledApps() {
        // Holding the lock across the check and the registration means destroy either finds the
        // stored callback or sets destroyed first.
        synchronized(callbackLock) {
            // At most one callback is registered at a time; a repeat call does nothing while one
            // exists.
            if (destroyed || packageCallback != null) return
            // Sets the baseline before any listing, so a configuration change before the first
            // listApps is compared with real values.
            rememberListedConfiguration(context.resources.configuration)
            // Events for other user profiles are ignored; only the user running this process
            // counts.
            val owner = Process.myUserHandle()
            val callback = object : LauncherApps.Callback() {
                override fun onPackageAdded(packageName: String, user: UserHandle) {
                    if (user == owner) installedAppsChanged()
                }

                override fun onPackageRemoved(packageName: String, user: UserHandle) {
                    if (user == owner) installedAppsChanged()
                }

                override fun onPackageChanged(packageName: String, user: UserHandle) {
                    if (user == owner) installedAppsChanged()
                }

                override fun onPackagesAvailable(
                    packageNames: Array<out String>,
                    user: UserHandle,
                    replacing: Boolean,
                ) {
                    if (user == owner) installedAppsChanged()
                }

                override fun onPackagesUnavailable(
                    packageNames: Array<out String>,
                    user: UserHandle,
                    replacing: Boolean,
                ) {
                    if (user == owner) installedAppsChanged()
                }

                override fun onShortcutsChanged(
                    packageName: String,
                    shortcuts: MutableList<ShortcutInfo>,
                    user: UserHandle,
                ) {
                    // Shortcut changes matter only if the package already has a shortcut pinned
                    // here or the new set contains a pinned one; other shortcut changes are
                    // ignored.
                    if (user == owner && (
                            packageName in pinnedShortcuts.pinnedPackages ||
                                shortcuts.any { shortcut -> shortcut.isPinned }
                            )
                    ) {
                        installedAppsChanged()
                    }
                }
            }
            // Callbacks are delivered on the main looper, not on the executor thread.
            context.launcherApps().registerCallback(callback, Handler(Looper.getMainLooper()))
            packageCallback = callback
        }
    }

    public override fun handleOnConfigurationChanged(newConfig: Configuration) {
        super.handleOnConfigurationChanged(newConfig)
        // Fires the event only when locale or density differs from the recorded values, e.g. a
        // rotation that keeps both does nothing.
        if (newConfig.locales.toLanguageTags() != listedLocales ||
            newConfig.densityDpi != listedDensity
        ) {
            rememberListedConfiguration(newConfig)
            installedAppsChanged()
        }
    }

    public override fun handleOnDestroy() {
        // The callback is taken and cleared under the lock but unregistered outside it; setting
        // destroyed in the same block stops a queued watchInstalledApps from registering
        // afterwards.
        val callback = synchronized(callbackLock) {
            destroyed = true
            packageCallback.also {
                packageCallback = null
            }
        }
        callback?.let(context.launcherApps()::unregisterCallback)
        // Already queued tasks still run; the executor accepts no new ones.
        listExecutor.shutdown()
        super.handleOnDestroy()
    }

    public override fun handleOnNewIntent(intent: Intent) {
        // Handles pin requests that arrive while the activity is already running; load handles the
        // request that started the activity.
        if (intent.action == LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT) {
            pinnedShortcuts.handlePinRequest(intent)
        }
    }

    /**
     * Respond to web layer request to launch an app by its package name.
     * @param call the Capacitor plugin call
     */
    @PluginMethod
    fun launchApp(call: PluginCall) {
        val packageName = call.getString("packageName", null)
        // A missing or blank packageName is rejected before any system call.
        if (packageName.isNullOrBlank()) {
            call.reject("packageName is required.")
            return
        }

        // Null for packages that are not installed or have no launcher entry.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            call.reject("No launch intent found for package: $packageName")
            return
        }

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // displayId is optional; launchOptions returns null when it is absent or the release
            // is older than O, leaving the display choice to the system.
            context.startActivity(launchIntent, launchOptions(call.getInt("displayId", null)))
            val result = JSObject()
            result.put("launched", true)
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Could not launch $packageName: ${e.message}", e)
        }
    }

    /** Launches a pinned shortcut. */
    @PluginMethod
    fun launchShortcut(call: PluginCall) = pinnedShortcuts.launchShortcut(call)

    /**
     * Respond to web layer request to list all the apps installed on the device.
     * @param call the Capacitor plugin call
     */
    @PluginMethod
    fun listApps(call: PluginCall) {
        // Listing queries every package and may write icon files, so it runs on the executor;
        // calls queue and complete in order.
        listExecutor.execute {
            try {
                listAppsBlocking(call)
            } catch (e: Exception) {
                call.reject("Failed to list apps: ${e.message}", e)
            }
        }
    }

    override fun load() {
        // Clears destroyed first so a reload after handleOnDestroy can register a callback again.
        synchronized(callbackLock) { destroyed = false }
        pinnedShortcuts = PinnedShortcuts(context) { eventName, data, retainUntilConsumed ->
            notifyListeners(eventName, data, retainUntilConsumed)
        }
        intents = IntentLauncher(context)
        // Registration is queued on the same executor as listings, so it runs before any listApps
        // issued after load.
        listExecutor.execute {
            if (!destroyed) watchInstalledApps()
        }
        // A pin request that launched the activity is handled once, then the intent becomes a
        // plain MAIN intent without the request extra so a later load does not handle it again.
        val pinRequest = activity
            ?.intent
            ?.takeIf { it.action == LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT }
        if (pinRequest != null) {
            pinnedShortcuts.handlePinRequest(pinRequest)
            pinRequest.action = Intent.ACTION_MAIN
            pinRequest.removeExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
        }
    }

    /**
     * Response sent from the web layer to open the apps info page on settings app.
     * @param call the Capacitor plugin call
     */
    @PluginMethod
    fun openAppInfo(call: PluginCall) {
        val packageName = call.getString("packageName", null)
        if (packageName.isNullOrBlank()) {
            call.reject("packageName is required.")
            return
        }

        try {
            // Opens the system app details screen for the package named in the package: URI.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, launchOptions(call.getInt("displayId", null)))
            call.resolve()
        } catch (e: Exception) {
            call.reject("Could not open app info: ${e.message}", e)
        }
    }

    /** Removes a pinned shortcut. */
    @PluginMethod
    fun removeShortcut(call: PluginCall) = pinnedShortcuts.removeShortcut(call)

    /** Sends the intent described by the call. */
    @PluginMethod
    fun sendIntentNative(call: PluginCall) = intents.sendIntentNative(call)

    /**
     * Response sent from the web layer to uninstall an app by package name.
     * @param call the Capacitor plugin call
     */
    @PluginMethod
    fun uninstallApp(call: PluginCall) {
        val packageName = call.getString("packageName", null)
        if (packageName.isNullOrBlank()) {
            call.reject("Must provide a packageName")
            return
        }

        try {
            // ACTION_DELETE hands confirmation to the system; success only means the screen
            // started, not that the app was removed.
            val intent = Intent(Intent.ACTION_DELETE)
            intent.data = Uri.parse("package:$packageName")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            val result = JSObject()
            result.put("success", true)
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Failed to start uninstall intent: ${e.message}")
        }
    }

    companion object {
        /**
         * Event name that web listeners subscribe to.
         */
        private const val EVENT_INSTALLED_APPS_CHANGED = "installedAppsChanged"
    }

}
