package com.velrelia.launcher.assetguard

import com.getcapacitor.Bridge
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException

/**
 * Capacitor plugin that serves the bundled WebView assets and injects the
 * boot snapshot into the app shell page.
 */
@CapacitorPlugin(name = "AssetGuard")
class AssetGuardPlugin : Plugin() {
  /**
   * Supplies the JSON snapshot injected into the app shell as
   * `window.__VELRELIA_BOOT__`.
   */
  fun interface BootSnapshotProvider {
    /**
     * A JSONException thrown here is declared, so it reaches callers of snapshotJsonFor.
     */
    @Throws(JSONException::class)
    fun buildSnapshot(bridge: Bridge): String?
  }

  /** Installs the guarded `WebViewClient` on the bridge and its WebView. */
  override fun load() {
    val guardedClient = GuardedWebViewClient(bridge)
    // One client instance is set on the bridge and its WebView, so both share the same interception.
    bridge.setWebViewClient(guardedClient)
  }

  companion object {
    /**
     * Volatile, so a provider registered on one thread is seen by the WebView's request threads
     * without locking.
     */
    @Volatile
    private var bootSnapshotProvider: BootSnapshotProvider? = null

    /** Registers the provider used for later loads of the app shell. */
    @JvmStatic
    fun setBootSnapshotProvider(provider: BootSnapshotProvider?) {
      // Passing null clears the provider; the app shell is then served unmodified.
      bootSnapshotProvider = provider
    }

    /**
     * Returns the registered provider's JSON snapshot, or null when no
     * provider is registered.
     */
    @Throws(JSONException::class)
    internal fun snapshotJsonFor(bridge: Bridge): String? =
      bootSnapshotProvider?.buildSnapshot(bridge)
  }
}
