/*
 * Runs a second activity, SecondaryPanelActivity, as its own task on another display and swaps two
 * content roots between the owner's window and the panel's window. A request starts in ensure,
 * which launches the panel task and stores a TaskRequest. attachTask then adds a
 * SecondarySurfaceFragment to the owner's fragment manager and makes it current. arrange, exchange
 * and settleShown move the roots and tell every registered HostWatcher which window now draws its
 * bridge. A single-screen companion mode instead keeps only the browser on the companion display
 * and shows a system Home activity on the owner's display. Swap requests wait in pendingSwap or
 * primaryReturn until they are completed or rejected exactly once.
 */
package com.velrelia.launcher.dualdisplay

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.launcher.diagnosticlog.DiagnosticTrail
import app.launcher.diagnosticlog.basicOptionsForDisplay
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import java.lang.ref.WeakReference

/**
 * Owns the surface on the secondary display and swaps the primary and
 * secondary content roots between the owner's window and the panel's window.
 */
internal object SecondarySurface {
    /**
     * Returned by displayId when no surface exists; bringTaskForward treats it as "no surface
     * display" and falls back to the panel's current display.
     */
    const val NO_DISPLAY = -1

    /** Opaque background put on the owner window while the secondary task opens. */
    const val SURFACE_BACKGROUND = 0xFF0B0C10.toInt()
    private const val TAG = "DualDisplay"
    private const val FRAGMENT_TAG = "dual_display_secondary_surface"
    /**
     * onLaunchIntent treats a MAIN intent carrying this extra as true like a launcher intent.
     */
    private const val EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY"

    /** Whether the two content roots are currently exchanged. */
    @Volatile
    var swapped: Boolean = false
        /**
         * Only exchange flips this; restoreOwnerRoot and release force it back to false.
         */
        private set

    /** The arrangement asked for last; applied once a running animation settles. */
    private var desiredSwapped = false
    /**
     * Non-null while a SwapAnimation runs. arrange refuses to start another one until finishSwap
     * clears it.
     */
    private var animation: SwapAnimation? = null
    /**
     * Callbacks from reclaimForSwap waiting for the surface to show. settleShown completes them,
     * and rejectPendingSwap fails them; a newer reclaimForSwap first rejects any older one, so at
     * most one is held.
     */
    private var pendingSwap: PendingSwap? = null
    /**
     * Set by swapSingleScreenHome when the target display is the owner's own display. It is
     * consumed by completeSingleScreenReturn or rejected by leaveSingleScreenCompanion.
     */
    private var primaryReturn: PrimaryReturn? = null

    /**
     * The fragment made by attachTask; only release sets it back to null.
     */
    @Volatile
    private var current: SecondarySurfaceFragment? = null

    /** Secondary task requested by [ensure], waiting for its panel to attach. */
    private var pending: TaskRequest? = null

    /** Owner whose stop brings the secondary task forward after system Home was shown over it. */
    private var companionAwaitingFocus: AppCompatActivity? = null

    /**
     * Held weakly so a registered primary that goes away is not kept alive. reopenFromDrawer falls
     * back to it when no current fragment names an activity.
     */
    @Volatile
    private var primaryActivity: WeakReference<AppCompatActivity>? = null

    /**
     * Set by keepBrowserOnCompanion and swapSingleScreenHome; cleared by
     * leaveSingleScreenCompanion.
     */
    @Volatile
    private var singleScreenCompanionOwner: AppCompatActivity? = null

    /**
     * Owner that came back to its own display through completeSingleScreenReturn. While set,
     * isSingleScreenBrowserVisible reports true even though the surface was dismissed; stopping,
     * destruction, a new ensure or a new companion session clears it.
     */
    @Volatile
    private var returnedSingleScreenOwner: AppCompatActivity? = null
    /**
     * Home intent resolved by systemHomeIntent, kept so onLaunchIntent can show the same Home
     * again.
     */
    private var singleScreenSystemHome: Intent? = null

    /**
     * One watcher per bridge: a second watchHost for the same bridge replaces the first. exchange
     * and restoreOwnerRoot notify every entry.
     */
    private val hostWatchers = HashMap<Bridge, HostWatcher>()

    /** Follows a host's bridge as its views move between the two windows. */
    interface HostWatcher {
        /** The host's roots are about to move out of their window. */
        fun leaveWindow()

        /** The host now draws in [window]. */
        fun enterWindow(window: Window)
    }

    /** Shows the secondary surface again if it was hidden. */
    fun reclaim(reason: String) {
        // Does nothing when there is no surface or it is already shown.
        val fragment = current
        if (fragment == null || !fragment.hidden) return
        fragment.show(reason)
    }

    /** Displays that could not take a secondary surface; cleared by [reset]. */
    private val refusedDisplays = HashSet<Int>()

    /** Id of the display the secondary surface uses, or [NO_DISPLAY]. */
    val displayId: Int get() = current?.displayId ?: NO_DISPLAY

    /**
     * A bridge whose fragment is the surface fragment belongs to the panel's own content rather
     * than the owner's.
     */
    fun hosts(bridge: Bridge) = bridge.fragment is SecondarySurfaceFragment

    /**
     * False when no surface exists.
     */
    internal fun hasLiveBridge(bridge: Bridge): Boolean = current?.hasBridge(bridge) == true

    /** The panel window when [bridge] is drawn there, otherwise null. */
    fun windowOf(bridge: Bridge): Window? {
        // Resolves to null when there is no surface, as well as when the bridge is drawn in the
        // owner's window.
        return if (drawnInSecondaryWindow(bridge)) current?.panel?.window else null
    }

