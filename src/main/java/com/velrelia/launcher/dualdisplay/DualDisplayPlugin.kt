/*
 * Connects the launcher's web UI to dual-display routing. JavaScript calls the plugin methods,
 * which change the routing settings shared on DualDisplayCoordinator (swapScreens, gameDisplayId,
 * detectionMode) and drive SecondarySurface and ActivityPlacement on the UI thread. Most of these
 * calls resolve with routing JSON built from a fresh snapshot. The coordinator calls back through
 * the Surface interface, and those callbacks turn into backChannel, surfaceState and
 * routingChanged events; publish runs applySurfaces to place the windows before it emits
 * routingChanged. Listener changes and surface-state delivery share listenerLock, so a surface
 * state that arrives while no listener exists is held and sent once to the first listener that
 * registers.
 */
package com.velrelia.launcher.dualdisplay

import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.launcher.diagnosticlog.DiagnosticTrail
import com.getcapacitor.Bridge
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Capacitor plugin that exposes dual-display routing to the launcher's web UI.
 */
@CapacitorPlugin(name = "DualDisplay")
class DualDisplayPlugin : Plugin(), DualDisplayCoordinator.Surface {
  /**
   * Guards listener registration together with pendingSurfaceState and latestSurfaceStateSequence,
   * so a state cannot be buffered just after addListener has checked for one and then be lost.
   */
  private val listenerLock = Any()
  /**
   * Main-looper handler used only for deferred detection-mode changes, so a deferred change can be
   * cancelled with removeCallbacks.
   */
  private val detectionModeHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

  /**
   * Created and attached on first use by ensureFocusRecovery, and only on the primary surface.
   */
  private var focusRecovery: WindowFocusRecovery? = null
  /**
   * Set in handleOnDestroy; callbacks and posted UI work check it because they can run after
   * destruction.
   */
  private var destroyed = false
  /**
   * Used with lastDualScreen by applySurfaces to detect, between two publishes, a display change
   * or the end of dual-screen mode.
   */
  private var lastObservedDisplayId: Int? = null
  private var lastDualScreen: Boolean? = null
  /**
   * Last size line written to the diagnostic trail; an identical line is not written again.
   */
  private var lastSize: String? = null
  /**
   * Holds at most one deferred setDetectionMode call; a newer call rejects and replaces it.
   */
  private var pendingDetectionMode: PendingDetectionMode? = null
  /**
   * Uptime in ms before which a mode change is deferred. Starting at 0 lets the first change apply
   * at once.
   */
  private var nextDetectionModeAtMs = 0L
  /**
   * Highest positive sequence delivered so far; a state with sequence 0 skips this ordering.
   */
  private var latestSurfaceStateSequence = 0L

  /**
   * Latest surface state, as a JSON string, received while no surfaceState listener existed; only
   * the newest is kept.
   */
  private var pendingSurfaceState: String? = null

  @Volatile
  private var pendingSingleScreenDisplayId: Int? = null

  /**
   * Created in load and released in handleOnDestroy; showKeyboard resolves with the NONE mode
   * while it is null.
   */
  private var keyboard: KeyboardRelay? = null

  /**
   * Registers first, then flushes any buffered surface state to the new listener, all under the
   * lock. false means Capacitor does not retain the event itself, because the buffering here
   * already covers that.
   */
  @PluginMethod(returnType = PluginMethod.RETURN_NONE) override fun addListener(call: PluginCall) = synchronized(listenerLock) {
    val eventName = call.getString("eventName")
    super.addListener(call)
    if (eventName == SURFACE_STATE) {
      pendingSurfaceState?.also { state ->
        pendingSurfaceState = null
        notifyListeners(SURFACE_STATE, JSObject(state), false)
      }
    }
  }

  /**
   * Takes the same lock so the hasListeners check in onSurfaceState sees a consistent listener
   * set.
   */
  @PluginMethod(returnType = PluginMethod.RETURN_NONE) override fun removeListener(call: PluginCall) =
    synchronized(listenerLock) { super.removeListener(call) }

  @PluginMethod(returnType = PluginMethod.RETURN_PROMISE) override fun removeAllListeners(call: PluginCall) =
    synchronized(listenerLock) { super.removeAllListeners(call) }

  /**
   * On the primary, a completed single-screen return or the release of the game display ends the
   * resume early, and no "resume" routing event is published.
   */
  override fun handleOnResume() {
    ensureFocusRecovery()
    if (!isSecondarySurface && SecondarySurface.completeSingleScreenReturn(activity)) return
    if (!isSecondarySurface && DualDisplayCoordinator.releaseGameDisplay(DisplayRouting.currentDisplayId(activity))) {
      return
    }
    publish("resume")
  }

