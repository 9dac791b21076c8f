/*
 * Two release-dependent helpers for the plugin: one queries the activities matching an intent, the
 * other builds launch options that target a display.
 */
@file:JvmName("AppManagerPluginKt")

package com.velrelia.launcher.appmanager

import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle

/**
 * From Tiramisu the query passes ResolveInfoFlags.of(0) as flags. Older releases use the deprecated int overload
 * with no flags.
 */
fun queryLaunchableActivities(
    packageManager: PackageManager,
    intent: Intent,
): List<ResolveInfo> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Zero flags means the query applies no extra match filters.
        packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
    } else {
        @Suppress("DEPRECATION")
        packageManager.queryIntentActivities(intent, 0)
    }

/**
 * Returns null, meaning default options, when no display is given or the release is older than O,
 * which lacks setLaunchDisplayId.
 */
fun launchOptions(displayId: Int?): Bundle? =
    if (displayId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle()
    } else {
        null
    }
