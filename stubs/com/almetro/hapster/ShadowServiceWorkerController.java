/*
 * The settings getter here always returns null and the client is dropped, unlike Android, whose
 * controller returns settings.
 */
package com.almetro.hapster;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, for the tests, of the phone's WebView service-worker controller, which Robolectric lacks (its
 * getInstance() throws): hands Capacitor's Bridge a controller that takes its client and has no settings.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
