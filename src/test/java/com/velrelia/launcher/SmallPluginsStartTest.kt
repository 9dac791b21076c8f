package com.velrelia.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallPluginsStartTest {
    @Test
    fun startsAndAnswersThroughTheBridge() {
        val launcher = LauncherHarness.start()
        val theme = launcher.call("WebViewTheme", "getSystemTheme")
        assertTrue(theme.toString(), theme.getBoolean("success"))
        assertEquals(false, theme.getJSONObject("data").getBoolean("dark"))
        val unknown = launcher.call("WebViewTheme", "noSuchMethod")
        assertEquals(false, unknown.getBoolean("success"))
    }
}
