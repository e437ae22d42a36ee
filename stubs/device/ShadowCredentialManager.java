/*
 * Stand-in for the device's credential service (Google Play services on a phone), which Robolectric
 * does not have: a shadow of the framework android.credentials.CredentialManager that androidx.credentials
 * calls on SDK 34 and later. It answers a Google ID-token request, later on the main looper as a
 * user's choice would, with a credential for the account a test sets, its ID token made from that
 * account and the request's server client id. With no account it answers TYPE_NO_CREDENTIAL; when
 * a test asks for it, TYPE_USER_CANCELED.
 */
package device;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    static final String GOOGLE_ID = "com.google.android.libraries.identity.googleid.";
    static final String TYPE_GOOGLE_ID_TOKEN = GOOGLE_ID + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    private static String account;
    private static boolean userCancels;

    /** The Google account on the device; null for none. */
    public static void setAccount(String email) {
        account = email;
    }

    /** Whether the user closes the account picker. */
    public static void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    @Resetter
    public static void reset() {
        account = null;
        userCancels = false;
    }

    @Implementation
    protected void getCredential(
        Context context,
        GetCredentialRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback
    ) {
        final String clientId = googleServerClientId(request);
        final String email = account;
        final boolean cancels = userCancels;
        // The cancellation signal and the context are never used, so a cancelled request still
        // gets its answer, unlike the framework CredentialManager, which stops a request when its
        // signal is cancelled.
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(() -> {
            if (cancels) {
                callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_USER_CANCELED, "The user closed the account picker."));
            } else if (email == null || clientId == null) {
                callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device."));
            } else {
                Bundle data = new Bundle();
                data.putString(GOOGLE_ID + "BUNDLE_KEY_ID", email);
                data.putString(GOOGLE_ID + "BUNDLE_KEY_ID_TOKEN", idToken(email, clientId));
                callback.onResult(new GetCredentialResponse(new Credential(TYPE_GOOGLE_ID_TOKEN, data)));
            }
        }));
    }

    private static String googleServerClientId(GetCredentialRequest request) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (TYPE_GOOGLE_ID_TOKEN.equals(option.getType())) {
                return option.getCredentialRetrievalData().getString(GOOGLE_ID + "BUNDLE_KEY_SERVER_CLIENT_ID");
            }
        }
        return null;
    }

    /** An unsigned JWT whose claims name the account and the audience (the server client id). */
    static String idToken(String email, String clientId) {
        try {
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", clientId)
                .put("sub", email)
                .put("email", email);
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