  /**
   * Registers with the coordinator and replays the current surface state before the keyboard relay
   * and JavaScript bridges are set up. The secondary surface stops after adding its bridge, so the
   * primary-only steps below never run for it.
   */
  override fun load() {
    DualDisplayCoordinator.register(context, this)
    DualDisplayCoordinator.replaySurfaceState(this)
    watchSurfaceSize()
    keyboard = KeyboardRelay(
      activity,
      bridge,
      object : KeyboardRelay.Listener {
        override fun onRelayedText(text: String, selectionStart: Int, selectionEnd: Int) {
          // Forwards relayed text with its selection range to JavaScript as a keyboardText event.
          notifyListeners(KEYBOARD_TEXT, JSObject().put("text", text).put("selectionStart", selectionStart).put("selectionEnd", selectionEnd))
        }

        override fun onRelayedDone() {
          notifyListeners(KEYBOARD_ACTION, JSObject().put("action", "done"))
        }
      },
    )
    if (isSecondarySurface) {
      // Give the companion page a synchronous surface test.
      bridge.webView.addJavascriptInterface(SecondarySurfaceBridge(), "__launcherSecondarySurface")
      return
    }
    bridge.webView.addJavascriptInterface(BrowserVisibilityBridge(activity), "__launcherBrowserVisibility")
    SecondarySurface.registerPrimary(activity)
    // Clears FLAG_NOT_FOCUSABLE on the UI thread, because window flags are changed there.
    activity.runOnUiThread { allowWindowFocus(this) }
  }

  override fun onBackChannel(state: String) {
    // Checked once cheaply, then again under the lock, because destruction can happen in between.
    if (destroyed || isInactiveSecondary) return
    synchronized(listenerLock) {
      if (destroyed || isInactiveSecondary) return
      notifyListeners(BACK_CHANNEL, JSObject(state))
    }
  }

  override fun onRoutingChanged(reason: String, displayId: Int?) {
    if (destroyed || isInactiveSecondary) return
    publish(reason, displayId)
  }

  override fun onSurfaceState(state: String) {
    onSurfaceState(state, 0L)
  }

  /**
   * Drops an out-of-order state. Example: after sequence 5 has been delivered, sequence 4 or 5 is
   * ignored and 6 is delivered. Sequence 0, used by the one-argument overload, always passes and
   * does not advance the counter. With no listener the state is buffered instead.
   */
  override fun onSurfaceState(state: String, sequence: Long) {
    if (destroyed || isInactiveSecondary) return
    synchronized(listenerLock) {
      if (destroyed || isInactiveSecondary) return
      if (sequence > 0L && sequence <= latestSurfaceStateSequence) return
      if (sequence > 0L) latestSurfaceStateSequence = sequence
      if (hasListeners(SURFACE_STATE)) {
        pendingSurfaceState = null
        notifyListeners(SURFACE_STATE, JSObject(state), false)
      } else {
        pendingSurfaceState = state
      }
    }
  }

  @PluginMethod fun publishBackChannel(call: PluginCall) {
    // The state object is passed on as a JSON string; the call is rejected when it is missing.
    val state = call.getObject("state")?.toString()
      ?: return call.reject("publishBackChannel requires a 'state' object")
    DualDisplayCoordinator.publishBackChannel(this, state)
    call.resolve()
  }

  @PluginMethod fun publishSurfaceState(call: PluginCall) {
    val state = call.getObject("state")?.toString()
      ?: return call.reject("publishSurfaceState requires a 'state' object")
    DualDisplayCoordinator.publishSurfaceState(this, state)
    call.resolve()
  }

  /**
   * Resolves with whether the display was yielded. A launch yield of the companion's display first
   * prepares SecondaryHomeActivity, yields only once that is ready, and rejects if preparation
   * fails.
   */
  @PluginMethod fun yieldDisplay(call: PluginCall) {
    val displayId = call.getInt("displayId") ?: return call.reject("yieldDisplay requires a 'displayId'")
    activity.runOnUiThread {
      val forLaunch = call.getBoolean("forLaunch", false) == true
      val reason = if (forLaunch) "launch" else "layout"
      val yieldAndResolve = {
        // A layout yield of the primary's own display hands the primary over instead.
        val yielded = if (!forLaunch && displayId == DisplayRouting.currentDisplayId(activity) &&
          displayId != SecondarySurface.displayId
        ) {
          SecondarySurface.yieldPrimary(activity, "layout")
        } else {
          SecondarySurface.yieldDisplay(displayId, reason)
        }
        call.resolve(JSObject().put("yielded", yielded))
      }
      if (forLaunch && displayId == SecondarySurface.displayId) {
        SecondaryHomeActivity.prepare(activity, displayId, yieldAndResolve) { call.reject(it) }
      } else {
        yieldAndResolve()
      }
    }
  }

