package com.velrelia.launcher.appmanager;

public final class R {
    private R() {}
}
