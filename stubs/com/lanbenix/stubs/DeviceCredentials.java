package com.lanbenix.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service with its Google account (a sign-in service, not
 * rebuilt): a shadow of android.credentials.CredentialManager#getCredential, which never answers
 * under Robolectric. With no account it answers the framework's "no credential" error. A caller may
 * add an account (answered as a Google ID token credential) or another credential, which the user
 * then picks, or have the next request fail with a given type, such as the user canceling. Every
 * request is answered on the executor it was given.
 */
@Implements(CredentialManager.class)
public class DeviceCredentials {
    private static final List<Credential> credentials = new ArrayList<>();
    private static final Deque<String> failures = new ArrayDeque<>();
    private static int requests;

    public static void addAccount(String id, String idToken) {
        addCredential(new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                new GoogleIdTokenCredential.Builder().setId(id).setIdToken(idToken).build().getData()));
    }

    public static void addCredential(Credential credential) {
        credentials.add(credential);
    }

    /** The next request not yet failed fails with this GetCredentialException type. */
    public static void failNext(String type) {
        failures.add(type);
    }

    public static int requests() {
        return requests;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests++;
        String failure = failures.isEmpty() && credentials.isEmpty()
                ? GetCredentialException.TYPE_NO_CREDENTIAL : failures.poll();
        Credential picked = failure == null ? credentials.get(0) : null;
        executor.execute(() -> {
            if (picked != null) callback.onResult(new GetCredentialResponse(picked));
            else callback.onError(new GetCredentialException(failure, "The credential service answered " + failure));
        });
    }

    /** Robolectric doesn't reset the static state of shadows it finds in robolectric.properties. */
    public static void reset() {
        credentials.clear();
        failures.clear();
        requests = 0;
    }
}