  /**
   * Clears any pending single-screen target and resets placement. The snapshot is taken before the
   * UI post, so the call resolves with routing from before the companion is re-arranged.
   */
  @PluginMethod fun setSwapScreens(call: PluginCall) {
    val swap = call.getBoolean("swap") ?: return call.reject("setSwapScreens requires a boolean 'swap'")
    pendingSingleScreenDisplayId = null
    DualDisplayCoordinator.swapScreens = swap
    DiagnosticTrail.record("dual_display_swap_requested", "swap=$swap")
    SecondarySurface.reset("swap")
    ActivityPlacement.reset("swap")
    val snapshot = snapshot()
    // Re-arrange the companion for the new roles, then announce the swap.
    activity.runOnUiThread {
      SecondarySurface.arrange(snapshot.secondaryHostsBrowser, animated = true, reason = "swap") {
        DualDisplayCoordinator.announce("swap")
      }
    }
    call.resolve(routingJson(snapshot))
  }

  @PluginMethod fun setGameDisplay(call: PluginCall) {
    // JSONObject.isNull is true for a missing key or a null value, so either one clears the game
    // display.
    val displayId = if (call.data.isNull("displayId")) null else call.getInt("displayId")
    activity.runOnUiThread {
      pendingSingleScreenDisplayId = null
      DualDisplayCoordinator.gameDisplayId = displayId
      DiagnosticTrail.record("dual_display_game_display", "display=$displayId")
      // When SecondaryHomeActivity or SecondarySurface releases a returned game, the reset and the
      // announcement are skipped.
      if (!SecondaryHomeActivity.releaseIfReturned() && !SecondarySurface.releaseReturnedGame()) {
        SecondarySurface.reset("game-display")
        ActivityPlacement.reset("game-display")
        DualDisplayCoordinator.announce("game-display")
      }
      call.resolve(routingJson(snapshot()))
    }
  }

