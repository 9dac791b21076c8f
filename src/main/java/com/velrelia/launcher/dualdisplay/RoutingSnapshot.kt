package com.velrelia.launcher.dualdisplay

/**
 * Display ids and flags used to route the launcher's surfaces.
 */
data class RoutingSnapshot(
    /** The screen the user is currently interacting with. */
    val currentDisplayId: Int,
    /** Display hosting the browser panel. */
    val browserDisplayId: Int,
    val detailDisplayId: Int?,
    val secondaryDisplayId: Int?,
    val relocationDisplayId: Int?,
    val externalMonitorId: Int?,
    val gameDisplayId: Int?,
    val dualScreen: Boolean,
    val canUseDualScreen: Boolean,
    /** True when the current surface is the secondary one. */
    val isSecondarySurface: Boolean,
    val swapScreens: Boolean,
    val panels: List<PanelInfo>,
) {
    /**
     * Role of the current surface: detail only on the secondary surface in
     * dual-screen mode, browser otherwise.
     */
    val currentRole: String get() = if (dualScreen && isSecondarySurface) ROLE_DETAIL else ROLE_BROWSER

    /** True when the browser is on the secondary display. */
    val secondaryHostsBrowser: Boolean
        get() = secondaryDisplayId != null && browserDisplayId == secondaryDisplayId

    /**
     * currentRole only returns these two values. It returns detail only when both dualScreen and
     * isSecondarySurface are true, so the secondary surface reports browser outside dual-screen
     * mode.
     */
    companion object {
        const val ROLE_BROWSER = "browser"
        const val ROLE_DETAIL = "detail"
    }
}