    /** The secondary display id when [bridge] is drawn in the panel window, otherwise null. */
    fun secondaryDisplayOf(bridge: Bridge): Int? =
        displayId.takeIf { drawnInSecondaryWindow(bridge) }

    /**
     * Returns the panel window whether or not the roots are swapped.
     */
    fun secondaryWindow(): Window? = current?.panel?.window

    /** Whether [owner] runs with a one-panel companion browser. */
    fun usesSingleScreenCompanion(owner: AppCompatActivity): Boolean = singleScreenCompanionOwner === owner

    /** Whether the one-panel companion browser is what [owner]'s display shows. */
    internal fun isSingleScreenBrowserVisible(owner: AppCompatActivity): Boolean {
        // A returned owner counts as showing the browser even though its surface is gone.
        if (returnedSingleScreenOwner === owner) return true
        // Otherwise the owner must be the companion owner, the roots must be swapped and the
        // surface must be shown.
        return usesSingleScreenCompanion(owner) && swapped && current?.hidden == false
    }

    /** Keeps only the browser on the companion and shows system Home on the owner's display. */
    internal fun keepBrowserOnCompanion(owner: AppCompatActivity, displayId: Int): Boolean {
        // Only a shown surface that belongs to this owner and sits on the given display can be
        // kept.
        val fragment = current?.takeIf { it.activity === owner && it.displayId == displayId && !it.hidden }
            ?: return false
        // Any swap animation of this fragment is cut short before swapped is read.
        settle(fragment, "single-screen-mode")
        // The companion is kept only when the roots are already exchanged.
        if (!swapped) return false
        // The first root of the pair is what this method hands to keepBrowserOnly.
        val roots = fragment.roots() ?: error("The secondary task has no content roots.")
        val browserRoot = roots.first
        val home = systemHomeIntent(owner) ?: error("No system Home activity is available.")
        // Home is started only when the owner is at least STARTED. foreground = true records the
        // owner so its stop later brings the panel task forward.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) showSystemHome(owner, home, foreground = true)
        returnedSingleScreenOwner = null
        singleScreenCompanionOwner = owner
        singleScreenSystemHome = home
        // Records the swapped arrangement as wanted, so later settles do not undo it.
        desiredSwapped = true
        fragment.keepBrowserOnly(browserRoot)
        DiagnosticTrail.record("dual_display_companion_retained", "at=$displayId")
        return true
    }

    /** Ends the single-screen companion for [owner] and rejects its pending return. */
    fun leaveSingleScreenCompanion(owner: AppCompatActivity) {
        // Companion fields are cleared only when this owner holds the session; another owner's
        // session is left alone.
        if (usesSingleScreenCompanion(owner)) {
            singleScreenCompanionOwner = null
            singleScreenSystemHome = null
        }
        if (companionAwaitingFocus === owner) companionAwaitingFocus = null
        // The return is cleared before onReject runs, so the callback never sees it still pending.
        primaryReturn?.takeIf { it.owner === owner }?.let {
            primaryReturn = null
            it.callbacks.onReject("The companion display was released.")
        }
    }

    /**
     * A later call for the same bridge replaces the earlier watcher.
     */
    fun watchHost(bridge: Bridge, watcher: HostWatcher) {
        hostWatchers.put(bridge, watcher)
    }

    fun unwatchHost(bridge: Bridge) {
        hostWatchers.remove(bridge)
    }

    /**
     * True for an owner bridge while the roots are swapped and the panel is either single-screen
     * or shown, that is, while the owner's content is drawn by the panel.
     */
    fun staysOnScreen(bridge: Bridge): Boolean {
        val fragment = current ?: return false
        return !hosts(bridge) && swapped && (fragment.singleScreen || !fragment.hidden)
    }

    /**
     * Worked through as a difference: a panel bridge (hosts true) with swapped false gives true,
     * so it is drawn in the panel. An owner bridge (hosts false) with swapped true also gives
     * true. With no surface the result is false.
     */
    private fun drawnInSecondaryWindow(bridge: Bridge): Boolean =
        current?.let { hosts(bridge) != swapped } == true

    /** Completes a return to the owner once it is resumed on its display. */
    fun completeSingleScreenReturn(owner: AppCompatActivity): Boolean {
        // Only the owner recorded in primaryReturn can complete it. Any other caller gets false
        // and nothing changes.
        val pending = primaryReturn?.takeIf { it.owner === owner } ?: return false
        primaryReturn = null
        returnedSingleScreenOwner = owner
        // dismiss also clears any pending request. Passing false leaves the owner's focus alone.
        dismiss("single-screen-swap", false)
        // onReady runs after the surface is torn down.
        pending.callbacks.onReady()
        return true
    }

    fun activityStarting(owner: AppCompatActivity) {
        // Only a surface owned by this activity is started alongside it.
        current?.takeIf { it.activity === owner }?.startWithActivity()
    }

    fun activityStopping(owner: AppCompatActivity) {
        // A returned owner is forgotten once it stops.
        if (returnedSingleScreenOwner === owner) returnedSingleScreenOwner = null
        val request = pending
        // A normal request is dropped when its owner stops, because attachTask commits it with
        // commitNow. A single-screen request survives because it commits with state loss.
        if (request != null && request.owner === owner && !request.singleScreen) pending = null
        val fragment = current
        if (fragment != null && fragment.activity === owner) {
            // The animation is cut short first, so swapped is final before it decides whether the
            // surface stops.
            settle(fragment, "activity-stopping")
            if (companionAwaitingFocus === owner) {
                // Cleared before bringing the panel forward, so this happens once per
                // showSystemHome call made with foreground.
                companionAwaitingFocus = null
                fragment.panel?.let { bringTaskForward(it) }
            }
            // Only a swapped surface stops with its owner.
            if (swapped) fragment.stopWithActivity()
        }
    }

