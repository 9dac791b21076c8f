/*
 * Empty holder class with no members; nothing in it runs.
 */
package com.velrelia.launcher.safbridge;

public final class SafBridgePluginKt {
}
