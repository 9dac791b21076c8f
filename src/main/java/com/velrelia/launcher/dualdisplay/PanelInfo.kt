/*
 * Holds one display panel's id, name, size, state and presentation and external-monitor flags as a
 * value.
 */
package com.velrelia.launcher.dualdisplay

/**
 * Description of one display panel.
 */
data class PanelInfo(
    val displayId: Int,
    val name: String,
    val width: Int,
    val height: Int,
    val state: Int,
    val presentation: Boolean,
    val externalMonitor: Boolean,
) {
    /**
     * Width times height, recomputed on each read: 1080 by 2400 gives 2,592,000.
     */
    val area: Int get() = width * height
}