    fun canManage(activity: AppCompatActivity): Boolean {
        // A finishing or destroyed activity never manages the surface. Otherwise it must own the
        // surface, own the pending request, or be at least STARTED.
        if (activity.isFinishing || activity.isDestroyed) return false
        return current?.activity === activity ||
            pending?.owner === activity ||
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    /**
     * Decides what a launcher start of [candidate] means: a duplicate primary is
     * closed in favour of the existing one, otherwise [candidate] registers as primary.
     * Returns true when [candidate] was finished.
     */
    @JvmStatic
    fun reopenFromDrawer(candidate: AppCompatActivity): Boolean {
        // displayId is the display the candidate opened on. It is compared with the primary's
        // display and the surface's display below.
        val intent = candidate.intent
        val displayId = DisplayRouting.currentDisplayId(candidate)
        val systemHome = intent.hasCategory(Intent.CATEGORY_HOME)
        val primary = ((current?.activity as? AppCompatActivity) ?: primaryActivity?.get())
            ?.takeUnless { it.isFinishing || it.isDestroyed }
        // A live primary in a different task makes the candidate a duplicate, unless one of the
        // cases below applies.
        if (primary != null && primary.taskId != candidate.taskId) {
            // A Home start replaces a primary that is not the Home task: the old task is removed
            // and the candidate becomes primary.
            if (systemHome && !ActivityPlacement.isHomeTask(primary)) {
                primary.finishAndRemoveTask()
                registerPrimary(candidate)
                return false
            }
            // A drawer launch in NEVER detection mode, with the Home-task primary on another
            // display or already in companion mode, moves the browser through the single-screen
            // path. The candidate then closes.
            if (
                intent.action == Intent.ACTION_MAIN &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                DualDisplayCoordinator.detectionMode(candidate) == DetectionMode.NEVER &&
                ActivityPlacement.isHomeTask(primary) &&
                (
                    displayId != DisplayRouting.currentDisplayId(primary) ||
                        usesSingleScreenCompanion(primary)
                    )
            ) {
                openSingleScreenFromDrawer(primary, displayId, candidate)
                if (candidate.isTaskRoot) candidate.finishAndRemoveTask() else candidate.finish()
                return true
            }
            // Otherwise the existing primary task is brought to the front and the duplicate
            // candidate is closed.
            candidate.getSystemService(ActivityManager::class.java)
                ?.appTasks
                ?.firstOrNull { it.taskInfo.id == primary.taskId }
                ?.moveToFront()
            // The game hold on the candidate's display is released first. The panel is brought
            // forward only if no game display remains afterwards.
            DualDisplayCoordinator.releaseGameDisplay(displayId)
            current?.panel?.let {
                if (DualDisplayCoordinator.gameDisplayId == null) bringTaskForward(it)
            }
            if (candidate.isTaskRoot) candidate.finishAndRemoveTask() else candidate.finish()
            DiagnosticTrail.record("dual_display_duplicate_primary_closed", "display=$displayId")
            return true
        }
        // Non-launcher starts with no competing primary simply register.
        if (intent.action != Intent.ACTION_MAIN || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            registerPrimary(candidate)
            return false
        }
        val fragment = current
        // A surface exists. A drawer start on its display hands focus to the surface owner's task
        // instead of the candidate.
        if (fragment != null) {
            val secondary = fragment.activity
            // A surface with no owning activity leaves the candidate as primary.
            if (secondary == null) {
                registerPrimary(candidate)
                return false
            }
            // The candidate is already the owner's task, or it opened on another display than the
            // surface's. Either way it stays and becomes primary.
            if (
                secondary.taskId == candidate.taskId ||
                displayId != fragment.displayId
            ) {
                registerPrimary(candidate)
                return false
            }
            val task = candidate.getSystemService(ActivityManager::class.java)
                .appTasks
                .firstOrNull { it.taskInfo.id == secondary.taskId }
            // The owner's task is not among this app's tasks, so the candidate stays.
            if (task == null) {
                registerPrimary(candidate)
                return false
            }
            // The owner's task moves to the front, the game hold on this display is released, and
            // the panel follows. The candidate is then finished below.
            task.moveToFront()
            DualDisplayCoordinator.releaseGameDisplay(displayId)
            fragment.panel?.let { bringTaskForward(it) }
        } else {
            // Without a surface, the candidate stays on the default display, below API level Q,
            // when this app does not hold the Home role, or in NEVER detection mode.
            if (
                displayId == Display.DEFAULT_DISPLAY ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                candidate.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_HOME) != true ||
                DualDisplayCoordinator.detectionMode(candidate) == DetectionMode.NEVER
            ) {
                registerPrimary(candidate)
                return false
            }
            val source = candidate.getSystemService(DisplayManager::class.java)
                .getDisplay(Display.DEFAULT_DISPLAY)
            // The default display must exist and be on before Home is relaunched there.
            if (source == null || source.state != Display.STATE_ON) {
                registerPrimary(candidate)
                return false
            }
            // Starts this package's own Home activity in a new task with options from
            // basicOptionsForDisplay; the candidate then closes below.
            candidate.startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(candidate.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                ActivityOptions.makeBasic().basicOptionsForDisplay().toBundle(),
            )
        }
        // Every path that reaches here closes the candidate: it removes the whole task when the
        // candidate is its root.
        if (candidate.isTaskRoot) candidate.finishAndRemoveTask() else candidate.finish()
        return true
    }

