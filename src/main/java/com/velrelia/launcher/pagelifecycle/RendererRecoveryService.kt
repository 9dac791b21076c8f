/*
 * Runs one recovery of a stalled launcher process as a foreground service, all on the main looper.
 * A plain start stores the stalled pid and goes foreground. The work begins once both that start
 * has happened and the screen has been left, either through the companion's onScreenLeft() or a
 * 3000 ms fallback. The chain runs awaitOffScreen, then killUntilGone, then relaunch, then
 * awaitLauncher, each polling every 100 ms. It ends through finishRecovery on a resume intent from
 * a new pid, a timeout, a cancel, or a missing launch intent.
 */
package com.velrelia.launcher.pagelifecycle

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import app.launcher.diagnosticlog.RecoveryChannel

/**
 * Replaces a launcher process whose renderer stalled: once the screen has been
 * left, it waits for the stalled process to drop out of the visible importance
 * range, kills it, relaunches the launcher and waits for the new process to
 * reach the foreground.
 */
class RendererRecoveryService : Service() {

	/**
	 * Both timeout overloads end the recovery the same way, clearing the stored pid and stopping
	 * the service.
	 */
	@Suppress("DEPRECATION")
	override fun onTimeout(startId: Int) {
		Log.e(TAG, "the recovery service ran out of its time; stopping")
		finishRecovery()
	}

	override fun onTimeout(startId: Int, fgsType: Int) {
		Log.e(TAG, "the recovery service ran out of its time; stopping")
		finishRecovery()
	}

	/**
	 * isReady is set only by a plain start, isRunning keeps the work chain to one run, and
	 * hasKilledStalled blocks cancelling once a kill was issued.
	 */
	private var isAwaitingLauncher = false
	private var isReady = false
	private var isRunning = false
	private val handler = Handler(Looper.getMainLooper())
	private var isScreenLeft = false
	private var relaunchAttempts = 0
	private var hasKilledStalled = false
	private var lastRelaunchAtMs = 0L
	/**
	 * Stays -1 when the start intent has no stalled_pid extra.
	 */
	private var stalledPid = -1

	companion object {
		const val ACTION_CANCEL_RECOVERY = "com.velrelia.launcher.pagelifecycle.CANCEL_RECOVERY"
		const val ACTION_LAUNCHER_RESUMED = "com.velrelia.launcher.pagelifecycle.LAUNCHER_RESUMED"
		const val EXTRA_RESUMED_PID = "resumed_pid"
		private const val CHANNEL = "launcher_recovery"

		private const val MAX_RELAUNCH_ATTEMPTS = 3
		private const val NOTIFICATION_ID = 7421
		/**
		 * With 100 ms polls, the waits below allow about 30 off-screen checks, 50 kill rounds and
		 * 120 launcher checks.
		 */
		private const val POLL_MS = 100L
		private const val RELAUNCH_COOLDOWN_MS = 500L

		// Fallback after which the screen counts as left even without a signal.
		private const val SCREEN_WAIT_MS = 3000L
		private const val GONE_WAIT_MS = 5000L
		private const val BACK_WAIT_MS = 12000L
		private const val OFF_SCREEN_WAIT_MS = 3000L
		private const val TAG = "RendererRecovery"

		// Remembered for a service that is not running yet when the screen is left.
		private var screenWasLeft = false
		/**
		 * Set by a plain start and cleared in onDestroy only if it still points at this instance.
		 */
		private var instance: RendererRecoveryService? = null

		/**
		 * The flag outlives a missing instance, so a service started afterwards copies it into
		 * isScreenLeft.
		 */
		fun onScreenLeft() {
			screenWasLeft = true
			instance?.screenLeft()
		}
	}