  /**
   * Moves the game between the companion and the browser's display. Example: companion 2 and
   * browser 0. If the game is on 0, it moves to 2 through the yield path. If it is on 2 (or unset,
   * with the detail display at 2), it moves to 0 through the reclaim path. Without a companion,
   * the activity itself is moved to another panel.
   */
  @PluginMethod fun swapGameDisplay(call: PluginCall) {
    activity.runOnUiThread {
      val snapshot = snapshot()
      val hasGame = call.getBoolean("hasGame", false) == true
      val secondary = snapshot.secondaryDisplayId
      if (secondary != null) {
        // When the browser is on the companion, its partner display is the detail display, or else
        // the current display.
        val browser = if (snapshot.browserDisplayId == secondary) snapshot.detailDisplayId ?: DisplayRouting.currentDisplayId(activity) else snapshot.browserDisplayId
        val previousGameDisplay = DualDisplayCoordinator.gameDisplayId
        val previousSwapScreens = DualDisplayCoordinator.swapScreens
        // An unset game display falls back to the detail display, then to the companion.
        val game = previousGameDisplay ?: snapshot.detailDisplayId ?: secondary
        val nextGame = if (game == secondary) browser else secondary
        val nextBrowser = if (nextGame == secondary) browser else secondary
        // Null means the swap setting is left as it is.
        val swapScreens = DisplayRouting.swapScreensForBrowser(DisplayRouting.currentDisplayId(activity), nextBrowser)
        if (nextGame == secondary) {
          DualDisplayCoordinator.gameDisplayId = secondary
          if (swapScreens != null) DualDisplayCoordinator.swapScreens = swapScreens
          val swapSecondaryGame = {
            SecondarySurface.yieldDisplay(secondary, if (hasGame) "launch" else "layout")
            SecondarySurface.reset("swap-game")
            ActivityPlacement.reset("swap-game")
            SecondarySurface.bringOwnerForward(activity)
            DualDisplayCoordinator.announce("game-display")
            call.resolve(routingJson(snapshot()))
          }
          // With a game running, the companion is prepared first. On failure the previous game
          // display and swap setting are restored before rejecting.
          if (hasGame) SecondaryHomeActivity.prepare(
            activity,
            secondary,
            swapSecondaryGame,
          ) {
            DualDisplayCoordinator.gameDisplayId = previousGameDisplay
            DualDisplayCoordinator.swapScreens = previousSwapScreens
            call.reject(it)
          } else swapSecondaryGame()
          return@runOnUiThread
        }
        // The game leaves the companion. A pending launch there is cancelled, and the reclaim's
        // rejection restores the previous settings. With no game running, the primary is yielded
        // once the reclaim is ready.
        SecondaryHomeActivity.cancel("Swapped game display to primary.")
        DualDisplayCoordinator.gameDisplayId = nextGame
        if (swapScreens != null) DualDisplayCoordinator.swapScreens = swapScreens
        SecondarySurface.reset("swap-game")
        ActivityPlacement.reset("swap-game")
        SecondarySurface.reclaimForSwap(
          activity,
          secondary,
          onReady = {
            if (!hasGame) SecondarySurface.yieldPrimary(activity, "swap-game")
            DualDisplayCoordinator.announce("game-display")
            call.resolve(routingJson(snapshot()))
          },
          onReject = {
            DualDisplayCoordinator.gameDisplayId = previousGameDisplay
            DualDisplayCoordinator.swapScreens = previousSwapScreens
            call.reject(it)
          },
        )
        return@runOnUiThread
      }
      // Prefers a built-in panel other than the current one, then any other panel.
      val target = snapshot.panels.firstOrNull { it.displayId != snapshot.currentDisplayId && !it.externalMonitor }
        ?: snapshot.panels.firstOrNull { it.displayId != snapshot.currentDisplayId }
      if (target == null) {
        call.reject("No second display available to swap.")
        return@runOnUiThread
      }
      // Without a companion, move this activity to the other display when Android allows it.
      if (!SecondarySurface.usesSingleScreenCompanion(activity) &&
        ActivityPlacement.canRelocateTo(activity, target.displayId)
      ) {
        ActivityPlacement.reset("swap-game")
        ensureFocusRecovery()?.onTransitionStarted("swap-game")
        ActivityPlacement.relocate(activity, target.displayId, "swap-game")
        call.resolve(routingJson(snapshot()))
        return@runOnUiThread
      }
      // Otherwise the single-screen home is swapped to the target display, and the call settles
      // through onReady or onReject.
      SecondarySurface.swapSingleScreenHome(
        activity,
        target.displayId,
        onReady = {
          DualDisplayCoordinator.announce("single-screen-swap")
          call.resolve(routingJson(snapshot()))
        },
        onReject = { call.reject(it) },
      )
    }
  }

  @PluginMethod fun getRouting(call: PluginCall) {
    call.resolve(routingJson(snapshot()))
  }

  /**
   * Spaces applied changes at least 650 ms apart. Example: a change applied at t=1000 allows the
   * next at 1650. A call at 1200 is posted for 450 ms; a further call at 1300 rejects that one and
   * is posted for 350 ms. coerceAtLeast(1) covers a pending call whose cooldown has already
   * passed.
   */
  @PluginMethod fun setDetectionMode(call: PluginCall) {
    val wire = call.getString("mode") ?: return call.reject("setDetectionMode requires a 'mode'")
    val mode = try {
      DetectionMode.fromWire(wire)
    } catch (error: IllegalArgumentException) {
      return call.reject(error.message)
    }
    activity.runOnUiThread {
      if (destroyed || activity.isDestroyed || activity.isFinishing) {
        call.reject("Activity is closing.")
        return@runOnUiThread
      }
      val now = SystemClock.uptimeMillis()
      val waitMs = nextDetectionModeAtMs - now
      if (waitMs > 0L || pendingDetectionMode != null) {
        pendingDetectionMode?.let { pending ->
          detectionModeHandler.removeCallbacks(pending.runnable)
          pending.call.reject("Superseded by newer dual-screen mode change.")
        }
        // lateinit lets the runnable refer to itself, so it returns without acting when it is no
        // longer the pending one.
        lateinit var runnable: Runnable
        runnable = Runnable {
          if (pendingDetectionMode?.runnable !== runnable) return@Runnable
          pendingDetectionMode = null
          if (destroyed || activity.isDestroyed || activity.isFinishing) {
            call.reject("Activity is closing.")
            return@Runnable
          }
          // The cooldown restarts from when a deferred change actually applies, not from when it
          // was requested.
          nextDetectionModeAtMs = SystemClock.uptimeMillis() + DETECTION_MODE_COOLDOWN_MS
          applyDetectionMode(mode, call)
        }
        pendingDetectionMode = PendingDetectionMode(call, runnable)
        detectionModeHandler.postDelayed(runnable, waitMs.coerceAtLeast(1L))
      } else {
        nextDetectionModeAtMs = now + DETECTION_MODE_COOLDOWN_MS
        applyDetectionMode(mode, call)
      }
    }
  }

