/*
 * Turns Android shortcut-pin requests into plugin listener events, and answers plugin calls to
 * launch or unpin a shortcut by resolving or rejecting them. handlePinRequest runs without a
 * plugin call, so it reports each outcome as either a shortcutPinned or a shortcutPinFailed event.
 * pinnedShortcutRows asks the platform for the current user's pinned shortcuts and builds sorted
 * rows for the plugin; as a side effect it refreshes pinnedPackages, which holds nothing until
 * that method has run. Below Android 8 every method fails or returns empty before it reaches the
 * LauncherApps service.
 */
package com.velrelia.launcher.appmanager

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Build
import android.os.Process
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

/** Hosts shortcuts pinned to this launcher through Android's shortcut pinning. */
internal class PinnedShortcuts(
    private val context: Context,
    private val notifyListeners: (String, JSObject, Boolean) -> Unit,
) {
    /** Applications that currently have at least one pinned shortcut. */
    @Volatile
    var pinnedPackages: Set<String> = emptySet()
        private set

    /**
     * Reports shortcut-pinning problems through both the logs and the plugin's listener event.
     */
    private fun reportPinFailure(message: String) {
        Log.e(TAG, message)
        // This is the only way a failure leaves handlePinRequest, because there is no PluginCall
        // to reject.
        notifyListeners(
            EVENT_SHORTCUT_PIN_FAILED,
            JSObject().apply { put("message", message) },
            true,
        )
    }

    /** Returns the shortcut's non-blank label when it has one. */
    private fun shortcutLabel(shortcut: ShortcutInfo): String? =
        shortcut.shortLabel
            ?.toString()
            ?.trim()
            ?.takeIf { label -> label.isNotEmpty() }

    /** Accepts an Android shortcut pinning request. */
    fun handlePinRequest(intent: Intent) {
        // getPinItemRequest and PinItemRequest exist only from API 26, so older devices get a
        // failure event at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            reportPinFailure("Pinned shortcuts need Android 8 or later.")
            return
        }
        val request =
            try {
                // Any exception from reading the request becomes a failure event instead of
                // reaching the caller.
                context.launcherApps().getPinItemRequest(intent)
            } catch (error: Exception) {
                reportPinFailure("Could not read the shortcut request: ${error.message}")
                return
            }
        if (request == null) {
            reportPinFailure("The shortcut request carried no shortcut.")
            return
        }
        // A widget request has no shortcutInfo to pin, so it is refused before validity is
        // checked.
        if (request.requestType != LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
            reportPinFailure("Only shortcuts can be pinned, not widgets.")
            return
        }
        // A request that is no longer valid cannot be accepted, so it is refused before
        // shortcutInfo is read.
        if (!request.isValid) {
            reportPinFailure("The shortcut request has expired. Add it again from the app.")
            return
        }
        val shortcut = request.shortcutInfo
        if (shortcut == null) {
            reportPinFailure("The shortcut request carried no shortcut.")
            return
        }
        // A whitespace-only label counts as missing, e.g. "  " trims to "" and is refused before
        // accept(), which keeps the labels that pinnedShortcutRows requires.
        val label = shortcutLabel(shortcut)
        if (label == null) {
            reportPinFailure(
                "The shortcut ${shortcut.`package`}/${shortcut.id} has no label.",
            )
            return
        }
        // accept() does the actual pinning, and the success event is sent only after it returns
        // true.
        val accepted = request.accept()
        if (!accepted) {
            reportPinFailure("The system declined to pin \"$label\".")
            return
        }
        // The payload carries the same packageName and shortcutId that launchShortcut and
        // removeShortcut expect back.
        notifyListeners(
            EVENT_SHORTCUT_PINNED,
            JSObject().apply {
                put("packageName", shortcut.`package`)
                put("shortcutId", shortcut.id)
                put("label", label)
            },
            true,
        )
    }

    /**
     * Launches a pinned shortcut on the requested display.
     */
    fun launchShortcut(call: PluginCall) {
        val packageName = call.getString("packageName")
        val shortcutId = call.getString("shortcutId")
        // Parameters are checked before the version, so a call with a missing field gets this
        // message even on old Android.
        if (packageName.isNullOrBlank() || shortcutId.isNullOrBlank()) {
            call.reject("packageName and shortcutId are required.")
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Pinned shortcuts need Android 8 or later.")
            return
        }
        val options = launchOptions(call.getInt("displayId"))
        try {
            // Passes null source bounds and starts the shortcut as the current user; a throw
            // rejects the call and skips the resolve below.
            context.launcherApps().startShortcut(
                packageName,
                shortcutId,
                null,
                options,
                Process.myUserHandle(),
            )
        } catch (error: Exception) {
            call.reject("Failed to start shortcut $packageName/$shortcutId: ${error.message}", error)
            return
        }
        call.resolve(JSObject().apply { put("launched", true) })
    }

    /** Lists shortcuts pinned by this launcher with labels and resolved icons. */
    fun pinnedShortcutRows(icons: ListedIcons): List<JSObject> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pinnedPackages = emptySet()
            return emptyList()
        }
        val launcherApps = context.launcherApps()
        // Without shortcut-host permission the query is not attempted: rows come back empty and
        // pinnedPackages is cleared.
        if (!launcherApps.hasShortcutHostPermission()) {
            pinnedPackages = emptySet()
            return emptyList()
        }
        val shortcuts =
            launcherApps.getShortcuts(
                LauncherApps.ShortcutQuery()
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED),
                Process.myUserHandle(),
            ) ?: emptyList()
        // The HashSet collapses duplicates, e.g. three shortcuts from one package give a single
        // entry.
        pinnedPackages = shortcuts.mapTo(HashSet()) { it.`package` }

        // The screen density picks the icon resolution that getShortcutIconDrawable returns.
        val density = context.resources.displayMetrics.densityDpi
        // Newest change first, e.g. timestamps 100, 300, 200 come out in the order 300, 200, 100.
        return shortcuts.sortedByDescending { it.lastChangedTimestamp }.map { shortcut ->
            JSObject().apply {
                // A pinned shortcut with a blank label throws IllegalStateException, and that
                // aborts the whole list instead of skipping the row.
                put("label", checkNotNull(shortcutLabel(shortcut)) { "Pinned shortcut ${shortcut.`package`}/${shortcut.id} has no label" })
                put("packageName", shortcut.`package`)
                put("shortcutId", shortcut.id)
                shortcut.activity?.className?.let { put("activityName", it) }
                // The icon key has the form "package#id", and the lambda that loads the drawable
                // is handed over unrun; iconPath is added only when path returns non-null.
                icons.path(
                    "${shortcut.`package`}#${shortcut.id}",
                    shortcut.lastChangedTimestamp,
                ) { launcherApps.getShortcutIconDrawable(shortcut, density) }
                    ?.let { put("iconPath", it) }
            }
        }
    }

    /** Unpins one shortcut if this launcher still hosts it. */
    fun removeShortcut(call: PluginCall) {
        val packageName = call.getString("packageName")
        val shortcutId = call.getString("shortcutId")
        if (packageName.isNullOrBlank() || shortcutId.isNullOrBlank()) {
            call.reject("packageName and shortcutId are required.")
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Pinned shortcuts need Android 8 or later.")
            return
        }
        try {
            val launcherApps = context.launcherApps()
            val user = Process.myUserHandle()
            // Asks only for this package's pinned shortcuts, because pinShortcuts below works per
            // package.
            val shortcuts =
                launcherApps
                    .getShortcuts(
                        LauncherApps.ShortcutQuery()
                            .setPackage(packageName)
                            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED),
                        user,
                    )
                    .orEmpty()
            // pinShortcuts replaces a package's whole pinned set, so removing one means re-pinning
            // the rest, e.g. pinned a, b, c with shortcutId b gives retained a, c.
            val retained =
                shortcuts
                    .map { shortcut -> shortcut.id }
                    .filterNot { id -> id == shortcutId }
            // Equal sizes mean the id was not among the pinned ones, so nothing would change.
            if (retained.size == shortcuts.size) {
                call.reject("Shortcut $packageName/$shortcutId is not pinned by this launcher.")
                return
            }
            launcherApps.pinShortcuts(packageName, retained, user)
        } catch (error: Exception) {
            call.reject("Failed to remove shortcut $packageName/$shortcutId: ${error.message}", error)
            return
        }
        call.resolve(JSObject().apply { put("removed", true) })
    }

    /**
     * TAG and both event names are shared by every log and notifyListeners call in the class.
     */
    companion object {
        private const val TAG = "AppManager"
        private const val EVENT_SHORTCUT_PINNED = "shortcutPinned"
        private const val EVENT_SHORTCUT_PIN_FAILED = "shortcutPinFailed"
    }
}

/** Platform shortcut service for this process. */
fun Context.launcherApps(): LauncherApps =
    getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
