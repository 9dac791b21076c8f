package com.velrelia.launcher.linktransport;

public final class R {
    private R() {
    }
}
