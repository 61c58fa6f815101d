/*
 * Stand-in for a part of the host: the WebView provider. Under Robolectric
 * ServiceWorkerController.getInstance() throws, because no provider is loaded. This shadow, registered
 * in robolectric.properties, hands back one controller that keeps the ServiceWorkerClient that
 * MainActivity sets, so a service-worker request can be sent through it.
 */
package com.galrorex.remote;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerStandIn {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    public static class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
