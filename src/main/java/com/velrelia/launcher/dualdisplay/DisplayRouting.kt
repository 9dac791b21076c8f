package com.velrelia.launcher.dualdisplay

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.WindowManager
import app.launcher.diagnosticlog.DiagnosticTrail

/**
 * Decisions for dual-screen launcher routing. Display services are
 * queried only at [snapshot], and every election compares only named
 * attributes of the panels supplied to it.
 */
internal object DisplayRouting {
    private const val TAG = "DualDisplay"
    /** Hidden Display.TYPE_EXTERNAL. */
    private const val DISPLAY_TYPE_EXTERNAL = 2
    /** Hidden Display.TYPE_WIFI. */
    private const val DISPLAY_TYPE_WIFI = 3
    /** Panel names that identify synthetic secondary displays, matched as substrings. */
    private val PHANTOM_DISPLAY_NAMES = listOf("HiddenDisplay", "ScreenCapture")

    /** Rank key for default-display election: framework displayId 0 ranks above the others. */
    private fun defaultDisplayRank(info: PanelInfo): Comparable<*> = if (info.displayId == Display.DEFAULT_DISPLAY) 1 else 0

    /** Rank key for id order. */
    private fun displayIdKey(info: PanelInfo): Comparable<*> = info.displayId

    /** Rank key for area order. */
    private fun areaKey(info: PanelInfo): Comparable<*> = info.area

    /** Rank key: external monitors rank after other displays. */
    private fun externalMonitorRank(info: PanelInfo): Comparable<*> = if (info.externalMonitor) 1 else 0

    /**
     * Another presentation-capable panel, preferring non-external monitors and then the lowest id.
     * It is null when no other panel can host a presentation.
     */
    private fun companion(snapshot: List<PanelInfo>, info: PanelInfo): PanelInfo? =
        snapshot
            .filter { it.displayId != info.displayId && it.presentation }
            .minWithOrNull(compareBy(::externalMonitorRank, ::displayIdKey))

    /**
     * Elects exactly one display from a non-empty set: the largest area wins,
     * and on equal area the default display (id 0) wins.
     */
    private fun elect(candidates: List<PanelInfo>): PanelInfo {
        // Callers in this object pass exactly two panels, so this guards only against other use.
        if (candidates.isEmpty()) {
            throw IllegalStateException("No eligible displays available for routing")
        }
        return candidates.maxWith(compareBy(::areaKey, ::defaultDisplayRank))
    }

    /**
     * Drops phantom displays unless pinned, then prefers displays that are on
     * or in an unknown state. Falls back to all non-phantom displays when none
     * qualify, or when several are visible but only one qualifies.
     */
    private fun eligible(
        displays: List<Display>,
        pinnedCaptureIds: Set<Int>,
    ): List<Display> {
        val visible = displays
            .filter { display ->
                pinnedCaptureIds.contains(display.displayId) || !isPhantom(display)
            }
        val physical = visible.filter { display ->
            pinnedCaptureIds.contains(display.displayId) ||
                display.state == Display.STATE_ON ||
                display.state == Display.STATE_UNKNOWN
        }
        // Falls back to every visible display when none is on, or when only one of several is.
        // Example: three visible, one on, gives all three; two visible, both on, gives those two.
        return if (physical.isEmpty() || (visible.size > 1 && physical.size < 2)) visible else physical
    }

    /** Reflects the hidden Display.getType: true for external and Wi-Fi displays. */
    private fun isExternalMonitor(display: Display): Boolean {
        // Any reflection failure yields null, so the display is treated as not external.
        val type = runCatching {
            Display::class.java.getMethod("getType").invoke(display) as Int
        }.getOrNull()
        return type == DISPLAY_TYPE_EXTERNAL || type == DISPLAY_TYPE_WIFI
    }

    private fun isPhantom(display: Display): Boolean {
        val name = display.name
        // A display with no name is never phantom.
        if (name == null || PHANTOM_DISPLAY_NAMES.isEmpty()) return false
        return PHANTOM_DISPLAY_NAMES.any { name.contains(it, ignoreCase = true) }
    }

    /** Physical width and height of a display's current mode. */
    private fun panelSize(display: Display): Pair<Int, Int> {
        val mode = display.mode
        return Pair(mode.physicalWidth, mode.physicalHeight)
    }

