package app.launcher.diagnosticlog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * The notification channel "launcher_recovery" that RendererRecoveryService posts its
 * foreground notice to; quiet, like the notice's minimum priority.
 */
object RecoveryChannel {
    private const val ID = "launcher_recovery"

    /** The channel needs no set-up before [create]. */
    fun prepare() {}

    @RequiresApi(Build.VERSION_CODES.O)
    fun create(): NotificationChannel =
        NotificationChannel(ID, "Launcher recovery", NotificationManager.IMPORTANCE_MIN)
}
