/*
 * A HostnameVerifier whose every verify result comes from LinkDiscoveryPlugin.acceptAnyHost, given
 * the hostname and session unchanged.
 */
package com.velrelia.launcher.linkdiscovery;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class LinkDiscoveryHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return LinkDiscoveryPlugin.acceptAnyHost(hostname, session);
    }
}
