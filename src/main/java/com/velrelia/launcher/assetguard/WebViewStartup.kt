package com.velrelia.launcher.assetguard

import app.capacitor.c_2
import android.content.Context
import android.util.Log
import w0.f_2
import w0.g
import w0.h_2
import w0.i_2
import w0.j_2
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.atomic.AtomicBoolean

object WebViewStartup {
    private val started = AtomicBoolean(false)

    @JvmStatic
    fun start(context: Context) {
        // compareAndSet lets only the first call proceed, even when calls race.
        if (!started.compareAndSet(false, true)) return

        val pool = ForkJoinPool.commonPool()
        val executor = h_2(pool)
        val callback = object : g<i_2, j_2> {
            // Success needs no action; only failures are logged.
            override fun onResult(result: i_2) = Unit

            override fun onError(error: j_2) {
                Log.e("WebViewStartup", "WebView provider startup failed", error)
            }
        }
        // Reads f_2.a so that f_2 is initialized before the startup task is queued.
        f_2.a
        // The task runs on the common pool, off the calling thread.
        pool.execute(c_2(executor, callback, context))
    }
}
