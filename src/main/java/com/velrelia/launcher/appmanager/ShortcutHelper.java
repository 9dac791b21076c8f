/*
 * Wraps single LauncherApps and EditorInfo calls in static methods, so callers can build
 * pinned-shortcut queries, launch shortcuts and set accepted content types through one place.
 */
package com.velrelia.launcher.appmanager;

import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.inputmethod.EditorInfo;

/** Isolierte Aufrufe von LauncherApps- und EditorInfo-APIs. */
public abstract class ShortcutHelper {
    public static LauncherApps.ShortcutQuery createShortcutQuery() {
        return new LauncherApps.ShortcutQuery();
    }

    public static LauncherApps.ShortcutQuery withQueryFlags(LauncherApps.ShortcutQuery query) {
        // Replaces any flags already on the query with pinned-only matching; the setter returns
        // the same query object.
        return query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
    }

    public static void noop() {}

    public static void startShortcut(LauncherApps apps, String packageName,
                                     String shortcutId, Bundle options,
                                     UserHandle user) {
        // The source bounds argument is null, so no launch origin rectangle is given.
        apps.startShortcut(packageName, shortcutId, null, options, user);
    }

    public static void setContentMimeTypes(EditorInfo target, String[] values) {
        // Assigns the array itself, so later changes to values show through target.
        target.contentMimeTypes = values;
    }
}
