package app.launcher.diagnosticlog

import android.webkit.WebSettings
import androidx.annotation.RequiresApi

/** API 26 WebSettings for widget WebViews: Safe Browsing stays on. */
@RequiresApi(26)
fun configureWebSettingsApi26(settings: WebSettings) {
    settings.safeBrowsingEnabled = true
}
