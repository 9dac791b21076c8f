/*
 * Runnable for an Activity that runs RendererWatchdog.runDeadline for selector 0 and otherwise
 * recreates the activity unless it is finishing. From API 28 it simply calls recreate. Below that
 * it may take a reflective route using fields, a method and a handler held as c_2 statics,
 * registering a b_2 lifecycle callback around the relaunch and posting a_2 tasks to that handler.
 */
package com.velrelia.launcher.pagelifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

import b0.a_2;
import t.b_2;
import t.c_2;

public final class RendererWatchdogTask implements Runnable {
    public final int selector;
    public final Activity activity;

    public RendererWatchdogTask(Activity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                RendererWatchdog.runDeadline(this.activity);
                return;
            default:
                {
                    Activity activity = this.activity;
                    if (!activity.isFinishing()) {
                        Handler handler = c_2.g;
                        Method method = c_2.f;
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= Build.VERSION_CODES.P) {
                            activity.recreate();
                            return;
                        }
                        // Reflective relaunch; any failure falls back to a plain recreate.
                        if (((sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1) || method != null) && (c_2.e != null || c_2.d != null)) {
                            try {
                                Object token = c_2.c.get(activity);
                                if (token != null) {
                                    Object thread = c_2.b.get(activity);
                                    if (thread != null) {
                                        Application application = activity.getApplication();
                                        b_2 callbacks = new b_2(activity);
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        handler.post(new a_2(callbacks, token, 2));
                                        try {
                                            // Only API 26 and 27 call the reflective method, with
                                            // the token and Boolean.FALSE flags; older levels
                                            // reach recreate here, still inside the callback
                                            // registration.
                                            if (sdk == 26 || sdk == 27) {
                                                Boolean bool = Boolean.FALSE;
                                                method.invoke(thread, token, null, null, 0, bool, null, null, bool, bool);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Posted in finally, so the second a_2 carrying the
                                            // application and callbacks is queued even when the
                                            // invoke throws.
                                            handler.post(new a_2(application, callbacks, 3));
                                        }
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        // Reached when the token or thread is null, the preconditions fail, or
                        // anything in the try block throws.
                        activity.recreate();
                    }
                    return;
                }
        }
    }
}