    private fun openSingleScreenFromDrawer(owner: AppCompatActivity, displayId: Int, caller: AppCompatActivity) {
        // When the companion is already active, a swap in flight absorbs the request. A panel
        // already on this display is just brought forward from the caller, and the game hold on
        // that display is released first.
        if (usesSingleScreenCompanion(owner)) {
            if (pendingSwap != null) return
            val panel = current?.takeIf { it.displayId == displayId }?.panel
            if (panel != null) {
                DualDisplayCoordinator.releaseGameDisplay(displayId)
                bringTaskForward(panel, caller)
                return
            }
        }
        // Otherwise a full single-screen swap starts; a failure is only logged.
        swapSingleScreenHome(
            owner,
            displayId,
            caller,
            { DualDisplayCoordinator.announce("single-screen-drawer", null) },
        ) {
            Log.w(TAG, "Could not open launcher on display $displayId: $it")
        }
    }

    fun onLaunchIntent(owner: AppCompatActivity, intent: Intent) {
        // Only MAIN intents are handled.
        if (intent.action != Intent.ACTION_MAIN) return
        // A drawer launch while in companion mode moves the browser to the owner's current
        // display.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && usesSingleScreenCompanion(owner)) {
            openSingleScreenFromDrawer(owner, DisplayRouting.currentDisplayId(owner), owner)
            return
        }
        // A Home intent during companion mode, with no return pending, shows the saved Home again
        // without marking the owner for a later focus hand-off.
        if (intent.hasCategory(Intent.CATEGORY_HOME) && usesSingleScreenCompanion(owner) && primaryReturn == null) {
            val home = singleScreenSystemHome
            if (home != null) {
                try {
                    showSystemHome(owner, home, foreground = false)
                    return
                } catch (throwable: RuntimeException) {
                    Log.w(TAG, "Could not restore system Home", throwable)
                    // If Home cannot be started, the surface is dismissed and the intent falls
                    // through to the launcher handling below.
                    dismiss("system-home-failed")
                }
            }
        }
        // Launcher or home-key intents drop a request that has no panel yet. If a panel exists, it
        // is brought forward unless a game holds a display.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.getBooleanExtra(EXTRA_FROM_HOME_KEY, false)) {
            val panel = current?.panel
            if (panel == null) {
                pending = null
            } else if (DualDisplayCoordinator.gameDisplayId == null) {
                bringTaskForward(panel)
            }
            DualDisplayCoordinator.announce("launch-intent", null)
        }
    }

    /** Hides the secondary surface on [displayId], putting the roots back first. */
    fun yieldDisplay(displayId: Int, reason: String): Boolean {
        val fragment = current ?: return false
        // Only the surface on the given display yields.
        if (fragment.displayId != displayId) return false
        settle(fragment, "yield")
        // Roots are put back unswapped before hiding, so the owner's content returns to the
        // owner's window. The result is whatever hide reports.
        if (swapped) fragment.roots()?.let { exchange(fragment, it) }
        return fragment.hide(reason)
    }

    /** Moves the primary task back while the secondary surface shows its content. */
    fun yieldPrimary(activity: AppCompatActivity, reason: String): Boolean {
        val fragment = current
        // Moving back is only meaningful while the shown panel draws the owner's content.
        if (swapped && fragment != null && !fragment.hidden) {
            DiagnosticTrail.record("dual_display_primary_yielded", "reason=$reason")
            activity.moveTaskToBack(true)
            return true
        }
        return false
    }

    /** The panel when it currently shows the owner's content, otherwise [owner]. */
    internal fun foregroundActivity(owner: AppCompatActivity): AppCompatActivity {
        val fragment = current
        val panel = fragment?.panel
        // The panel must also still be alive, or the owner is returned.
        if (swapped && fragment != null && !fragment.hidden && panel != null && !panel.isDestroyed) return panel
        return owner
    }

    fun ensure(
        activity: AppCompatActivity,
        displayId: Int,
        reason: String,
        caller: AppCompatActivity = activity,
    ) {
        // A finishing or destroyed owner never gets a surface.
        if (activity.isFinishing || activity.isDestroyed) return
        val fragment = current
        // Already attached for this owner and display: nothing to do.
        if (fragment != null && fragment.displayId == displayId && fragment.activity === activity) return
        // The same request is already waiting for its panel.
        if (pending?.owner === activity && pending?.displayId == displayId) return
        val singleScreen = usesSingleScreenCompanion(activity)
        // A single-screen request started by a different caller skips the STARTED check, because
        // the owner may sit behind system Home. Interactivity and keyguard checks still apply.
        if (!canPlace(activity, reason, force = singleScreen && caller !== activity)) return

        // A surface on another display or owned by another activity is torn down first. That also
        // clears any request still pending.
        if (fragment != null) dismiss("relocate")
        // A refused display stays refused until reset clears the set.
        val refused = synchronized(refusedDisplays) { displayId in refusedDisplays }
        if (refused) return

        if (returnedSingleScreenOwner === activity) returnedSingleScreenOwner = null
        // Waits here until the panel calls attachTask.
        pending = TaskRequest(activity, displayId, singleScreen)
        // The owner window gets an opaque background while the panel task opens.
        activity.window.setBackgroundDrawable(ColorDrawable(SURFACE_BACKGROUND))
        DiagnosticTrail.record("dual_display_surface_create", "to=$displayId reason=$reason")

        try {
            openTask(caller, displayId)
        } catch (throwable: RuntimeException) {
            pending = null
            Log.e(TAG, "Could not launch secondary task on display $displayId", throwable)
            refuse(displayId, "task-launch")
        }
    }

    /**
     * Launches the panel in a new task on displayId with no enter or exit animation.
     */
    private fun openTask(caller: AppCompatActivity, displayId: Int) {
        caller.startActivity(
            Intent(caller, SecondaryPanelActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeCustomAnimation(caller, 0, 0)
                .setLaunchDisplayId(displayId)
                .toBundle(),
        )
    }

    /** Attaches the surface fragment requested by [ensure] once its panel has started. */
    internal fun attachTask(panel: SecondaryPanelActivity): SecondarySurfaceFragment? {
        // The request is consumed exactly once, even when it is then rejected.
        val request = pending ?: return null
        pending = null
        val owner = request.owner
        val fragmentManager = owner.supportFragmentManager
        // The owner must still be usable. A single-screen request needs the companion to be
        // active; a normal one cannot commit after the owner saved its state.
        if (
            owner.isFinishing ||
            owner.isDestroyed ||
            fragmentManager.isDestroyed ||
            (request.singleScreen && !usesSingleScreenCompanion(owner)) ||
            (!request.singleScreen && fragmentManager.isStateSaved)
        ) {
            rejectPendingSwap("The primary activity is stopping.")
            return null
        }
        // A panel that landed on another display than requested makes that display refused.
        if (DisplayRouting.currentDisplayId(panel) != request.displayId) {
            refuse(request.displayId, "task-wrong-display")
            return null
        }
        val fragment = SecondarySurfaceFragment.newInstance(panel, request.displayId, request.singleScreen)
        current = fragment
        // Container id 0 adds the fragment without placing it in a view, so it follows the owner's
        // fragment lifecycle. Single-screen requests commit with state loss because their owner
        // may be stopped.
        val transaction = fragmentManager.beginTransaction().add(0, fragment, FRAGMENT_TAG)
        if (request.singleScreen) transaction.commitNowAllowingStateLoss() else transaction.commitNow()
        return fragment
    }

    internal fun beforePanelHidden(fragment: SecondarySurfaceFragment) {
        // Only the current surface is handled.
        if (current !== fragment) return
        settle(fragment, "panel-stopping")
        // Normal surfaces put the roots back before the panel hides; a single-screen panel keeps
        // the browser.
        if (swapped && !fragment.singleScreen) {
            fragment.roots()?.let { exchange(fragment, it) }
        }
    }

    /** Brings [owner]'s task forward, relocating it to [displayId] when it sits elsewhere. */
    internal fun bringOwnerForward(
        owner: AppCompatActivity,
        displayId: Int = DisplayRouting.currentDisplayId(owner),
    ) {
        // Relocation relaunches the owner's own class with SINGLE_TOP and NEW_TASK on the target
        // display. It happens only when ActivityPlacement allows it; otherwise the owner's task is
        // simply moved to the front.
        if (
            displayId != DisplayRouting.currentDisplayId(owner) &&
            ActivityPlacement.canRelocateTo(owner, displayId)
        ) {
            owner.startActivity(
                Intent(owner, owner.javaClass).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
                ActivityOptions.makeCustomAnimation(owner, 0, 0)
                    .setLaunchDisplayId(displayId)
                    .toBundle(),
            )
            return
        }
        owner.getSystemService(ActivityManager::class.java)
            ?.appTasks
            ?.firstOrNull { it.taskInfo.id == owner.taskId }
            ?.moveToFront()
    }

    /** Brings the secondary task forward on the surface's display. */
    internal fun bringTaskForward(
        secondaryPanel: SecondaryPanelActivity,
        originActivity: AppCompatActivity? = null,
    ) {
        // The activity that starts the panel is chosen in this order: the given origin, then the
        // surface owner, then the panel itself.
        val launchingActivity = originActivity ?: current?.activity ?: secondaryPanel
        // Uses the surface's display when one exists, otherwise the display the panel is on now.
        val displayId = current?.displayId?.takeIf { it != NO_DISPLAY }
            ?: DisplayRouting.currentDisplayId(secondaryPanel)
        // SINGLE_TOP lets a panel already on top receive the intent instead of stacking a second
        // instance.
        launchingActivity.startActivity(
            Intent(launchingActivity, SecondaryPanelActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeCustomAnimation(launchingActivity, 0, 0)
                .setLaunchDisplayId(displayId)
                .toBundle(),
        )
    }

    /** A destroyed owner must release the secondary surface that points back to it. */
    fun ownerDestroyed(activity: AppCompatActivity) {
        // Companion, return and pending request state tied to this activity are dropped first.
        if (returnedSingleScreenOwner === activity) returnedSingleScreenOwner = null
        leaveSingleScreenCompanion(activity)
        if (pending?.owner === activity) pending = null
        val fragment = current
        // With no surface, any waiting swap can no longer complete, so it is rejected.
        if (fragment == null) {
            rejectPendingSwap("The primary activity was destroyed.")
            return
        }
        // A surface owned by another activity is left alone, and so is its pending swap.
        if (fragment.activity !== activity) return
        rejectPendingSwap("The primary activity was destroyed.")
        fragment.teardown("activity-destroyed")
    }

    fun reclaimForSwap(
        activity: AppCompatActivity,
        displayId: Int,
        caller: AppCompatActivity = activity,
        onReady: () -> Unit,
        onReject: (String) -> Unit,
    ) {
        // Any earlier swap is rejected before this one is recorded.
        rejectPendingSwap("Superseded by another swap.")
        desiredSwapped = true
        val fragment = current
        // A shown surface on the target display is swapped at once without animation. arrange
        // calls onReady even when it skips the exchange, and onReject is never used on this path.
        if (fragment != null && fragment.displayId == displayId && !fragment.hidden) {
            arrange(true, false, "swap-game", onReady)
            return
        }
        // A hidden surface on the target display is shown again. settleShown then exchanges the
        // roots and calls onReady.
        if (fragment != null && fragment.displayId == displayId && fragment.hidden) {
            pendingSwap = PendingSwap(onReady, onReject)
            fragment.show("swap-game")
            return
        }
        // Otherwise a new surface is requested. If ensure left no pending request and no surface
        // on that display, it declined quietly, so the swap is rejected here.
        pendingSwap = PendingSwap(onReady, onReject)
        ensure(activity, displayId, "swap-game", caller)
        if (pending == null && current?.displayId != displayId) {
            rejectPendingSwap("Could not open secondary surface on display $displayId.")
        }
    }

    /** Shows system Home on the owner's display while the browser moves to [displayId]. */
    fun swapSingleScreenHome(
        owner: AppCompatActivity,
        displayId: Int,
        caller: AppCompatActivity = owner,
        onReady: () -> Unit,
        onReject: (String) -> Unit,
    ) {
        // Targeting the owner's own display means going back. The return completes at once if the
        // owner is already resumed; otherwise it waits for a later completeSingleScreenReturn.
        if (displayId == DisplayRouting.currentDisplayId(owner)) {
            primaryReturn = PrimaryReturn(owner, PendingSwap(onReady, onReject))
            bringOwnerForward(owner)
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                completeSingleScreenReturn(owner)
            }
            return
        }
        val home = systemHomeIntent(owner)
        // No system Home: the swap is rejected before any state changes.
        if (home == null) {
            onReject("No system Home activity is available.")
            return
        }
        // Companion state is set before reclaimForSwap, so ensure sees the companion and builds a
        // single-screen request.
        returnedSingleScreenOwner = null
        singleScreenCompanionOwner = owner
        singleScreenSystemHome = home
        reclaimForSwap(
            owner,
            displayId,
            caller,
            {
                // Home is shown only when the owner is started. If it cannot start, the surface is
                // dismissed and the caller's onReject gets the message instead of onReady.
                try {
                    if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        showSystemHome(owner, home, foreground = true)
                    }
                    onReady()
                } catch (throwable: RuntimeException) {
                    dismiss("system-home-failed")
                    onReject("Could not open system Home: ${throwable.message}")
                }
            },
        ) { error ->
            leaveSingleScreenCompanion(owner)
            // A rejected swap also ends the companion session before the caller hears of it.
            onReject(error)
        }
    }

    private fun rejectPendingSwap(reason: String) {
        // The field is cleared before the callback runs, so the callback can start a new swap.
        val pending = pendingSwap ?: return
        pendingSwap = null
        pending.onReject(reason)
    }

    internal fun registerPrimary(owner: AppCompatActivity) {
        // Registering the same owner again keeps the existing reference.
        if (primaryActivity?.get() === owner) return
        primaryActivity = WeakReference(owner)
    }

    internal fun unregisterPrimary(owner: AppCompatActivity) {
        // Only the registered owner can unregister itself.
        if (primaryActivity?.get() === owner) primaryActivity = null
    }

    /** Brings the owner forward and focuses its browser when no game holds a display. */
    internal fun restoreOwnerFocus(owner: AppCompatActivity?) {
        // Nothing happens for a missing, finishing, destroyed or unstarted owner, or while a game
        // holds a display.
        if (
            owner == null ||
            owner.isFinishing ||
            owner.isDestroyed ||
            DualDisplayCoordinator.gameDisplayId != null ||
            !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) return
        bringOwnerForward(owner)
        // Focuses the first watched bridge that is not the panel's own. The post defers the focus
        // request to the view's message queue.
        val host = hostWatchers.keys.firstOrNull { !hosts(it) } ?: return
        val webView = host.webView ?: return
        webView.post { webView.requestFocus() }
    }

    /** Whether surfaces may be changed now: started (unless forced), interactive and unlocked. */
    internal fun canPlace(
        owner: AppCompatActivity,
        source: String,
        force: Boolean = false,
    ): Boolean {
        // force skips only the lifecycle check; the interactive and keyguard checks always apply.
        if (!force && !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Log.d(TAG, "$source: activity is not started, leaving surfaces alone")
            DiagnosticTrail.record("dual_display_ensure_skipped", "cause=not_started reason=$source")
            return false
        }
        // Each refusal is both logged and recorded with its cause and source.
        if (!(owner.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) {
            Log.d(TAG, "$source: device is not interactive, leaving surfaces alone")
            DiagnosticTrail.record("dual_display_ensure_skipped", "cause=not_interactive reason=$source")
            return false
        }
        if ((owner.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked) {
            Log.d(TAG, "$source: keyguard is locked, leaving surfaces alone")
            DiagnosticTrail.record("dual_display_ensure_skipped", "cause=keyguard reason=$source")
            return false
        }
        return true
    }

    /** The secondary task died or was closed; a user close also ends the owner's task. */
    internal fun taskDestroyed(
        fragment: SecondarySurfaceFragment,
        userClosed: Boolean,
    ) {
        // Callbacks from a surface that is no longer current are ignored.
        if (current !== fragment) return
        val owner = fragment.activity
        val display = DualDisplayCoordinator.displayManager.getDisplay(fragment.displayId)
        // A close counts as the user's only while the display still exists and the owner is alive
        // and not finishing.
        val closedByUser = userClosed &&
            display != null &&
            owner != null &&
            !owner.isFinishing
        if (closedByUser) {
            // A user close clears the game display and removes the owner's whole task before the
            // surface is torn down.
            DualDisplayCoordinator.gameDisplayId = null
            DiagnosticTrail.record(
                "dual_display_session_closed",
                "task=${fragment.panel?.taskId}",
            )
            owner.finishAndRemoveTask()
        }
        fragment.teardown(if (closedByUser) "task-closed" else "task-destroyed")
    }

    /** Marks [displayId] as unable to take a secondary surface. */
    internal fun refuse(
        displayId: Int,
        reason: String,
    ) {
        // All reads and writes of refusedDisplays go through this lock.
        synchronized(refusedDisplays) {
            refusedDisplays += displayId
        }
        DiagnosticTrail.record("dual_display_surface_refused", "at=$displayId reason=$reason")
        // A refusal also fails any swap waiting on a surface.
        rejectPendingSwap("Could not place secondary surface on display $displayId ($reason).")
    }

    /** Drops the pending request and every refused display. */
    fun reset(reason: String) {
        // Clears the waiting request but keeps the current surface.
        pending = null
        val dropped = synchronized(refusedDisplays) {
            refusedDisplays.size.also { refusedDisplays.clear() }
        }
        // Nothing is recorded when the set was already empty.
        if (dropped != 0) {
            DiagnosticTrail.record(
                "dual_display_refusals_dropped",
                "count=$dropped reason=$reason",
            )
        }
    }

    /** Tears down the current secondary surface. */
    fun dismiss(
        reason: String,
        ownerVisible: Boolean = true,
    ) {
        // Clears the waiting request even when no surface exists.
        pending = null
        val fragment = current ?: return
        Log.d(TAG, "dismiss $reason: finishing secondary surface on display ${fragment.displayId}")
        DiagnosticTrail.record("dual_display_dismiss_secondary", "at=${fragment.displayId} reason=$reason")
        // ownerVisible is passed through to teardown; completeSingleScreenReturn uses false here.
        fragment.teardown(reason, ownerVisible)
    }

    /** Forgets [fragment], first putting the owner's root back into the owner's window. */
    internal fun release(fragment: SecondarySurfaceFragment) {
        // Only the current surface releases shared state.
        if (current !== fragment) return
        (fragment.activity as? AppCompatActivity)?.let(::leaveSingleScreenCompanion)
        rejectPendingSwap("The secondary display was released.")
        SecondaryHomeActivity.cancel("The secondary display was released.")
        settle(fragment, "release")
        // The owner's root goes back into its window before the surface is forgotten.
        if (swapped) {
            fragment.roots()?.let { restoreOwnerRoot(fragment, it) }
        }
        current = null
        swapped = false
    }

    /**
     * Returns false when there is no surface.
     */
    fun releaseReturnedGame(): Boolean = current?.releaseReturnedGame() ?: false

    /** Applies a pending arrangement once the surface is shown again. */
    internal fun settleShown(fragment: SecondarySurfaceFragment) {
        if (current !== fragment) return
        // One exchange always reaches the desired state, because exchange flips swapped. Normal
        // surfaces apply it only while the owner is started; single-screen ones apply it
        // regardless.
        if (desiredSwapped != swapped && (fragment.singleScreen || activityStarted(fragment))) {
            fragment.roots()?.let { roots ->
                DiagnosticTrail.record("dual_display_arrange", "swapped=$desiredSwapped animate=false reason=reclaim")
                exchange(fragment, roots)
                // A single-screen reclaim reattaches the browser view through the PageLifecycle plugin.
                if (fragment.singleScreen && swapped) {
                    ((fragment.activity as? BridgeActivity)
                        ?.bridge?.getPlugin("PageLifecycle")
                        ?.instance as? BrowserAttachment)?.attachBrowserView()
                }
            }
        }
        // A waiting swap completes even when no exchange was needed.
        completePendingSwap()
    }

    /**
     * Looked up as the instance of the "PageLifecycle" plugin on the owner's bridge.
     */
    interface BrowserAttachment {
        fun attachBrowserView()
    }

    private fun completePendingSwap() {
        // Cleared before onReady runs, so the callback can request another swap.
        val completed = pendingSwap ?: return
        pendingSwap = null
        completed.onReady()
    }

    /** Exchanges the roots so that [desiredSwapped] holds, optionally animated. */
    fun arrange(
        desiredSwapped: Boolean,
        animated: Boolean,
        reason: String,
        onDone: () -> Unit = {},
    ) {
        // The wish is stored even when this call skips, so finishSwap or settleShown can apply it
        // later. Example: arrange(true) during an animation calls onDone at once and leaves the
        // exchange to finishSwap.
        this.desiredSwapped = desiredSwapped
        val fragment = current
        // Every early return still calls onDone, so callers are never left waiting.
        if (fragment == null || fragment.hidden || animation != null) {
            onDone()
            return
        }
        if (swapped == desiredSwapped) {
            onDone()
            return
        }
        if (!activityStarted(fragment)) {
            DiagnosticTrail.record(
                "dual_display_arrange_skipped",
                "cause=activity_stopped swapped=$desiredSwapped reason=$reason",
            )
            onDone()
            return
        }
        // A surface without roots cannot be arranged.
        val roots = fragment.roots() ?: run {
            DiagnosticTrail.record(
                "dual_display_arrange_skipped",
                "cause=no_roots swapped=$desiredSwapped reason=$reason",
            )
            onDone()
            return
        }
        Log.d(TAG, "arrange $reason: swapped=$desiredSwapped animate=$animated")
        DiagnosticTrail.record("dual_display_arrange", "swapped=$desiredSwapped animate=$animated reason=$reason")
        if (!animated) {
            exchange(fragment, roots)
            onDone()
            return
        }
        // SwapAnimation receives exchange as an action and finishSwap as its completion;
        // finishSwap is what clears animation.
        animation = SwapAnimation(fragment, roots, { exchange(fragment, roots) }) {
            finishSwap(onDone)
        }.also { it.start() }
    }

    private fun finishSwap(onDone: () -> Unit) {
        // Cleared before onDone, so the callback may call arrange again.
        animation = null
        onDone()
        // A request made while the animation ran only recorded its intent; apply it now.
        if (desiredSwapped != swapped) arrange(desiredSwapped, animated = false, reason = "settle")
    }

    private fun exchange(
        fragment: SecondarySurfaceFragment,
        roots: Pair<View, View>,
    ) {
        // Watchers leave their window before the roots move and re-enter the one now drawing them.
        hostWatchers.values.forEach(HostWatcher::leaveWindow)
        // Each root is detached from its own parent and added to the other's, keeping its layout
        // params. Both roots must already have parents for the casts.
        val (primaryRoot, spareRoot) = roots
        val primaryParent = primaryRoot.parent as ViewGroup
        val spareParent = spareRoot.parent as ViewGroup
        primaryParent.removeView(primaryRoot)
        spareParent.removeView(spareRoot)
        primaryParent.addView(spareRoot, spareRoot.layoutParams)
        spareParent.addView(primaryRoot, primaryRoot.layoutParams)
        // Both roots ask for focus, each within its own window.
        primaryRoot.requestFocus()
        spareRoot.requestFocus()
        // Flipping, rather than setting, keeps swapped tied to the number of exchanges.
        swapped = !swapped
        DiagnosticTrail.record("dual_display_exchanged", "swapped=$swapped at=${fragment.displayId}")
        val primaryWindow = fragment.requireActivity().window
        val secondaryWindow = fragment.panel?.window
        // Watchers are placed using the new swapped value. Example: swapped goes false to true and
        // an owner bridge (hosts false) gives true from drawnInSecondaryWindow, so it enters the
        // panel window.
        hostWatchers.forEach { (bridge, watcher) ->
            (if (drawnInSecondaryWindow(bridge)) secondaryWindow else primaryWindow)?.let(watcher::enterWindow)
        }
    }

    /** Puts the owner's root back into the owner's content view and ends the swap. */
    private fun restoreOwnerRoot(
        fragment: SecondarySurfaceFragment,
        roots: Pair<View, View>,
    ) {
        // All watchers leave first; only owner bridges re-enter below.
        hostWatchers.values.forEach(HostWatcher::leaveWindow)
        val content = fragment.activity?.findViewById<ViewGroup>(android.R.id.content)
        // The root that currently sits in the owner's content view is the one to take out.
        val (displaced, ownerRoot) =
            if (content != null && roots.second.parent === content) roots.second to roots.first else roots
        // Falls back to the content view when the displaced root has no parent.
        val ownerParent = displaced.parent as? ViewGroup ?: content
        val panelParent = ownerRoot.parent as? ViewGroup
        ownerParent?.removeView(displaced)
        panelParent?.removeView(ownerRoot)
        // The owner root is added back only if it came free. The displaced root is not put back
        // anywhere here.
        if (ownerParent != null && ownerRoot.parent == null) {
            ownerParent.addView(ownerRoot, ownerRoot.layoutParams)
        }
        swapped = false
        val window = fragment.activity?.window
        if (window != null) {
            // Panel bridges are not given a window here.
            hostWatchers.forEach { (bridge, watcher) ->
                if (!hosts(bridge)) watcher.enterWindow(window)
            }
        }
        // Focus is posted so it runs after the root is attached again.
        ownerRoot.post {
            ownerRoot.requestFocus()
            hostWatchers.keys.firstOrNull { !hosts(it) }?.webView?.requestFocus()
        }
    }

    /** Cancels the running swap animation if it belongs to [fragment]. */
    private fun settle(fragment: SecondarySurfaceFragment, reason: String) {
        val animation = animation
        // An animation of another fragment, or none at all, is left running.
        if (animation == null || animation.fragment !== fragment) return
        Log.d(TAG, "swap animation cut short: $reason")
        animation.cancel()
    }

    /**
     * requireActivity throws if the fragment is no longer attached to an activity.
     */
    private fun activityStarted(fragment: SecondarySurfaceFragment) =
        fragment.requireActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun showSystemHome(
        owner: AppCompatActivity,
        intent: Intent,
        foreground: Boolean,
    ) {
        // Home opens on the owner's current display with no animation.
        owner.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(owner, 0, 0)
                .setLaunchDisplayId(DisplayRouting.currentDisplayId(owner))
                .toBundle(),
        )
        // Only a foreground Home marks the owner for the panel hand-off in activityStopping; a
        // background one clears the mark.
        companionAwaitingFocus = if (foreground) owner else null
    }

    /** An exported Home activity of another package, or null. */
    private fun systemHomeIntent(owner: AppCompatActivity): Intent? {
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // MATCH_SYSTEM_ONLY limits results to system apps. The first match with non-negative
        // priority that is exported and from another package wins.
        val activity = owner.packageManager
            .queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)
            .firstOrNull { it.priority >= 0 && it.activityInfo.exported && it.activityInfo.packageName != owner.packageName }
            ?.activityInfo
            ?: return null
        // The query intent itself is reused, given that component and NEW_TASK.
        return query
            .setComponent(ComponentName(activity.packageName, activity.name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * onReady and onReject; exactly one of them is called per stored request.
     */
    data class PendingSwap(val onReady: () -> Unit, val onReject: (String) -> Unit)
    /**
     * Stored by ensure and consumed by attachTask. singleScreen selects the state-loss commit.
     */
    data class TaskRequest(
        val owner: AppCompatActivity,
        val displayId: Int,
        val singleScreen: Boolean,
    )
    /**
     * Returns to the owner's own display and completes when completeSingleScreenReturn runs for
     * that owner.
     */
    data class PrimaryReturn(val owner: AppCompatActivity, val callbacks: PendingSwap)
}