  @PluginMethod fun getPreferences(call: PluginCall) {
    call.resolve(JSObject().apply {
      put("swapScreens", DualDisplayCoordinator.swapScreens)
      put("detectionMode", DualDisplayCoordinator.detectionMode.wire)
    })
  }

  @PluginMethod fun reclaimDisplays(call: PluginCall) {
    activity.runOnUiThread {
      // A pending launch is cancelled unless keepLaunch is true.
      if (call.getBoolean("keepLaunch", false) != true) {
        SecondaryHomeActivity.cancel("The launcher reclaimed the display.")
      }
      SecondarySurface.reclaim("reclaim")
      // Brings the owner forward only when it is not started and no single-screen companion is in
      // use.
      if (!SecondarySurface.usesSingleScreenCompanion(activity) && !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        SecondarySurface.bringOwnerForward(activity)
      }
      DualDisplayCoordinator.announce("resume")
      call.resolve()
    }
  }

  @PluginMethod fun showKeyboard(call: PluginCall) {
    // Defaults: empty text, caret at the end of the text, no selection. Example: "abc" with no
    // range gives 3 and 3.
    val text = call.getString("text") ?: ""
    val start = call.getInt("selectionStart") ?: text.length
    val end = call.getInt("selectionEnd") ?: start
    activity.runOnUiThread {
      val relay = keyboard
      if (relay == null) {
        call.resolve(JSObject().put("mode", KeyboardRelay.Mode.NONE.wire))
        return@runOnUiThread
      }
      // The focused browser editor can take a few frames to become the WebView's text editor.
      awaitEditor(EDITOR_WAIT_FRAMES) {
        relay.show(text, start, end) { mode -> call.resolve(JSObject().put("mode", mode.wire)) }
      }
    }
  }

  @PluginMethod fun hideKeyboard(call: PluginCall) {
    activity.runOnUiThread {
      keyboard?.hide()
      call.resolve()
    }
  }

  /**
   * Resolves in every case, including when no handoff happened or the activity is closing.
   */
  @PluginMethod fun focusOtherDisplay(call: PluginCall) {
    activity.runOnUiThread {
      if (destroyed || activity.isDestroyed || activity.isFinishing) {
        call.resolve()
        return@runOnUiThread
      }
      val foreground = SecondarySurface.foregroundActivity(activity)
      val target = DisplayRouting.focusHandoffDisplayId(snapshot())
      if (target != null && SecondarySurface.canPlace(foreground, "focus-other-display")) {
        DiagnosticTrail.record("dual_display_focus_handoff", "to=$target")
        DisplayFocusHandoffActivity.focusDisplay(foreground, target)
      }
      call.resolve()
    }
  }

  override fun handleOnNewIntent(intent: Intent) {
    if (!isSecondarySurface) {
      // Only relocate intents keep the pending single-screen target; any other new intent clears
      // it.
      if (!ActivityPlacement.isRelocateIntent(intent)) pendingSingleScreenDisplayId = null
      ActivityPlacement.newIntent(intent)
      SecondarySurface.onLaunchIntent(activity, intent)
    }
  }

  override fun handleOnConfigurationChanged(newConfig: Configuration) {
    publish("configuration")
  }

  override fun handleOnStart() {
    super.handleOnStart()
    // super runs first on start, while on stop the SecondarySurface notice is posted before super.
    if (!isSecondarySurface) activity.runOnUiThread { SecondarySurface.activityStarting(activity) }
  }

  override fun handleOnStop() {
    if (!isSecondarySurface) activity.runOnUiThread { SecondarySurface.activityStopping(activity) }
    super.handleOnStop()
  }

  /**
   * Rejects a deferred detection-mode call so its promise does not hang, then unregisters and
   * releases the keyboard. Only the primary undoes the SecondarySurface and placement
   * registration.
   */
  override fun handleOnDestroy() {
    destroyed = true
    pendingDetectionMode?.let { pending ->
      detectionModeHandler.removeCallbacks(pending.runnable)
      pending.call.reject("Destroyed before dual-screen change completed.")
    }
    pendingDetectionMode = null
    DualDisplayCoordinator.unregister(this)
    keyboard?.release()
    keyboard = null
    if (!isSecondarySurface) {
      SecondarySurface.unregisterPrimary(activity)
      SecondarySurface.ownerDestroyed(activity)
      ActivityPlacement.reset("activity-destroyed")
    }
    super.handleOnDestroy()
  }

