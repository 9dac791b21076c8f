package com.velrelia.launcher.dualdisplay

import android.graphics.drawable.ColorDrawable
import android.view.View
import kotlin.math.roundToInt

/**
 * A dark overlay drawn over the whole decor view, faded in by [cover] and
 * removed by [lift].
 */
private class Curtain(private val decor: View) {

    private val fill = ColorDrawable(0xFF0B0C10.toInt()).apply {
        // Bounds are taken once here, so the fill does not follow later changes in decor size.
        setBounds(0, 0, decor.width, decor.height)
        alpha = 0
    }

    init {
        decor.overlay.add(fill)
    }

    fun cover(progress: Float) {
        // Progress 0..1 maps to alpha 0..255, e.g. 0.5 gives 128.
        fill.alpha = (progress * 255f).roundToInt()
    }

    fun lift() {
        decor.overlay.remove(fill)
    }
}