	private fun awaitLauncher(waitedMs: Long) {
		val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
		// The replacement is the first process with the launcher's name but a different pid from
		// the stalled one.
		val launcher = activityManager.runningAppProcesses?.firstOrNull {
			it.processName == packageName && it.pid != stalledPid
		}

		// A larger importance number means a less important process, so this fires once the
		// replacement drops below foreground. relaunch() already counts as attempt 1, so at most
		// two more starts follow, each at least 500 ms after the previous one.
		if (launcher != null && launcher.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && relaunchAttempts < MAX_RELAUNCH_ATTEMPTS &&
				SystemClock.elapsedRealtime() - lastRelaunchAtMs >= RELAUNCH_COOLDOWN_MS
			) {
			packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
				relaunchAttempts += 1
				lastRelaunchAtMs = SystemClock.elapsedRealtime()
				Log.w(TAG, "replacement pid=${launcher.pid} lost foreground (importance=${launcher.importance}); " +
					"bringing launcher to front (attempt $relaunchAttempts)")
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
			}
		}

		// This check comes after the relaunch check, so the last poll can still bring the launcher
		// to front before giving up.
		if (waitedMs >= BACK_WAIT_MS) {
			Log.e(
				TAG,
				"launcher did not resume in foreground within ${waitedMs} ms " +
					"(pid=${launcher?.pid ?: -1}, importance=${launcher?.importance ?: -1})",
			)
			finishRecovery()
			return
		}

