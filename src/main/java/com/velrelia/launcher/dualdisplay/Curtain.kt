package com.velrelia.launcher.dualdisplay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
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

/**
 * Exchanges the two windows' content roots behind a [Curtain] on each window: the curtains fade
 * in, [onExchange] runs once they fully cover both windows, then they fade out and [onEnd] runs.
 * [cancel] ends it at once: the curtains are lifted and [onEnd] has run when it returns.
 */
internal class SwapAnimation(
    val fragment: SecondarySurfaceFragment,
    private val roots: Pair<View, View>,
    private val onExchange: () -> Unit,
    private val onEnd: () -> Unit,
) {
    private val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION_MS)
    private var curtains: List<Curtain> = emptyList()
    private var exchanged = false
    private var ended = false

    fun start() {
        // Each root's top view is its window's decor view.
        curtains = listOf(roots.first.rootView, roots.second.rootView).map(::Curtain)
        animator.addUpdateListener { step(it.animatedValue as Float) }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = finish()
        })
        animator.start()
    }

    fun cancel() {
        animator.cancel()
        finish()
    }

    private fun step(progress: Float) {
        // The first half covers, the second half reveals: 0.25 gives 0.5 cover, 0.75 gives 0.5.
        if (progress >= 0.5f && !exchanged) {
            exchanged = true
            curtains.forEach { it.cover(1f) }
            onExchange()
        }
        val cover = if (progress < 0.5f) progress * 2f else (1f - progress) * 2f
        curtains.forEach { it.cover(cover) }
    }

    private fun finish() {
        if (ended) return
        ended = true
        curtains.forEach(Curtain::lift)
        onEnd()
    }

    private companion object {
        const val DURATION_MS = 320L
    }
}
