package com.velrelia.launcher.assetguard;

public final class R {
    private R() {}
}