  /** Lets the launcher window take focus. */
  private fun allowWindowFocus(plugin: DualDisplayPlugin) {
    plugin.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
  }

  /**
   * Any mode other than NEVER counts as incoming. When switching to NEVER, it finds the display to
   * relocate to. If the activity cannot move there, the browser is pinned on the companion
   * instead; a failure there rejects before any shared setting changes.
   */
  private fun applyDetectionMode(mode: DetectionMode, call: PluginCall) {
    val incoming = mode != DetectionMode.NEVER
    val previous = DualDisplayCoordinator.detectionMode
    val snapshot = snapshot()
    val hasGame = DualDisplayCoordinator.gameDisplayId != null
    val currentDisplayId = DisplayRouting.currentDisplayId(activity)
    val sourceDisplayId = if (!incoming) DisplayRouting.relocationForSingleScreen(snapshot, currentDisplayId) else null
    val sourceRelocationId = sourceDisplayId?.takeIf { ActivityPlacement.canRelocateTo(activity, it) }
    // When the activity cannot move there, keep the browser on its current display instead.
    val pinnedBrowserDisplayId = if (sourceDisplayId != null && sourceRelocationId == null) sourceDisplayId else null
    val keptOnCompanion = try {
      pinnedBrowserDisplayId?.let { SecondarySurface.keepBrowserOnCompanion(activity, it) } ?: false
    } catch (exception: RuntimeException) {
      Log.e(TAG, "Could not keep the browser on display $pinnedBrowserDisplayId", exception)
      call.reject("Could not keep the browser on the current display.", exception)
      return
    }
    // Every mode change clears the game display and resets the companion and placement.
    DualDisplayCoordinator.detectionMode = mode
    DualDisplayCoordinator.gameDisplayId = null
    DiagnosticTrail.record("dual_display_detection_mode", "mode=${mode.wire}")
    SecondaryHomeActivity.cancel("Dual-screen mode changed.")
    SecondarySurface.reset("detection-mode")
    ActivityPlacement.reset("detection-mode")
    if (incoming) {
      // Dismisses the single-screen companion and brings the owner forward before dual-screen
      // detection takes over.
      if (SecondarySurface.usesSingleScreenCompanion(activity)) {
        SecondarySurface.dismiss("detection-mode", ownerVisible = false)
        SecondarySurface.bringOwnerForward(activity)
      }
      pendingSingleScreenDisplayId = null
      // Leaving never-detection derives the screen swap from where the browser is now.
      if (previous == DetectionMode.NEVER) {
        DisplayRouting.swapScreensForBrowser(currentDisplayId, snapshot.browserDisplayId)?.let {
          DualDisplayCoordinator.swapScreens = it
        }
      }
      SecondarySurface.reclaim("detection-mode")
    } else {
      // Picked up by applySurfaces on the next publish, which then relocates the activity.
      pendingSingleScreenDisplayId = sourceRelocationId
    }
    // Brings the owner forward only when a game was set, the browser was not kept on the companion
    // and the activity is not started. It targets the relocation display, or else the current one.
    if (hasGame && !keptOnCompanion && !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      SecondarySurface.bringOwnerForward(activity, sourceRelocationId ?: currentDisplayId)
    }
    DualDisplayCoordinator.announce("detection-mode")
    call.resolve(routingJson(snapshot()))
  }

