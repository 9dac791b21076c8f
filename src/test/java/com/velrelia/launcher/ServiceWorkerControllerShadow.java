/*
 * Stands in for the WebView service-worker controller under Robolectric. Every call to getInstance
 * returns one shared anonymous controller. Its settings getter yields null and its client setter
 * ignores the client, so code that asks for a controller gets one.
 */
package com.velrelia.launcher;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no ServiceWorkerController; Capacitor's Bridge asks for one when it loads the WebView. */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerShadow {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
