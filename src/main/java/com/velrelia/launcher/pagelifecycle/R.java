package com.velrelia.launcher.pagelifecycle;

public final class R {
    private R() {
    }
}