  /**
   * Returns true when windows may have moved, so publish takes a new snapshot. With a companion
   * display, it relocates or settles the activity and then ensures and arranges the companion.
   * Without one, it dismisses any companion and handles the pending single-screen target and
   * focus.
   */
  private fun applySurfaces(snapshot: RoutingSnapshot, reason: String): Boolean {
    if (snapshot.isSecondarySurface || !SecondarySurface.canManage(activity)) return false
    snapshot.secondaryDisplayId?.let { displayId ->
      snapshot.relocationDisplayId
        ?.let { ActivityPlacement.relocate(activity, it, reason) }
        ?: ActivityPlacement.settled()
      lastDualScreen = snapshot.dualScreen
      val browserIsOnCompanion = snapshot.secondaryHostsBrowser
      SecondarySurface.ensure(activity, displayId, reason)
      SecondarySurface.arrange(browserIsOnCompanion, animated = false, reason = reason)
      return true
    }
    if (SecondarySurface.usesSingleScreenCompanion(activity)) {
      return false
    }
    val pendingDisplayId = pendingSingleScreenDisplayId
    // The pending target counts only while its display is still among the panels.
    val pendingTarget = pendingDisplayId != null && snapshot.panels.any { it.displayId == pendingDisplayId }
    val relocationTarget = pendingTarget && pendingDisplayId != snapshot.currentDisplayId &&
      ActivityPlacement.canRelocateTo(activity, requireNotNull(pendingDisplayId))
    val wasSecondaryVisible = SecondarySurface.displayId != -1
    // Dismisses with the owner hidden when a relocation follows, so the owner is not shown on the
    // display it is leaving.
    SecondarySurface.dismiss(reason, ownerVisible = !relocationTarget)
    if (relocationTarget) {
      ActivityPlacement.relocate(activity, requireNotNull(pendingDisplayId), reason)
      return true
    }
    // The activity is already on the pending display, so the move is treated as done. The pending
    // target is cleared once used.
    val cancelledPendingDisplay = pendingTarget && pendingDisplayId == snapshot.currentDisplayId
    if (pendingDisplayId != null) pendingSingleScreenDisplayId = null
    val placementSettled = ActivityPlacement.settledIfAt(snapshot.currentDisplayId)
    val displayChanged = !isSecondarySurface && lastObservedDisplayId != null && lastObservedDisplayId != snapshot.currentDisplayId
    // Leaving dual-screen mode on the primary surface also counts as a settled transition.
    val dockTransition = !isSecondarySurface && lastDualScreen == true && !snapshot.dualScreen
    if (!isSecondarySurface) {
      lastObservedDisplayId = snapshot.currentDisplayId
      lastDualScreen = snapshot.dualScreen
    }
    if (cancelledPendingDisplay || placementSettled) {
      bridge.webView?.let { webView -> webView.post { webView.requestFocus() } }
    }
    // Without a transition, focus is restored to the owner for a detection-mode change with no
    // companion shown, or the WebView is refocused after dismissing a companion. Any transition
    // notifies focus recovery instead.
    if (isSecondarySurface || (!cancelledPendingDisplay && !placementSettled && !displayChanged && !dockTransition)) {
      if (!wasSecondaryVisible && reason == "detection-mode") {
        SecondarySurface.restoreOwnerFocus(activity)
      } else if (wasSecondaryVisible) {
        bridge.webView?.let { webView -> webView.post { webView.requestFocus() } }
      }
    } else {
      ensureFocusRecovery()?.onTransitionSettled("apply-surfaces")
    }
    return wasSecondaryVisible || cancelledPendingDisplay || placementSettled
  }

  /**
   * Waits up to [framesRemaining] frames for the WebView to report a text
   * editor, then runs [action] either way.
   */
  private fun awaitEditor(framesRemaining: Int, action: () -> Unit) {
    // Retries through a new main-looper post each frame, and the action runs exactly once.
    // Example: 30 frames gives at most 30 retries, about 480 ms.
    if (framesRemaining <= 0 || bridge.webView.onCheckIsTextEditor()) {
      action()
      return
    }
    Handler(Looper.getMainLooper()).postDelayed({ awaitEditor(framesRemaining - 1, action) }, FRAME_MS)
  }

  /**
   * Creates and attaches the recovery once; later calls reuse it.
   */
  private fun ensureFocusRecovery(): WindowFocusRecovery? {
    // Only the primary surface recovers window focus.
    if (isSecondarySurface) return null
    return focusRecovery ?: WindowFocusRecovery(activity) { bridge }.also {
      focusRecovery = it
      it.attach()
    }
  }

  /**
   * Recomputed on every access from SecondarySurface, never cached.
   */
  private val isSecondarySurface get() = SecondarySurface.hosts(bridge)

