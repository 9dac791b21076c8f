package com.velrelia.launcher.dualdisplay;

public final class R {
    private R() {}
}
