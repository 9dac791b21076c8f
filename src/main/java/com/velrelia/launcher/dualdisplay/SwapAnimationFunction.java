/*
 * Adapts two SwapAnimation pose steps to a Kotlin one-argument function that takes a float
 * progress value.
 */
package com.velrelia.launcher.dualdisplay;

import kotlin.jvm.functions.Function1;

public final class SwapAnimationFunction implements Function1 {
    public final int kind;       // 0: revealPose; sonst: startPose
    public final SwapAnimation animation;
    public SwapAnimationFunction(SwapAnimation animation, int kind) { this.kind = kind; this.animation = animation; }
    /**
     * The argument is unboxed from Float first, so a null or non-Float argument fails before
     * either pose runs; any kind but 0 picks startPose.
     */
    @Override public final Object invoke(Object arg) { float value = (Float) arg; switch (kind) { case 0: return SwapAnimation.revealPose(animation, value); default: return SwapAnimation.startPose(animation, value); } }
}
