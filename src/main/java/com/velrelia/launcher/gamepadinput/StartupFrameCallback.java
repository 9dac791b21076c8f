/*
 * A Choreographer frame callback whose behaviour is fixed by the constructor used. Built from a
 * HomeTouchDrag (selector 0), each frame is forwarded to HomeTouchDrag.onFrame with its frame
 * time. Built from a Context (selector 1), a frame instead schedules a delayed n_2 on the main
 * looper; the ProfileInstallerInitializer argument only picks that constructor and is not kept.
 */
package com.velrelia.launcher.gamepadinput;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import f.n_2;

import java.util.Random;

public final class StartupFrameCallback implements Choreographer.FrameCallback {
    public final int selector;
    public final Object target;

    public StartupFrameCallback(ProfileInstallerInitializer ignored, Context context) {
        this.selector = 1;
        this.target = context;
    }

    public StartupFrameCallback(HomeTouchDrag homeTouchDrag) {
        this.selector = 0;
        this.target = homeTouchDrag;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        int selector = this.selector;
        Object target = this.target;
        switch (selector) {
            case 0:
                HomeTouchDrag.onFrame((HomeTouchDrag) target, frameTimeNanos);
                return;
            default:
                {
                    // Post the delayed work on the main looper (asynchronous handler where available).
                    Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper())
                            : new Handler(Looper.getMainLooper());
                    // Math.max(1000, 1) is always 1000, so the jitter is 0 to 999 ms and the n_2
                    // runs between 5000 and 5999 ms after this frame.
                    int jitter = new Random().nextInt(Math.max(1000, 1));
                    handler.postDelayed(new n_2((Context) target, 1), jitter + 5000);
                    return;
                }
        }
    }
}
