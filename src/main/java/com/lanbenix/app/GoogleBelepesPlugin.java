/*
 * Obtains a Google ID token on Android through the Credential Manager and returns it to the
 * JavaScript caller as "idToken". signIn checks the clientId and starts the first attempt with the
 * Sign in with Google button option. kerj builds the request, and its callback either resolves
 * with the token or rejects. If the first attempt fails for any reason other than cancellation,
 * the callback calls kerj again once with the account-picker option and passes along the first
 * error's text. The rejection codes "canceled", "no_account" and "failed" let the JS side tell the
 * outcomes apart.
 */
package com.lanbenix.app;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetCustomCredentialOption;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Natív Google-belépés Androidon a Credential Manageren keresztül: kinyerjük
 * belőle az idToken-t és visszaadjuk a JS-nek.
 */
@CapacitorPlugin(name = "GoogleBelepes")
public class GoogleBelepesPlugin extends Plugin {

    @PluginMethod
    public void signIn(PluginCall call) {
        // The empty default and the null check together cover a missing key and an explicit null;
        // both reject with "failed" before any request is sent.
        String clientId = call.getString("clientId", "");
        if (clientId == null || clientId.isEmpty()) {
            call.reject("Hiányzik a clientId.", "failed");
            return;
        }
        // gomb=true selects the button flow for the first attempt; elozo starts empty because
        // there is no earlier error to report yet.
        kerj(call, clientId, true, "");
    }

    /**
     * Egy próbálkozás. Előbb a Google-gombos folyamat; ha az hibával tér vissza,
     * egy szűretlen fiókválasztós körrel próbál újra.
     *
     * Az autoSelectEnabled(false) miatt nem választ fiókot a háttérben.
     */
    private void kerj(PluginCall call, String kliens, boolean gomb, String elozo) {
        Context kont = getContext();

        // kliens is the server client ID in both branches; the fallback turns off account
        // filtering, so every device account is offered, not only ones that already authorized the
        // app.
        GetCustomCredentialOption opt = gomb
                ? new GetSignInWithGoogleOption.Builder(kliens).build()
                : new GetGoogleIdOption.Builder()
                        .setServerClientId(kliens)
                        .setFilterByAuthorizedAccounts(false)
                        .setAutoSelectEnabled(false)
                        .build();

        // Each request carries exactly one option, so which flow the user sees depends only on
        // gomb.
        GetCredentialRequest kerelem = new GetCredentialRequest.Builder()
                .addCredentialOption(opt)
                .build();

        // A new CancellationSignal is created and not kept, so the request can end only through
        // onResult or onError; callbacks run on the main thread executor.
        CredentialManager.create(kont).getCredentialAsync(
                getActivity(),
                kerelem,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(kont),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse eredmeny) {
                        Credential jegy = eredmeny.getCredential();
                        // Both checks are needed: a Google ID token arrives as a CustomCredential
                        // with this type string; any other credential is rejected with its type
                        // shown in the message.
                        if (jegy instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(jegy.getType())) {
                            try {
                                // createFrom parses the credential's data Bundle; any failure is
                                // caught below and rejected as "failed" with the exception's
                                // message.
                                GoogleIdTokenCredential google = GoogleIdTokenCredential
                                        .createFrom(jegy.getData());
                                JSObject kimenet = new JSObject();
                                kimenet.put("idToken", google.getIdToken());
                                call.resolve(kimenet);
                            } catch (Exception e) {
                                call.reject("A Google-jegy nem olvasható: " + e.getMessage(), "failed");
                            }
                        } else {
                            call.reject("Nem Google-fiók jött vissza (" + jegy.getType() + ").", "failed");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // Cancellation rejects at once, even on the first attempt, so the fallback
                        // picker never opens after the user dismissed the UI.
                        if (e instanceof GetCredentialCancellationException) {
                            // A felhasználó maga lépett vissza — nem próbálkozunk tovább.
                            call.reject(leiras(e), "canceled");
                            return;
                        }
                        // The retry passes gomb=false, so its errors reach the final reject below;
                        // at most two requests are made per signIn call.
                        if (gomb) {
                            // Második próbálkozás; az első hibát is továbbadjuk.
                            kerj(call, kliens, false, leiras(e));
                            return;
                        }
                        // Example: the first attempt fails with "GetCredentialUnknownException: x"
                        // and the retry fails with "NoCredentialException: y", giving
                        // "GetCredentialUnknownException: x | NoCredentialException: y" and code
                        // "no_account"; only the last exception decides the code.
                        String uzenet = elozo.isEmpty() ? "" : elozo + " | ";
                        uzenet += leiras(e);
                        call.reject(uzenet, e instanceof NoCredentialException ? "no_account" : "failed");
                    }
                });
    }

    /**
     * Builds the simple class name followed by the message, or by the exception's type string when
     * the message is null.
     */
    private static String leiras(GetCredentialException e) {
        return e.getClass().getSimpleName() + ": "
                + (e.getMessage() != null ? e.getMessage() : e.getType());
    }
}
