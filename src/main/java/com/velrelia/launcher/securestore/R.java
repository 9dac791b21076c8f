package com.velrelia.launcher.securestore;

public final class R {
    private R() {
    }
}
