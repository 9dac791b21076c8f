package com.velrelia.launcher.pagelifecycle

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View

/**
 * A black screen that moves the user off the launcher, to the home app or, when
 * no other home app exists, to the system settings, and then tells
 * [RendererRecoveryService] that the screen was left.
 */
class RendererRecoveryActivity : Activity() {

	private var handledLeave = false

	/** The home app if another package handles HOME, else the system settings. */
	private fun leaveTo(): Intent {
		val home = Intent(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_HOME)
		val homePackage = packageManager.resolveActivity(home, 0)?.activityInfo?.packageName
		// If the launcher itself resolves HOME, sending HOME would return here, so the settings
		// screen is used instead.
		if (homePackage != null && homePackage != packageName) {
			return home
		}
		return Intent(Settings.ACTION_SETTINGS)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(View(this).apply { setBackgroundColor(Color.BLACK) })
	}

	override fun onResume() {
		super.onResume()
		// onResume runs again each time this screen returns to front; the flag makes the leave
		// happen once per instance.
		if (handledLeave) return
		handledLeave = true

		val leaving = leaveTo()
		Log.w(TAG, "leaving the screen, to=${leaving.action}")
		startActivity(leaving.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
		finish()
		// Zero animations, so the black screen closes without a transition.
		overridePendingTransition(0, 0)
		RendererRecoveryService.onScreenLeft()
	}

	/** Back is ignored: this screen only exists to be left. */
	@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
	override fun onBackPressed() {}

	private companion object {
		const val TAG = "RendererRecovery"
	}
}
