package com.velrelia.launcher.linkdiscovery;

public final class R {
    private R() {
    }
}