		// The loop only stops through finishRecovery or through onDestroy removing the pending
		// callbacks.
		handler.postDelayed({ awaitLauncher(waitedMs + POLL_MS) }, POLL_MS)
	}

	private fun awaitOffScreen(waitedMs: Long) {
		val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
		val importance = activityManager.runningAppProcesses
			?.firstOrNull { it.pid == stalledPid }
			?.importance
		// A missing process counts as off screen.
		val offScreen = importance == null || importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
		// The wait lasts at most 3000 ms; after that the kill goes ahead even if the process is
		// still visible.
		if (!offScreen && waitedMs < OFF_SCREEN_WAIT_MS) {
			handler.postDelayed({ awaitOffScreen(waitedMs + POLL_MS) }, POLL_MS)
			return
		}
		if (!offScreen) {
			Log.w(TAG, "stalled pid=$stalledPid still at importance=$importance " +
				"after $waitedMs ms; killing anyway")
		}
		killUntilGone(activityManager, 0L)
	}

	private fun killUntilGone(activityManager: ActivityManager, waitedMs: Long) {
		// This is set before the first kill, so a late cancel intent no longer applies from here
		// on.
		hasKilledStalled = true
		// The kill targets the whole package, not the pid, and is repeated on every poll until the
		// stalled pid is gone or 5000 ms have passed.
		activityManager.killBackgroundProcesses(packageName)
		if (isAlive(stalledPid) && waitedMs < GONE_WAIT_MS) {
			handler.postDelayed({ killUntilGone(activityManager, waitedMs + POLL_MS) }, POLL_MS)
			return
		}
		if (isAlive(stalledPid)) {
			Log.w(TAG, "stalled pid=$stalledPid still alive after $waitedMs ms; relaunching anyway")
		}
		relaunch()
	}

	private fun finishRecovery() {
		// commit() writes synchronously, so the stored pid is gone before the service stops.
		getSharedPreferences("renderer_recovery", Context.MODE_PRIVATE)
			.edit()
			.remove("active_recovery_stalled_pid")
			.commit()
		isAwaitingLauncher = false
		hasKilledStalled = false
		isReady = false
		isRunning = false
		// Resetting the companion flag makes the next recovery wait for a fresh leave signal.
		screenWasLeft = false
		@Suppress("DEPRECATION")
		stopForeground(true)
		stopSelf()
	}

	// Signal 0 only probes the process; EPERM means it exists but belongs to someone else.
	private fun isAlive(pid: Int): Boolean = try {
			Os.kill(pid, 0)
			true
		} catch (e: ErrnoException) {
			// Any other errno, such as ESRCH, counts as not alive.
			e.errno == OsConstants.EPERM
		}

	/**
	 * Reached both when the service is ready and when the screen is left, so
	 * whichever comes second starts the work.
	 */
	private fun proceedIfReady() {
		if (!isReady || !isScreenLeft) return
		// A second call is ignored. This happens, for example, when the 3000 ms fallback fires
		// after a real leave signal.
		if (isRunning) return
		isRunning = true
		Log.w(TAG, "replacing stalled launcher pid=$stalledPid")
		awaitOffScreen(0L)
	}

	private fun relaunch() {
		val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		if (launchIntent == null) {
			Log.e(TAG, "no launch intent for $packageName; nothing to start")
			finishRecovery()
			return
		}
		isAwaitingLauncher = true
		// Attempt 1 is this start, and its time opens the 500 ms cooldown for awaitLauncher.
		relaunchAttempts = 1
		lastRelaunchAtMs = SystemClock.elapsedRealtime()
		startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
		awaitLauncher(0L)
	}

	private fun screenLeft() {
		isScreenLeft = true
		proceedIfReady()
	}

	private fun startInForeground() {
		val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
		// Notification channels exist only from API 26, so older versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			RecoveryChannel.prepare()
			notificationManager.createNotificationChannel(RecoveryChannel.create())
		}
		val notification = NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(applicationInfo.icon)
			.setContentTitle("Restarting the launcher")
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.setOngoing(true)
			.build()
		// From API 34 the service runs as a short foreground service, which is what makes the
		// timeout callbacks reachable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
		} else {
			startForeground(NOTIFICATION_ID, notification)
		}
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onDestroy() {
		handler.removeCallbacksAndMessages(null)
		isReady = false
		isRunning = false
		isAwaitingLauncher = false
		hasKilledStalled = false
		if (instance === this) instance = null
		super.onDestroy()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (intent?.action == ACTION_LAUNCHER_RESUMED) {
			val intentPid = intent.getIntExtra(EXTRA_RESUMED_PID, -1)
			// A resume intent that reaches a service with no plain start behind it only clears the
			// stored pid and stops that start.
			if (!isReady) {
				getSharedPreferences("renderer_recovery", Context.MODE_PRIVATE)
					.edit()
					.remove("active_recovery_stalled_pid")
					.commit()
				stopSelf(startId)
				return START_NOT_STICKY
			}
			// Only a new launcher process ends the wait, never the stalled one.
			if (isAwaitingLauncher && intentPid > 0 && intentPid != stalledPid) {
				Log.w(TAG, "launcher resumed in foreground pid=$intentPid")
				finishRecovery()
			}
			return START_NOT_STICKY
		}
		if (intent?.action == ACTION_CANCEL_RECOVERY) {
			// A cancel intent with no recovery in progress just stops this start.
			if (!isReady) {
				stopSelf(startId)
				return START_NOT_STICKY
			}
			val stalled = intent.getIntExtra("stalled_pid", -1)
			// The stalled launcher rendered after all; cancel unless it was already killed.
			if (stalled == stalledPid && !hasKilledStalled && isAlive(stalledPid)) {
				handler.removeCallbacksAndMessages(null)
				Log.w(TAG, "recovery cancelled: launcher rendered pid=$stalledPid")
				getSharedPreferences("renderer_recovery", Context.MODE_PRIVATE)
					.edit()
					.remove("active_recovery_stalled_pid")
					.remove("last_recovery_at")
					.commit()
				// The recovery screen has sent the user away by now, so the launcher is brought
				// back to the front before stopping.
				if (isScreenLeft) {
					packageManager.getLaunchIntentForPackage(packageName)?.let {
						startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
					}
				}
				finishRecovery()
			}
			return START_NOT_STICKY
		}

		// Any other action, including a null intent, starts a fresh recovery and resets the
		// per-run counters.
		stalledPid = intent?.getIntExtra("stalled_pid", -1) ?: -1
		isAwaitingLauncher = false
		hasKilledStalled = false
		relaunchAttempts = 0
		lastRelaunchAtMs = 0L
		startInForeground()
		isReady = true
		// This picks up a leave signal that arrived before the service was running.
		isScreenLeft = screenWasLeft
		instance = this
		// The fallback runs even if the screen was already left; isRunning then keeps it from
		// starting the chain twice.
		handler.postDelayed({ screenLeft() }, SCREEN_WAIT_MS)
		proceedIfReady()
		return START_NOT_STICKY
	}
}
