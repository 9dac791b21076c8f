package com.velrelia.launcher.safbridge;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_stat_notification = 2131165282;

        private drawable() {
        }
    }
}
