package com.velrelia.launcher.gamepadinput;

public final class R {
    private R() {
    }
}
