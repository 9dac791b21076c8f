/*
 * Exposes the finish-reveal and start-arrival steps of a SwapAnimation as Kotlin zero-argument
 * functions.
 */
package com.velrelia.launcher.dualdisplay;

import kotlin.jvm.functions.Function0;

public final class SwapAnimationSupplier implements Function0 {
    public final int kind;       // 0: finishReveal; sonst: startArrival
    public final SwapAnimation animation;
    public SwapAnimationSupplier(SwapAnimation animation, int kind) { this.kind = kind; this.animation = animation; }
    /**
     * Kind 0 finishes the reveal; every other kind starts the arrival.
     */
    @Override public final Object invoke() { switch (kind) { case 0: return SwapAnimation.finishReveal(animation); default: return SwapAnimation.startArrival(animation); } }
}
