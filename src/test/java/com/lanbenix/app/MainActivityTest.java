/*
 * Checks that MainActivity starts the Capacitor bridge. The WebView loads the local address, the
 * local server serves the app page with the bridge script injected, both plugins are registered,
 * and a call made the way the page's JS makes it gets an answer.
 */
package com.lanbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.lanbenix.stubs.DeviceCredentials;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheAppPageAndBothPlugins() throws Exception {
        Page page = new Page();
        String url = shadowOf(page.bridge.getWebView()).getLastLoadedUrl();
        assertEquals("https://localhost", url);
        String html = new String(page.bridge.getLocalServer().shouldInterceptRequest(mainFrame(url + "/"))
                .getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("nativePromise('GoogleBelepes', 'signIn'"));
        assertTrue(html.contains("androidBridge")); // native-bridge.js injected into the page
        assertNotNull(page.bridge.getPlugin("Iranytu"));
        assertNotNull(page.bridge.getPlugin("GoogleBelepes"));

        // Empty options carry no clientId, so the plugin answers "failed" and not a single request
        // reaches the credential shadow.
        JSONObject answer = page.call("GoogleBelepes", "signIn", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("failed", answer.getJSONObject("error").getString("code"));
        assertEquals(0, DeviceCredentials.requests());
    }

    private static WebResourceRequest mainFrame(String url) {
        // A GET for the main frame with no headers, the shape of a top-level page load.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
