/*
 * Starts the WebView provider in the background at most once per process. The common ForkJoinPool
 * both runs the start-up call and serves as the executor in its config. A failure is only logged.
 */
package com.velrelia.launcher.assetguard

import android.content.Context
import android.util.Log
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewOutcomeReceiver
import androidx.webkit.WebViewStartUpConfig
import androidx.webkit.WebViewStartUpResult
import androidx.webkit.WebViewStartupException
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.atomic.AtomicBoolean

object WebViewStartup {
    private val started = AtomicBoolean(false)

    @JvmStatic
    fun start(context: Context) {
        // compareAndSet lets only the first caller through. Later calls return even if that start
        // failed.
        if (!started.compareAndSet(false, true)) return

        val pool = ForkJoinPool.commonPool()
        val config = WebViewStartUpConfig.Builder(pool).build()
        val callback = object : WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException> {
            override fun onResult(result: WebViewStartUpResult) = Unit

            override fun onError(error: WebViewStartupException) {
                Log.e("WebViewStartup", "WebView provider startup failed", error)
            }
        }
        pool.execute { WebViewCompat.startUpWebView(context, config, callback) }
    }
}
