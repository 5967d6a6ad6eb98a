package com.lanbenix.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: a shadow of
 * ServiceWorkerController whose getInstance hands out a controller, and names a current WebView
 * package, so that Capacitor's bridge starts.
 */
@Implements(ServiceWorkerController.class)
public class DeviceWebView {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "135.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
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