  private fun watchSurfaceSize() {
    val surface = if (isSecondarySurface) "secondary-task" else "activity"
    // Example: a repeated line such as "surface=activity webView=1080x1920 …" is skipped until the
    // size or display changes.
    activity.runOnUiThread {
      // Record each distinct WebView size and display in the diagnostic trail.
      bridge.webView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
        val displayId = view.display?.displayId
        val display = if (displayId == null) "display=none" else DualDisplayCoordinator.describe(displayId)
        val size = "surface=$surface webView=${view.width}x${view.height} $display"
        if (size == lastSize) return@addOnLayoutChangeListener
        lastSize = size
        DiagnosticTrail.record("dual_display_webview_size", size)
      }
    }
  }

  /**
   * A secondary surface whose bridge is no longer live ignores callbacks.
   */
  private val isInactiveSecondary get() = isSecondarySurface && !SecondarySurface.hasLiveBridge(bridge)

  private fun publish(reason: String, displayId: Int? = null) =
    activity.runOnUiThread {
      // Checked again after applySurfaces, so no event is sent when this instance has become
      // destroyed or inactive by then.
      if (destroyed || isInactiveSecondary) return@runOnUiThread
      val snapshot = snapshot()
      val placed = applySurfaces(snapshot, reason)
      if (destroyed || isInactiveSecondary) return@runOnUiThread
      // Takes a new snapshot when placement may have changed.
      val routing = routingJson(if (placed) snapshot() else snapshot)
      Log.d(TAG, "routing $reason display=$displayId $routing")
      notifyListeners(
        ROUTING_CHANGED,
        JSObject().put("reason", reason).put("displayId", displayId ?: JSONObject.NULL).put("routing", routing),
      )
    }

  private fun snapshot(): RoutingSnapshot {
    val currentDisplayId = DisplayRouting.currentDisplayId(activity)
    // The companion display counts only while detection is not NEVER or a single-screen companion
    // is in use.
    val secondary = SecondarySurface.secondaryDisplayOf(bridge)?.takeIf {
      DualDisplayCoordinator.detectionMode != DetectionMode.NEVER || SecondarySurface.usesSingleScreenCompanion(activity)
    }
    return DisplayRouting.snapshot(
      currentDisplayId,
      secondary,
      DualDisplayCoordinator.swapScreens,
      DualDisplayCoordinator.detectionMode,
      isSecondarySurface,
      DualDisplayCoordinator.gameDisplayId,
    )
  }

  /**
   * Absent optional ids become JSONObject.NULL, so JavaScript sees null keys instead of missing
   * ones.
   */
  private fun routingJson(snapshot: RoutingSnapshot): JSObject = JSObject().apply {
    put("currentDisplayId", snapshot.currentDisplayId)
    put("browserDisplayId", snapshot.browserDisplayId)
    put("detailDisplayId", snapshot.detailDisplayId ?: JSONObject.NULL)
    put("secondaryDisplayId", snapshot.secondaryDisplayId ?: JSONObject.NULL)
    put("isSecondarySurface", snapshot.isSecondarySurface)
    put("externalMonitorId", snapshot.externalMonitorId ?: JSONObject.NULL)
    put("currentRole", snapshot.currentRole)
    put("swapScreens", snapshot.swapScreens)
    put("gameDisplayId", snapshot.gameDisplayId ?: JSONObject.NULL)
    put("dualScreen", snapshot.dualScreen)
    // Dual screen is offered only when it is usable and no detection mode has been chosen yet.
    put("offerDualScreen", snapshot.canUseDualScreen && !DualDisplayCoordinator.hasDetectionModeChoice)
    put("panels", JSArray().apply {
      snapshot.panels.forEach { panel ->
        put(JSObject().apply {
          put("displayId", panel.displayId)
          put("name", panel.name)
          put("width", panel.width)
          put("height", panel.height)
          put("area", panel.area)
          put("state", panel.state)
          put("presentation", panel.presentation)
          put("externalMonitor", panel.externalMonitor)
        })
      }
    })
  }

  /**
   * Pairs the deferred call with its runnable, so superseding can both cancel the post and reject
   * the call.
   */
  data class PendingDetectionMode(val call: PluginCall, val runnable: Runnable)

  /** Exposed to the companion WebView's JavaScript. */
  class SecondarySurfaceBridge { @JavascriptInterface fun isSecondary(): Boolean = true }

  /** Exposed to the primary browser WebView's JavaScript. */
  class BrowserVisibilityBridge(private val owner: AppCompatActivity) {
    /**
     * JavascriptInterface methods are called on the WebView's JavaScript thread, not the UI
     * thread.
     */
    @JavascriptInterface fun isVisibleOnSingleScreenTask(): Boolean = SecondarySurface.isSingleScreenBrowserVisible(owner)
  }

  companion object {
    private const val TAG = "DualDisplay"
    private const val BACK_CHANNEL = "backChannel"
    private const val ROUTING_CHANGED = "routingChanged"
    private const val SURFACE_STATE = "surfaceState"
    private const val KEYBOARD_TEXT = "keyboardText"
    private const val KEYBOARD_ACTION = "keyboardAction"
    /**
     * With FRAME_MS, about 480 ms in all for the keyboard editor wait.
     */
    private const val EDITOR_WAIT_FRAMES = 30
    private const val FRAME_MS = 16L
    // Minimum spacing between applied detection-mode changes.
    const val DETECTION_MODE_COOLDOWN_MS = 650L

    // Routing of the bridge's DualDisplay plugin, or null when it is not loaded.
    @JvmStatic
    fun readBootRouting(bridge: Bridge): JSObject? = (bridge.getPlugin(TAG)?.instance as? DualDisplayPlugin)?.let {
      it.routingJson(it.snapshot())
    }
  }
}