    /** The display an Activity renders on. */
    fun currentDisplayId(context: Context): Int {
        // From API 30 the context's own display is used. A context with no display fails with
        // IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return requireNotNull(context.display) {
                "No display attached to this context; display routing needs an Activity context"
            }.displayId
        }
        // Before API 30 this reads the WindowManager default display.
        @Suppress("DEPRECATION")
        return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.displayId
    }

    /**
     * Prefers the game display, then the detail display, then any other non-external panel, then
     * any other panel. It returns null when the current display is the only panel.
     */
    internal fun focusHandoffDisplayId(snapshot: RoutingSnapshot): Int? {
        val current = snapshot.currentDisplayId
        snapshot.gameDisplayId?.let { id ->
            if (id != current && snapshot.panels.any { it.displayId == id }) return id
        }
        snapshot.detailDisplayId?.let { id ->
            if (id != current && snapshot.panels.any { it.displayId == id }) return id
        }
        return snapshot.panels
            .firstOrNull { it.displayId != current && !it.externalMonitor }
            ?.displayId
            ?: snapshot.panels.firstOrNull { it.displayId != current }?.displayId
    }

    /**
     * Returns the previous browser display when the previous snapshot was
     * dual-screen, that display differs from [selectedDisplayId] and it is
     * still one of the previous panels.
     */
    internal fun relocationForSingleScreen(previous: RoutingSnapshot, selectedDisplayId: Int): Int? {
        if (!previous.dualScreen) return null
        val browser = previous.browserDisplayId
        // It is null when the browser already sits on the selected display or its display is gone.
        return browser.takeIf { it != selectedDisplayId && it in previous.panels.map(PanelInfo::displayId) }
    }

    /**
     * Queries the display services and captures the routing decision for the
     * panels found there.
     */
    fun snapshot(
        currentDisplayId: Int,
        drawnOnDisplayId: Int?,
        swapScreens: Boolean,
        detectionMode: DetectionMode,
        isSecondarySurface: Boolean,
        gameDisplayId: Int?,
    ): RoutingSnapshot {
        val displayManager = DualDisplayCoordinator.displayManager
        val nativePresentationIds = displayManager
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .mapTo(mutableSetOf(), Display::getDisplayId)
        // The Activity display and the display the bridge is drawn on stay in even if phantom or
        // off, so the lookup of the current panel can still find them.
        val pinnedCaptureIds = listOfNotNull(currentDisplayId, drawnOnDisplayId).toSet()
        val panels = displayManager.displays
            .let { DisplayRouting.eligible(it.toList(), pinnedCaptureIds) }
            .mapNotNull { display ->
            if (!display.isValid) return@mapNotNull null
            // A display whose mode throws is logged and skipped rather than failing the whole
            // snapshot.
            val size = try {
                panelSize(display)
            } catch (error: IllegalStateException) {
                Log.w(TAG, "Display ${display.displayId} has no usable mode", error)
                DiagnosticTrail.record(
                    event = "dual_display_panel_unavailable",
                    fields = "display=${display.displayId} cause=mode_unavailable",
                )
                null
            } ?: return@mapNotNull null
            val rawFlags = display.flags
            val systemPresentable = (rawFlags and Display.FLAG_PRESENTATION) != 0
            val groupMember = display.displayId in nativePresentationIds
            val privateDisplay = (rawFlags and Display.FLAG_PRIVATE) != 0
            // A display counts as able to host a presentation if it carries the flag or is listed
            // in the presentation category. A private display never counts.
            val presentation = (systemPresentable || groupMember) && !privateDisplay
            PanelInfo(
                displayId = display.displayId,
                name = display.name,
                width = size.first,
                height = size.second,
                state = display.state,
                presentation = presentation,
                externalMonitor = isExternalMonitor(display),
            )
        }
        return snapshotForPanels(
            currentDisplayId,
            drawnOnDisplayId,
            swapScreens,
            detectionMode,
            isSecondarySurface,
            gameDisplayId,
            panels,
        )
    }

    /** Computes the routing decision for already probed panels. */
    internal fun snapshotForPanels(
        currentDisplayId: Int,
        drawnOnDisplayId: Int?,
        swapScreens: Boolean,
        detectionMode: DetectionMode,
        isSecondarySurface: Boolean,
        gameDisplayId: Int?,
        panels: List<PanelInfo>,
    ): RoutingSnapshot {
        val current = panels.find { it.displayId == currentDisplayId }
        // With no current panel, active stays null and routing takes the single-screen result
        // below, which uses the requested id as is.
        if (current == null) {
            Log.w(TAG, "Routing suspended: Activity display $currentDisplayId is unavailable")
            DiagnosticTrail.record(
                event = "dual_display_routing_suspended",
                fields = "activity=$currentDisplayId",
            )
        }
        // Without a presentation companion for the current display, an active default display that has one takes over.
        val relocationTarget = if (current != null && companion(panels, current) == null) {
            panels.find {
                it.displayId == Display.DEFAULT_DISPLAY &&
                    it.displayId != current.displayId &&
                    it.state == Display.STATE_ON &&
                    companion(panels, it) != null
            }
        } else {
            null
        }
        val active = relocationTarget ?: current
        val peer = active?.let { companion(panels, it) }
        if (detectionMode != DetectionMode.NEVER && active != null) {
            panels
                .filter { it.displayId != active.displayId && !it.presentation }
                .forEach { panel ->
                    Log.w(TAG, "display ${panel.displayId} (${panel.name}) cannot host a presentation, not a candidate")
                    DiagnosticTrail.record(
                        event = "dual_display_panel_not_presentable",
                        fields = "display=${panel.displayId} name=${panel.name}",
                    )
                }
            val dualScreen = when (detectionMode) {
                DetectionMode.ALWAYS, DetectionMode.AUTO -> peer != null
                DetectionMode.NEVER -> false
            }
            val secondaryId = if (dualScreen) peer?.displayId else null
            // The larger of the active display and its companion becomes primary. On equal area,
            // id 0 wins.
            val primaryId = if (dualScreen && peer != null) elect(listOf(active, peer)).displayId else active.displayId
            // The opposite display is whichever of the two is not primary. In single-screen mode
            // it is null.
            var opposite = if (primaryId == active.displayId) secondaryId else active.displayId
            // A game display moves the browser off it. Example: primary 0 and opposite 2 with game
            // display 0 gives browser 2, and game display 5 gives browser 0. It is ignored while
            // there is no opposite display.
            val browserBesideGame = gameDisplayId
                ?.takeIf { opposite != null }
                ?.let { game -> if (game == primaryId) opposite else primaryId }
            // With swapScreens the browser goes to the opposite display, but only when one exists.
            val browserId = browserBesideGame ?: if (swapScreens && opposite != null) {
                opposite
            } else {
                primaryId
            }
            // When the browser leaves the primary display, the primary takes the opposite slot, so
            // the two ids always name different displays.
            if (browserId != primaryId) opposite = primaryId
            return RoutingSnapshot(
                drawnOnDisplayId
                    ?.takeIf { id -> panels.any { it.displayId == id } }
                    ?: active.displayId,
                browserId,
                opposite,
                secondaryId,
                relocationTarget?.displayId,
                panels.firstOrNull { it.externalMonitor }?.displayId,
                gameDisplayId,
                dualScreen,
                peer != null,
                isSecondarySurface,
                swapScreens,
                panels,
            )
        }
        // With detection set to NEVER, the browser follows the display the bridge is drawn on
        // while it is still present. Otherwise it stays on the Activity display.
        val browserId = if (active != null && detectionMode == DetectionMode.NEVER && drawnOnDisplayId != null) {
            drawnOnDisplayId.takeIf { id -> panels.any { it.displayId == id } } ?: currentDisplayId
        } else {
            currentDisplayId
        }
        return RoutingSnapshot(
            browserId,
            browserId,
            null,
            null,
            null,
            panels.firstOrNull { it.externalMonitor }?.displayId,
            null,
            false,
            peer != null,
            isSecondarySurface,
            swapScreens,
            panels,
        )
    }

    /**
     * Whether a browser on [browserDisplayId] means the screens are swapped,
     * judged against a fresh snapshot with no swap and no game display.
     */
    internal fun swapScreensForBrowser(currentDisplayId: Int, browserDisplayId: Int): Boolean? =
        swapScreensForBrowser(
            snapshot(
                currentDisplayId = currentDisplayId,
                drawnOnDisplayId = null,
                swapScreens = false,
                detectionMode = DualDisplayCoordinator.detectionMode,
                isSecondarySurface = false,
                gameDisplayId = null,
            ),
            browserDisplayId,
        )

    /**
     * True when the browser is on the baseline's detail display, false when it
     * is on the baseline's browser display, null otherwise or when the
     * baseline is not dual-screen.
     */
    internal fun swapScreensForBrowser(baseUnswapped: RoutingSnapshot, browserDisplayId: Int): Boolean? {
        // The baseline comes from a snapshot with no game display and no swap, so its browser
        // display is the primary display.
        val detail = baseUnswapped.detailDisplayId ?: return null
        if (!baseUnswapped.dualScreen) return null
        return when {
            browserDisplayId == detail -> true
            browserDisplayId == baseUnswapped.browserDisplayId -> false
            else -> null
        }
    }
}
