package com.velrelia.launcher.homelauncher;

public final class R {
    private R() {
    }
}
