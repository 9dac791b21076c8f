package com.velrelia.launcher.appmanager

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.xmlpull.v1.XmlPullParser

/**
 * Native start-an-activity path behind `sendIntentNative`: building the
 * intent (component/package, category, type/data normalisation), serving an
 * untyped [UntypedFileProvider] URI when the target's filter rejects the typed
 * document, typing extras (including the `bool` / `long` / `float` parsers and
 * the RetroArch `LIBRETRO` core resolution), reading the `companionGrantUris`
 * string list, assembling the `ClipData`/grant bundle, and the
 * `ActivityNotFoundException` → filter-matched action fallback.
 */
class IntentLauncher(private val context: Context) {

    @Suppress("ReturnCount", "NestedBlockDepth")
    fun sendIntentNative(call: PluginCall) {
        val action = call.getString("action", null) ?: Intent.ACTION_VIEW
        val packageName = call.getString("packageName", null)
        val className = call.getString("className", null)
        val data = call.getString("data", null)
        val mimeType = call.getString("mimeType", null)
        val category = call.getString("category", null)
        val extras = call.getObject("extras", null)
        val flags = call.getInt("flags", null) ?: 0
        // A content:// URI the target gets read access to.
        val grantUri = call.getString("grantUri", null)
        // Companion files riding along on the same Intent (a CUE sheet's BIN,
        // an MDS's MDF): the same read grant each.
        val companionGrantUris = try {
            // A missing array gives an empty list. Entries that cannot be read as strings reject
            // the whole call.
            call.getArray("companionGrantUris")?.toList<Any?>().orEmpty()
                .map { it as? String ?: throw IllegalArgumentException("not a string: $it") }
        } catch (e: Exception) {
            call.reject("companionGrantUris must be a list of URIs", e)
            return
        }
        // Every companion entry has to be a content:// URI.
        val badGrantUri = companionGrantUris.firstOrNull { !it.startsWith("content://") }
        // This check runs before the packageName check, so a bad companion is reported first.
        if (badGrantUri != null) {
            call.reject("companionGrantUris holds a URI that is not content://: $badGrantUri")
            return
        }

        if (packageName.isNullOrBlank()) {
            call.reject("packageName is required.")
            return
        }

        val intent = Intent(action)
        // With a class name the intent is explicit. Without one it is only limited to the package,
        // and resolution picks the activity.
        if (!className.isNullOrBlank()) {
            intent.setClassName(packageName, className)
        } else {
            intent.setPackage(packageName)
        }
        if (!category.isNullOrBlank()) {
            intent.addCategory(category)
        }
        // Intent.setData clears the type and setType clears the data, so when both are given they
        // have to be set together here.
        if (!data.isNullOrBlank() && !mimeType.isNullOrBlank()) {
            intent.setDataAndType(Uri.parse(data), mimeType)
        } else if (!data.isNullOrBlank()) {
            intent.data = Uri.parse(data)
        } else if (!mimeType.isNullOrBlank()) {
            intent.type = mimeType
        }
        if (flags != 0) {
            intent.addFlags(flags)
        }
        // Added after the caller's flags, so it is always set. Starting an activity from a
        // non-Activity context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // When a named target with no MIME type rejects the typed content://
        // document but accepts an untyped UntypedFileProvider URI for it,
        // hand it the untyped one instead.
        val servedUri = try {
            // A failure here rejects the call. That includes a document with no display name,
            // which throws in displayNameOf. Nothing is launched.
            servedUntypedIfRequired(intent, packageName, className, mimeType)
        } catch (e: Exception) {
            call.reject("Could not serve the game file to $packageName: ${e.message}", e)
            return
        }
        if (servedUri != null) {
            intent.data = servedUri
        }

        // Primary grant: the untyped view, else the caller-supplied grantUri,
        // else an intent.data that is already content://.
        var primaryGrant = when {
            servedUri != null -> servedUri
            !grantUri.isNullOrBlank() -> {
                if (!grantUri.startsWith("content://")) {
                    call.reject("grantUri is not a content:// URI: $grantUri")
                    return
                }
                Uri.parse(grantUri)
            }
            !data.isNullOrBlank() && data.startsWith("content://") -> Uri.parse(data)
            else -> null
        }

        // Extras. Each entry arrives as { name → { value, type } }; type is
        // the android.content.Intent primitive: "string" (the default),
        // "int", "bool", "long", "float", "uri", or "stringArray".
        //
        // A RetroArch LIBRETRO value that is not an absolute path names a core
        // in the app's own cores directory; without an explicit CONFIGFILE
        // extra, the conventional per-package config path is added.
        extras?.keys()?.forEach { key ->
            val extraObj = extras.getJSObject(key) ?: return@forEach
            // An entry without a value is skipped silently, not rejected.
            val value = extraObj.getString("value") ?: return@forEach
            val type = extraObj.getString("type") ?: "string"

            // An absolute LIBRETRO path skips this branch and is stored as an ordinary typed
            // extra.
            if (packageName.startsWith("com.retroarch") && key == "LIBRETRO" && !value.startsWith("/")) {
                val corePath = try {
                    val info = context.packageManager.getApplicationInfo(packageName, 0)
                    "${info.dataDir}/cores/"
                } catch (e: Exception) {
                    call.reject("Could not find $packageName to resolve its LIBRETRO core: ${e.message}", e)
                    return
                }
                // Worked example: "snes9x" becomes "<dataDir>/cores/snes9x_libretro_android.so".
                // "snes9x_libretro.so" is only prefixed with the cores directory.
                val fullCorePath = if (value.endsWith("_libretro_android.so") || value.endsWith("_libretro.so")) {
                    corePath + value
                } else {
                    corePath + value + "_libretro_android.so"
                }
                intent.putExtra(key, fullCorePath)
                // This checks the incoming extras, not the intent, so an explicit CONFIGFILE is
                // never overwritten, whatever the key order.
                if (!extras.has("CONFIGFILE")) {
                    intent.putExtra(
                        "CONFIGFILE",
                        "/storage/emulated/0/Android/data/$packageName/files/retroarch.cfg"
                    )
                }
            } else {
                // Type decides the Intent receiver. Malformed input is
                // rejected loudly.
                when (type) {
                    "int" -> {
                        // toIntOrNull also returns null on overflow ("2147483648") and on an empty
                        // value, so both are rejected.
                        value.toIntOrNull()?.let { intent.putExtra(key, it) } ?: run {
                            call.reject("Extra '$key' is not an integer: $value")
                            return
                        }
                    }
                    "bool" -> {
                        // The match is case-sensitive: "True", "1" or "yes" is rejected.
                        if (value == "true" || value == "false") {
                            intent.putExtra(key, value.toBoolean())
                        } else {
                            call.reject("Extra '$key' is not a boolean: $value")
                            return
                        }
                    }
                    "long" -> {
                        value.toLongOrNull()?.let { intent.putExtra(key, it) } ?: run {
                            call.reject("Extra '$key' is not a long: $value")
                            return
                        }
                    }
                    "float" -> {
                        value.toFloatOrNull()?.let { intent.putExtra(key, it) } ?: run {
                            call.reject("Extra '$key' is not a float: $value")
                            return
                        }
                    }
                    "uri" -> intent.putExtra(key, Uri.parse(value))
                    "stringArray" -> intent.putExtra(key, value.split(",").map { it.trim() }.toTypedArray())
                    else -> intent.putExtra(key, value)
                }
                // A content:// string or uri extra becomes the primary grant
                // when there is none yet.
                if ((type == "string" || type == "uri") && primaryGrant == null && value.startsWith("content://")) {
                    primaryGrant = Uri.parse(value)
                }
            }
        }

        // Grants ride ClipData, the primary grant first under the label "ROM",
        // and each URI also gets an explicit read grant. With companion URIs,
        // the parent directories of tree documents are granted for listing.
        val grantUris = companionGrantUris.map { Uri.parse(it) }.filter { it != primaryGrant }
        val allGrants = (primaryGrant?.let { listOf(it) } ?: emptyList()) + grantUris
        if (allGrants.isNotEmpty()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val clip = intent.clipData
                ?: ClipData.newRawUri("ROM", allGrants[0])
                    .also { intent.clipData = it }
            // These are the grants after the first. Worked example: three grants put items 2 and 3
            // after the "ROM" item.
            val clipRest = when {
                allGrants.size - 1 == 1 -> listOf(allGrants.last())
                allGrants.size - 1 > 1 -> allGrants.subList(1, allGrants.size)
                else -> emptyList()
            }
            for (restUri in clipRest) {
                clip.addItem(ClipData.Item(restUri))
            }
            // The explicit grant to the package does not depend on the clip flag reaching the
            // launched activity.
            for (pickUri in allGrants) {
                try {
                    // A failed grant would launch the target with a URI it
                    // cannot open, so it fails the call.
                    context.grantUriPermission(
                        packageName,
                        pickUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    call.reject(
                        "Could not give $packageName read access to $pickUri: ${e.message}",
                        e
                    )
                    return
                }
            }

            // Listing grants are only an extra. A failure is logged and the launch goes on.
            if (grantUris.isNotEmpty()) {
                for (siblingUri in parentChildrenUris(allGrants)) {
                    try {
                        context.grantUriPermission(
                            packageName,
                            siblingUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not give $packageName listing access to $siblingUri: ${e.message}")
                    }
                }
            }
        }

        val opts = launchOptions(call.getInt("displayId", null))

        try {
            context.startActivity(intent, opts)
            val ret = JSObject()
            ret.put("success", true)
            call.resolve(ret)
        } catch (e: ActivityNotFoundException) {
            // Retry with an action/category pair the target's own manifest
            // declares; without one, the original failure stands.
            val fallbackIntent = filterMatchedFallbackIntent(intent, packageName, className)
            if (fallbackIntent != null) {
                try {
					Log.i(
						TAG,
						"Retrying $packageName/$className with filter-matched action " +
							"${fallbackIntent.action} after strict intent rejection",
					)
                    context.startActivity(fallbackIntent, opts)
                    val ret = JSObject()
                    ret.put("success", true)
                    call.resolve(ret)
                } catch (e2: Exception) {
                    call.reject("Failed to start activity: ${e2.message}", e2)
                }
            } else {
                call.reject("Failed to start activity: ${e.message}", e)
            }
        } catch (e: Exception) {
            call.reject("Failed to start activity: ${e.message}", e)
        }
    }

    /**
     * Fallback for a strictly rejected launch of a named, exported activity
     * that carries no data or type: tries the action/category pairs of the
     * target's own data-less intent filters, `.action.LAUNCH` actions first,
     * then MAIN/LAUNCHER, then the rest, skipping the pair already sent, and
     * returns the first one that resolves to the target.
     */
    private fun filterMatchedFallbackIntent(
        intent: Intent,
        packageName: String,
        className: String?,
    ): Intent? {
        // A retry only applies to an explicit component with no data or type. With data, changing
        // the action alone could not fix the match.
        if (className.isNullOrBlank() || intent.data != null || intent.type != null) return null
        val targetActivity = targetActivityInfo(packageName, className)
            ?: return null
        // A non-exported activity cannot be started by another app, so no retry is tried.
        if (!targetActivity.exported) return null

        val activityFilters = nonDataActivityFilters(packageName, className)
        if (activityFilters.isEmpty()) return null

        // (rank, action, category)
        val candidates = mutableListOf<Triple<Int, String, String?>>()
        for (filter in activityFilters) {
            for (action in filter.actions) {
                // MAIN with LAUNCHER keeps LAUNCHER. Otherwise DEFAULT is used if the filter
                // declares it, else no category.
                val category = when {
                    action == Intent.ACTION_MAIN &&
                        filter.categories.contains(Intent.CATEGORY_LAUNCHER) ->
                        Intent.CATEGORY_LAUNCHER
                    filter.categories.contains(Intent.CATEGORY_DEFAULT) ->
                        Intent.CATEGORY_DEFAULT
                    else -> null
                }
                val rank = when {
                    action.endsWith(".action.LAUNCH") -> 0
                    action == Intent.ACTION_MAIN && category == Intent.CATEGORY_LAUNCHER -> 1
                    else -> 2
                }
                candidates.add(Triple(rank, action, category))
            }
        }
        val seen = HashSet<Pair<String, String?>>()
        // sortedBy is stable, so manifest order holds within a rank. The seen set keeps only the
        // lowest-ranked copy of each action/category pair.
        val orderedCandidates = candidates
            .sortedBy { it.first }
            .filter { seen.add(Pair(it.second, it.third)) }

        val originalCategories = intent.categories ?: emptySet<String>()

        for (candidate in orderedCandidates) {
            val action = candidate.second
            val category = candidate.third
            val candidateCategories = if (category == null) {
                emptySet<String>()
            } else {
                setOf(category)
            }
            // This skips the pair that just failed.
            if (action == intent.action && candidateCategories == originalCategories) {
                continue
            }
            val retry = Intent(intent).apply {
                setAction(action)
                // The categories are copied first, because removing them while iterating the live
                // set would fail.
                categories?.toList()?.forEach { removeCategory(it) }
                if (category != null) addCategory(category)
            }
            if (matchesTargetFilters(retry, packageName, className)) return retry
        }
        return null
    }

    private fun matchesTargetFilters(
        intent: Intent,
        packageName: String,
        className: String
    ): Boolean {
        // Scoped to the package only, the intent must resolve to the named activity.
        val query = Intent(intent).apply {
            // Without the component, the query goes through filter matching instead of naming the
            // activity directly.
            component = null
            setPackage(packageName)
        }
        return queryLaunchableActivities(context.packageManager, query)
            .any { it.activityInfo.name == className }
    }

    /**
     * The target activity's (or alias's) intent filters that declare no
     * `<data>`, read from the package's manifest; empty on any failure.
     */
    private fun nonDataActivityFilters(
        packageName: String,
        className: String,
    ): List<DeclaredFilter> {
        val parser = try {
            // Any failure to open the target's manifest yields no filters, which means no retry.
            context.createPackageContext(packageName, 0)
                .assets
                .openXmlResourceParser("AndroidManifest.xml")
        } catch (e: Exception) {
            return emptyList()
        }

        val filters = mutableListOf<DeclaredFilter>()
        try {
            // -1 means "not inside the target". Recording depths lets an end tag be matched to its
            // own start tag rather than to a nested one.
            var targetDepth = -1
            var filterDepth = -1
            var inTargetFilter = false
            var hasData = false
            var manifestPackage = packageName
            val actions = mutableListOf<String>()
            val categories = LinkedHashSet<String>()
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "manifest" -> {
                            // Relative class names resolve against the manifest's package
                            // attribute, falling back to the requested package.
                            manifestPackage = parser.getAttributeValue(null, "package") ?: packageName
                        }
                        "activity", "activity-alias" -> {
                            val name = parser.getAttributeValue(ANDROID_NS, "name")
                            if (resolveManifestClassName(manifestPackage, name) == className) {
                                targetDepth = parser.depth
                            }
                        }
                        "intent-filter" -> {
                            if (targetDepth >= 0) {
                                inTargetFilter = true
                                filterDepth = parser.depth
                                actions.clear()
                                categories.clear()
                                hasData = false
                            }
                        }
                        "action" -> {
                            if (inTargetFilter) {
                                parser.getAttributeValue(ANDROID_NS, "name")
                                    ?.takeIf { it.isNotBlank() }
                                    ?.let { actions.add(it) }
                            }
                        }
                        "category" -> {
                            if (inTargetFilter) {
                                parser.getAttributeValue(ANDROID_NS, "name")
                                    ?.takeIf { it.isNotBlank() }
                                    ?.let { categories.add(it) }
                            }
                        }
                        "data" -> {
                            if (inTargetFilter) hasData = true
                        }
                    }
                    XmlPullParser.END_TAG -> when {
                        inTargetFilter && parser.depth == filterDepth &&
                            parser.name == "intent-filter" -> {
                            // Filters that declare <data> or no action are dropped, because they
                            // cannot match a data-less intent.
                            if (!hasData && actions.isNotEmpty()) {
                                filters.add(
                                    DeclaredFilter(
                                        actions = actions.toList(),
                                        categories = categories.toSet(),
                                    ),
                                )
                            }
                            inTargetFilter = false
                        }
                        // Leaving the target activity stops filters of later elements from being
                        // collected.
                        targetDepth >= 0 && parser.depth == targetDepth -> {
                            targetDepth = -1
                            inTargetFilter = false
                        }
                    }
                }
                parser.next()
            }
            return filters
        } catch (e: Exception) {
            return emptyList()
        } finally {
            parser.close()
        }
    }

    /**
     * Worked example with package "com.x": ".Main" and "Main" both give "com.x.Main", and
     * "a.b.Main" is unchanged.
     */
    private fun resolveManifestClassName(packageName: String, className: String?): String? =
        when {
            className.isNullOrBlank() -> null
            className.startsWith(".") -> packageName + className
            '.' !in className -> "$packageName.$className"
            else -> className
        }

    /** Actions and categories of one `<intent-filter>` that declares no `<data>`. */
    data class DeclaredFilter(
        val actions: List<String>,
        val categories: Set<String>,
    )

    /**
     * Returns an untyped [UntypedFileProvider] URI for the intent's content://
     * data when a named target without a MIME type rejects the typed document
     * but accepts the untyped one; null otherwise, including when the data is
     * already served by [UntypedFileProvider].
     */
    private fun servedUntypedIfRequired(
        intent: Intent,
        packageName: String,
        className: String?,
        mimeType: String?,
    ): Uri? {
        val doc = intent.data ?: return null
        if (className.isNullOrBlank()) return null
        if (!mimeType.isNullOrBlank() || doc.scheme != "content") return null
        /**
         * A URI this provider already serves is never wrapped a second time.
         */
        if (doc.authority == UntypedFileProvider.authority(context)) return null
        /**
         * Only a typed document the target's filters already reject is swapped. If the typed one
         * matches, the intent keeps it.
         */
        if (matchesTargetFilters(intent, packageName, className)) return null
        val name = displayNameOf(doc)
        val untyped = UntypedFileProvider.uriFor(context, doc, name)
        val retry = Intent(intent).apply { data = untyped }
        /**
         * The untyped URI is used only if it also matches. Otherwise null is returned and the
         * typed document stays, so the launch still happens.
         */
        if (!matchesTargetFilters(retry, packageName, className)) return null
        Log.i(
            TAG,
            "Serving $packageName/$className an untyped URI: its filter rejects the typed document",
        )
        return untyped
    }

    private fun targetActivityInfo(packageName: String, className: String): ActivityInfo? = try {
        val component = ComponentName(packageName, className)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getActivityInfo(component, PackageManager.ComponentInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getActivityInfo(component, 0)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * A missing row, a null name or a blank name throws instead of returning an empty name.
     */
    private fun displayNameOf(uri: Uri): String = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        .orEmpty()
        .ifBlank { throw IllegalStateException("Game file has no name: $uri") }

    /**
     * Child-document URIs of the directories that contain the given tree
     * documents, one per directory.
     */
    private fun parentChildrenUris(gameUris: List<Uri>): List<Uri> {
        // The linked set keeps one URI per directory, in order of first appearance.
        val uris = linkedSetOf<Uri>()
        for (gameUri in gameUris) {
            // Only a document on a tree has an enumerable parent.
            if (gameUri.scheme != "content" || !DocumentsContract.isTreeUri(gameUri)) continue
            if (!DocumentsContract.isDocumentUri(context, gameUri)) continue
            val authority = gameUri.authority ?: continue
            val documentIds = try {
                Pair(
                    DocumentsContract.getTreeDocumentId(gameUri),
                    DocumentsContract.getDocumentId(gameUri),
                )
            } catch (e: Exception) {
                continue
            }
            val (treeDocumentId, docId) = documentIds
            // The parent id is the document id up to the last '/', or through
            // the last ':' for a document at a volume's root.
            val cut = docId.lastIndexOf('/').takeIf { it >= 0 }
                ?: docId.lastIndexOf(':').takeIf { it >= 0 }?.plus(1)
                ?: continue
            // A cut at index 0 (docId "/x") leaves an empty parent, which is skipped.
            val parentId = docId.substring(0, cut).takeIf { it.isNotBlank() } ?: continue
            val treeUri = DocumentsContract.buildTreeDocumentUri(authority, treeDocumentId)
            uris.add(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId))
        }
        return uris.toList()
    }

    companion object {
        private const val TAG = "AppManager"
        private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }

}
