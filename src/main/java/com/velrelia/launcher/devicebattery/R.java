package com.velrelia.launcher.devicebattery;

public final class R {
    private R() {}
}
