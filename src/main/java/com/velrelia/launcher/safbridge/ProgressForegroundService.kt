package com.velrelia.launcher.safbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Keeps long work in the foreground with one progress notification per channel. One channel's
 * notification is the service's foreground notification; the others are posted beside it.
 * Started by SafBridgePlugin.startForegroundService.
 */
class ProgressForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = foregroundChannel() ?: synchronized(lock) { notifications.keys.firstOrNull() }
        if (channel == null) {
            // Every channel was stopped before the service came up.
            stopSelf()
        } else {
            rebindForeground(channel)
        }
        return START_NOT_STICKY
    }

    /** Makes [channel]'s notification the foreground notification. */
    fun rebindForeground(channel: String) {
        val notification = snapshot(channel) ?: return
        createChannels(this)
        ServiceCompat.startForeground(
            this,
            notificationId(channel),
            build(this, channel, notification),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        synchronized(lock) { foreground = channel }
    }

    @Suppress("DEPRECATION")
    override fun onTimeout(startId: Int) {
        stopForTimeout()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForTimeout()
    }

    /**
     * The system has ended the foreground time: transfers are stopped and downloads paused until
     * the app resumes or a notification starts again. Downloads get a short while to remove their
     * incomplete files before the service stops.
     */
    private fun stopForTimeout() {
        val unfinished = Transfers.cancelAll()
        thread(name = "progress-service-timeout") {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CLEANUP_WAIT_MS)
            for (download in unfinished) {
                download.finished.await(maxOf(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)
            }
            Handler(Looper.getMainLooper()).post {
                removeAll().forEach { cancel(this, it) }
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        if (running === this) running = null
        synchronized(lock) { foreground = null }
        super.onDestroy()
    }

    companion object {
        /** Channel ids the web layer may use, with their user-visible names. */
        private val CHANNELS = linkedMapOf(
            "transfers" to "File transfers",
            "extraction" to "Archive extraction",
            "backup" to "Backups",
        )
        private const val FIRST_NOTIFICATION_ID = 0x5AF0
        private const val CLEANUP_WAIT_MS = 2_000L

        private val lock = Any()
        private val notifications = LinkedHashMap<String, ProgressNotification>()
        private var foreground: String? = null
        @Volatile private var running: ProgressForegroundService? = null

        fun isKnownChannel(channel: String): Boolean = channel in CHANNELS

        fun getInstance(): ProgressForegroundService? = running

        fun snapshot(channel: String): ProgressNotification? = synchronized(lock) { notifications[channel] }

        /** Stores [channel]'s notification; true when the service must be started for it. */
        fun put(channel: String, notification: ProgressNotification): Boolean = synchronized(lock) {
            notifications.put(channel, notification) == null || running == null
        }

        /** Shows [channel]'s current notification. */
        fun post(context: Context, channel: String) {
            val notification = snapshot(channel) ?: return
            createChannels(context)
            manager(context).notify(notificationId(channel), build(context, channel, notification))
        }

        fun cancel(context: Context, channel: String) {
            manager(context).cancel(notificationId(channel))
        }

        fun foregroundChannel(): String? = synchronized(lock) { foreground }

        /** Forgets every channel and returns them. */
        fun removeAll(): Iterable<String> = synchronized(lock) {
            notifications.keys.toList().also { notifications.clear() }
        }

        /**
         * Forgets [channel]. Returns the channel that holds the foreground from now on, or null once
         * no channel remains.
         */
        fun remove(channel: String): String? = synchronized(lock) {
            notifications.remove(channel)
            val current = foreground
            when {
                notifications.isEmpty() -> null
                current != null && current != channel && notifications.containsKey(current) -> current
                else -> notifications.keys.first()
            }
        }

        private fun notificationId(channel: String): Int = FIRST_NOTIFICATION_ID + CHANNELS.keys.indexOf(channel)

        private fun manager(context: Context): NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun createChannels(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            manager(context).createNotificationChannels(
                CHANNELS.map { (id, name) -> NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW) },
            )
        }

        private fun build(context: Context, channel: String, notification: ProgressNotification): Notification =
            NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(notification.title)
                .setContentText(notification.text)
                .setProgress(notification.progressMax, notification.progress, notification.indeterminate)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
    }
}
