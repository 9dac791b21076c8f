/*
 * Tests WebWidgetUrlValidator and WebWidgetStorage directly, without the bridge. It checks which
 * remote and navigation URLs are allowed, which asset requests a local widget may make, how keys
 * become folder names, and what storage saves, serves and prunes.
 */
package com.velrelia.launcher.webwidgets

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The URL validator's and the local-HTML storage's rules. */
@RunWith(RobolectricTestRunner::class)
class WebWidgetRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The https asset host and path under which local widgets are served.
     */
    private val asset = "https://appassets.androidplatform.net/web-widgets"

    @Test
    fun remoteUrlsMustBeHttpWithAHostAndNoCredentials() {
        // Surrounding spaces are trimmed, the scheme is lowercased and the dot segment is
        // resolved, while the host keeps its case.
        assertEquals("https://Example.com/b?q=1", WebWidgetUrlValidator.normalizeAndValidateRemoteUrl("  HTTPS://Example.com/a/../b?q=1 "))
        assertEquals("http://127.0.0.1:8080/", WebWidgetUrlValidator.normalizeAndValidateRemoteUrl("http://127.0.0.1:8080/"))
        for (refused in listOf(null, " ", "example.com", "javascript:alert(1)", "file:///sdcard/a.html", "content://x/y",
                "ftp://example.com/", "https://user:pw@example.com/", "https:///path", "https://exa mple.com/", "$asset/k/index.html")) {
            assertNull(refused, WebWidgetUrlValidator.normalizeAndValidateRemoteUrl(refused))
        }
        assertFalse(WebWidgetUrlValidator.isAllowedRemoteViewerUrl("intent://scan#Intent;end"))
    }

    @Test
    fun localWidgetsReachOnlyTheirOwnFolder() {
        fun local(url: String, key: String?) = WebWidgetUrlValidator.isLocalAssetRequest(Uri.parse(url), key)
        // The key my key maps to the folder my.20key, so requests must use the folder name and not
        // the raw key.
        assertTrue(local("$asset/my.20key/index.html", "my key"))
        assertTrue(local("$asset/k/img/a.png", "k"))
        assertFalse(local("$asset/k/index.html", null))
        assertFalse(local("$asset/other/index.html", "k"))
        // Dot segments, plain or with percent-encoded slashes, cannot reach another key's folder.
        assertFalse(local("$asset/k/../other/index.html", "k"))
        assertFalse(local("$asset/k/..%2Fother%2Findex.html", "k"))
        // The key's folder with no file under it is refused.
        assertFalse(local("$asset/k", "k"))
        assertFalse(local("http://appassets.androidplatform.net/web-widgets/k/index.html", "k"))
        assertFalse(local("https://example.com/web-widgets/k/index.html", "k"))

        assertTrue(WebWidgetUrlValidator.isAllowedNavigationUrl("$asset/k/page2.html", "k"))
        // Navigation may go to the widget's own folder or to a remote https page.
        assertTrue(WebWidgetUrlValidator.isAllowedNavigationUrl("https://example.com/", "k"))
        assertFalse(WebWidgetUrlValidator.isAllowedNavigationUrl("$asset/other/index.html", "k"))
        assertFalse(WebWidgetUrlValidator.isAllowedNavigationUrl("$asset/k/index.html", null))
        assertFalse(WebWidgetUrlValidator.isAllowedNavigationUrl("javascript:alert(1)", "k"))
        assertFalse(WebWidgetUrlValidator.isAllowedNavigationUrl(null, null))
    }

    @Test
    fun keysMapToDistinctUrlSafeFolderNames() {
        // Keys chosen to look alike once spaces, dots and slashes are rewritten; their folder
        // names still all differ.
        val keys = listOf("a b", "a_b", "a.20b", ".", "..", "ä/../x", "A-z_09")
        val names = keys.map(WebWidgetStorage::sanitizeKeySegment)
        assertEquals(keys.size, names.toSet().size)
        for (name in names) {
            // Every name uses only URL-safe characters and is never made of dots alone.
            assertTrue(name, name.matches(Regex("[A-Za-z0-9_.-]+")) && name.any { it != '.' })
        }
        // A key that is already URL-safe keeps its name.
        assertEquals("A-z_09", names.last())
    }

    @Test
    fun storageServesOnlyStoredKeysAndPrunesBySanitizedKey() {
        assertNull(WebWidgetStorage.buildAssetUrl(context, "nothing"))
        val source = File(context.cacheDir, "w.html").apply { writeText("<b>w</b>") }
        for (key in listOf("keep me", "drop")) {
            WebWidgetStorage.saveLocalHtml(context, Uri.fromFile(source).toString(), key)
        }
        assertEquals("$asset/keep.20me/index.html", WebWidgetStorage.buildAssetUrl(context, "keep me"))
        // Prune is given the original key, and removes the folder of drop.
        WebWidgetStorage.pruneLocalHtml(context, setOf("keep me"))
        assertEquals(listOf("keep.20me"), File(context.filesDir, "web-widgets").list()!!.toList())

        // A remote URL and a missing file are both refused with an exception.
        for (bad in listOf("https://example.com/w.html", "file:///no/such/file.html")) {
            try {
                WebWidgetStorage.saveLocalHtml(context, bad, "keep me")
                fail(bad)
            } catch (expected: Exception) {
            }
        }
        // indexFile takes the folder name, not the key.
        assertEquals("<b>w</b>", WebWidgetStorage.indexFile(context, "keep.20me")!!.readText())
    }
}
