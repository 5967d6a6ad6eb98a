/*
 * Checks the GoogleBelepes sign-in plugin end to end. Each test sends signIn through Page as the
 * page's JS would, while the DeviceCredentials shadow plays the credential service and counts
 * requests. The tests pin down when an ID token comes back, which error code reaches JS, and when
 * a failed request is retried.
 */
package com.lanbenix.app;

import static android.credentials.GetCredentialException.TYPE_INTERRUPTED;
import static android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL;
import static android.credentials.GetCredentialException.TYPE_USER_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.credentials.Credential;
import android.os.Bundle;

import com.lanbenix.stubs.DeviceCredentials;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleBelepesPluginTest {
    /**
     * Options carrying a clientId; MainActivityTest shows that without one the call fails before
     * any request reaches the credential service.
     */
    private static final String SIGN_IN = "{\"clientId\":\"web-client.apps.googleusercontent.com\"}";

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh Page, whose initializer
     * clears the counters and queues left by the previous test.
     */
    private final Page page = new Page();

    @Test
    public void signInResolvesTheIdTokenOfTheDeviceAccount() throws Exception {
        DeviceCredentials.addAccount("anna@example.com", "id-token-of-anna");
        JSONObject answer = page.call("GoogleBelepes", "signIn", SIGN_IN);
        assertTrue(answer.getBoolean("success"));
        assertEquals("id-token-of-anna", answer.getJSONObject("data").getString("idToken"));
        // A successful first request is not followed by a second one.
        assertEquals(1, DeviceCredentials.requests());
    }

    @Test
    public void aFailedButtonRequestRetriesOnceWithTheAccountChooserUnlessTheUserCanceled() throws Exception {
        // With no account and no queued failure, the shadow answers every request with "no
        // credential", so the first request and its retry both fail.
        JSONObject error = page.call("GoogleBelepes", "signIn", SIGN_IN).getJSONObject("error");
        assertEquals("no_account", error.getString("code"));
        String noCredential = "NoCredentialException: The credential service answered " + TYPE_NO_CREDENTIAL;
        // The message holds the text of both attempts' errors, joined by " | ".
        assertEquals(noCredential + " | " + noCredential, error.getString("message"));
        assertEquals(2, DeviceCredentials.requests());

        // The code comes from the second error alone.
        DeviceCredentials.failNext(TYPE_NO_CREDENTIAL);
        DeviceCredentials.failNext(TYPE_INTERRUPTED);
        assertEquals("failed", page.call("GoogleBelepes", "signIn", SIGN_IN).getJSONObject("error").getString("code"));

        DeviceCredentials.addAccount("anna@example.com", "id-token-of-anna");
        // Only the first request fails; the retry finds the queue empty and picks the account, so
        // two more requests: 4 + 2 = 6.
        DeviceCredentials.failNext(TYPE_INTERRUPTED);
        JSONObject answer = page.call("GoogleBelepes", "signIn", SIGN_IN);
        assertEquals("id-token-of-anna", answer.getJSONObject("data").getString("idToken"));
        assertEquals(6, DeviceCredentials.requests());

        // Canceling ends the call without a retry: one request, 6 + 1 = 7.
        DeviceCredentials.failNext(TYPE_USER_CANCELED);
        assertEquals("canceled", page.call("GoogleBelepes", "signIn", SIGN_IN).getJSONObject("error").getString("code"));
        assertEquals(7, DeviceCredentials.requests());
    }

    @Test
    public void aCredentialOtherThanAGoogleIdTokenIsRejected() throws Exception {
        // The shadow hands this credential back as the user's pick, so the request itself succeeds
        // and the rejection comes from the plugin checking its type.
        DeviceCredentials.addCredential(new Credential("com.example.TYPE_OTHER", new Bundle()));
        JSONObject answer = page.call("GoogleBelepes", "signIn", SIGN_IN);
        assertFalse(answer.getBoolean("success"));
        assertEquals("failed", answer.getJSONObject("error").getString("code"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("com.example.TYPE_OTHER"));
    }
}
