/*
 * Runs a single-screen app that shows bundled web assets in a WebView and lets that page reach
 * native features through three JavaScript bridges. WebViewAssetLoader serves requests for the
 * asset host from the APK's assets, and the navigation rules keep asset pages and the app site
 * inside the WebView while other links go to outside apps. Native results (Google ID tokens,
 * Telegram auth returns and wallet-connect deep links) wait in pending fields and are injected as
 * JavaScript once onPageFinished marks the index page ready. Session tokens, wallet state and a
 * PKCE verifier are stored AES-GCM-encrypted under an Android Keystore key in no-backup storage,
 * and each bridge method first checks that the current document is the bundled index URL.
 */
package xyz.cydavex.twa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The asset loader serves this host, and shouldOverrideUrlLoading keeps links to it inside the
     * WebView.
     */
    private static final String LOCAL_ASSET_HOST = "appassets.androidplatform.net";
    /**
     * onPageStarted and onPageFinished compare the page URL to this string exactly, so the same
     * page reached with a query or fragment added does not count as the index page.
     */
    private static final String LOCAL_INDEX_URL = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * If this alias changes, getOrCreateSecureKey makes a new key. Existing files then fail to
     * decrypt, and readEncrypted deletes them.
     */
    private static final String SECURE_KEY_ALIAS = "cydavex.android.session.v1";
    /**
     * Applies to the whole deep-link URL. handleIncomingIntent drops longer callbacks without any
     * signal to the page.
     */
    private static final int MAX_WALLET_CALLBACK_LENGTH = 12_000;
    /**
     * Upper bound in characters on plaintext passed to writeEncrypted. The bridge callers apply
     * tighter limits of their own (8192 and 16384).
     */
    private static final int MAX_SECURE_VALUE_LENGTH = 32_768;
    private static final String LOG_TAG = "CydaVexGoogle";

    private WebView webView;
    private WebViewAssetLoader webViewAssetLoader;
    /**
     * False from onPageStarted until onPageFinished. Every deliver method waits for it, so scripts
     * are never injected into a half-loaded document.
     */
    private boolean pageReady = false;
    /**
     * Set from the URL in both page callbacks and read by isTrustedAssetPage, which gates each
     * bridge method and each script injection.
     */
    private boolean trustedAssetDocument = false;
    /**
     * Holds only one callback. A second wallet deep link that arrives before delivery replaces the
     * first.
     */
    private String pendingWalletCallback = null;
    private CredentialManager credentialManager = null;
    /**
     * Set just before getCredentialAsync and cleared in both callbacks and on launch failure, so
     * repeated signIn calls during a request are ignored.
     */
    private boolean googleSignInInFlight = false;
    /**
     * Latest Google result script waiting for a ready index page. Only one is kept.
     */
    private String pendingGoogleAuthScript = null;

    // State of the Telegram login flow opened in an external browser tab.
    private boolean telegramFlowActive = false;
    /**
     * Set whenever a Telegram result has been queued, whether from a deep link or a launch
     * failure. This stops onResume from also queuing a cancelled result.
     */
    private boolean telegramResultDelivered = false;
    /**
     * Telegram return URL that has not yet been handed to the page. It is cleared when it is
     * injected.
     */
    private String pendingTelegramReturn = null;

    /**
     * Returns an empty string when the resource is missing or blank. startGoogleSignIn and
     * isConfigured both treat empty as "not configured".
     */
    private String getGoogleWebClientId() {
        try {
            return getString(R.string.google_web_client_id).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Created lazily on first sign-in. onDestroy drops the reference.
     */
    private CredentialManager getCredentialManager() {
        if (credentialManager == null) {
            credentialManager = CredentialManager.create(this);
        }
        return credentialManager;
    }

    /**
     * Bridge methods call this from the JavaScript bridge thread. It is false before the WebView
     * exists and for any document other than the index URL.
     */
    private boolean isTrustedAssetPage() {
        return webView != null && trustedAssetDocument;
    }

    // --- Encrypted private storage ------------------------------------------

    private File secureFile(String name) {
        // Every stored value lives in its own file in the no-backup directory. The name prefix
        // keeps these files apart from others there, and the ".tmp" siblings follow the same
        // naming.
        return new File(getNoBackupFilesDir(), "mz-secure-" + name);
    }

    /**
     * Reuses the keystore entry when one exists. Otherwise it generates an AES key limited to GCM
     * with no padding. Randomized encryption is required, so the cipher picks each IV itself,
     * which is why writeEncrypted reads it back with getIV instead of supplying one.
     */
    private SecretKey getOrCreateSecureKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key existingKey = keyStore.getKey(SECURE_KEY_ALIAS, null);
        if (existingKey instanceof SecretKey) return (SecretKey) existingKey;

        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            SECURE_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Stores Base64 (no line wraps) of the IV followed by the GCM ciphertext and tag. It writes to
     * a temporary file, fsyncs it, removes the old file and renames the new one into place. It
     * returns false for null or oversized input or any failure. The method is synchronized because
     * bridge calls arrive off the UI thread.
     */
    private synchronized boolean writeEncrypted(String name, String value) {
        if (value == null || value.length() > MAX_SECURE_VALUE_LENGTH) return false;
        File temporary = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecureKey());
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] combined = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);

            File destination = secureFile(name);
            temporary = new File(getNoBackupFilesDir(), destination.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                // The Base64 text is what readEncrypted decodes. Its 65,536-byte file cap is well
                // above the Base64 size of a maximal 32,768-character ASCII value plus IV and tag.
                output.write(Base64.encode(combined, Base64.NO_WRAP));
                // Flushes to disk before the rename, so the destination is never replaced by a
                // partly written file.
                output.getFD().sync();
            }
            // If the old file cannot be removed, the old value stays and the temporary file is
            // left behind. clearEncrypted deletes both.
            if (destination.exists() && !destination.delete()) return false;
            return temporary.renameTo(destination);
        } catch (Exception ignored) {
            if (temporary != null) temporary.delete();
            return false;
        }
    }

    /**
     * Returns an empty string when the file is missing, larger than 64 KiB, truncated, too short
     * or undecryptable. Callers therefore cannot tell "never stored" from "unreadable".
     */
    private synchronized String readEncrypted(String name) {
        File file = secureFile(name);
        if (!file.isFile() || file.length() > 65_536L) return "";
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] encoded = new byte[(int) file.length()];
            int offset = 0;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // buffer is full. An early end of stream yields an empty string.
            while (offset < encoded.length) {
                final int read = input.read(encoded, offset, encoded.length - offset);
                if (read < 0) return "";
                offset += read;
            }
            byte[] combined = Base64.decode(encoded, Base64.NO_WRAP);
            // 28 is the 12-byte IV plus the 16-byte tag from the 128-bit GCM tag length. A shorter
            // payload cannot hold even an empty ciphertext.
            if (combined.length < 28) return "";
            // A 12-byte IV is assumed here. It must match the length the keystore cipher produced
            // in writeEncrypted, or decryption fails and the file is deleted.
            byte[] iv = new byte[12];
            byte[] ciphertext = new byte[combined.length - iv.length];
            System.arraycopy(combined, 0, iv, 0, iv.length);
            System.arraycopy(combined, iv.length, ciphertext, 0, ciphertext.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecureKey(),
                new GCMParameterSpec(128, iv)
            );
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Data that can no longer be read or decrypted is discarded.
            clearEncrypted(name);
            return "";
        }
    }

    /**
     * Also removes any temporary file left by an interrupted or failed write. A missing file is
     * not an error.
     */
    private synchronized void clearEncrypted(String name) {
        File encrypted = secureFile(name);
        if (encrypted.exists()) encrypted.delete();
        File temporary = new File(getNoBackupFilesDir(), encrypted.getName() + ".tmp");
        if (temporary.exists()) temporary.delete();
    }

    // --- Native Google Sign-In ---------------------------------------------

    private Executor uiExecutor() {
        // Routes Credential Manager callbacks through runOnUiThread, so googleSignInInFlight and
        // the WebView are only touched on the UI thread.
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                runOnUiThread(command);
            }
        };
    }

    /**
     * Reads the "navigation_mode" secure setting and returns true only when it equals 2. A missing
     * setting reads as -1, and any exception gives false.
     */
    private boolean isGestureNavigation() {
        try {
            return Settings.Secure.getInt(getContentResolver(), "navigation_mode", -1) == 2;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Hides only the navigation bar, and only in that mode. A swipe shows it briefly. onCreate,
     * onResume and focus regain call this again to reapply the hidden state.
     */
    private void applyImmersiveNavigation() {
        if (!isGestureNavigation()) return;
        try {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
            );
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks run in a fixed order: page, client ID, manager, then the in-flight guard.
     * Configuration and initialization errors are therefore reported even while another request is
     * running. Each outcome reaches the page through deliverGoogleAuth.
     */
    private void startGoogleSignIn() {
        if (!isTrustedAssetPage()) return;
        final String clientId = getGoogleWebClientId();
        if (clientId.isEmpty()) {
            deliverGoogleAuth("error", "CONFIG_MISSING", "Google Sign-In is not configured in this build.");
            return;
        }

        final CredentialManager manager;
        try {
            manager = getCredentialManager();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Could not initialize Credential Manager: "
                + e.getClass().getSimpleName());
            deliverGoogleAuth("error", "PLAY_SERVICES", "Google Sign-In is unavailable on this device.");
            return;
        }
        // A second sign-in while one is pending returns silently. The flag is cleared in both
        // callbacks and in the launch catch below.
        if (googleSignInInFlight) return;
        googleSignInInFlight = true;
        // Offers all accounts on the device rather than only previously authorized ones, and turns
        // off automatic selection so the user picks an account. The ID token is issued for the
        // configured server client ID.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(clientId)
            .setAutoSelectEnabled(false)
            .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build();

        try {
            manager.getCredentialAsync(
                this,
                request,
                null,
                uiExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        googleSignInInFlight = false;
                        handleGoogleCredential(result);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        googleSignInInFlight = false;
                        handleGoogleError(error);
                    }
                }
            );
        } catch (Exception e) {
            // The flag is reset here so a later tap can retry after the request failed to start.
            googleSignInInFlight = false;
            Log.w(LOG_TAG, "Could not start sign-in: "
                + e.getClass().getSimpleName());
            deliverGoogleAuth("error", "SIGN_IN_FAILED", "Google Sign-In could not start on this device.");
        }
    }

    /**
     * Accepts only a CustomCredential of the Google ID token type whose parsed token is non-empty.
     * Each failure maps to an error code for the page, and a good token is sent as a "token"
     * result.
     */
    private void handleGoogleCredential(GetCredentialResponse response) {
        if (response == null || !(response.getCredential() instanceof CustomCredential)) {
            deliverGoogleAuth("error", "UNSUPPORTED_CREDENTIAL", "Google did not return a supported credential.");
            return;
        }
        CustomCredential credential = (CustomCredential) response.getCredential();
        if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            deliverGoogleAuth("error", "UNSUPPORTED_CREDENTIAL", "Google did not return an ID token.");
            return;
        }
        String token;
        try {
            GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
            token = googleCredential.getIdToken();
        } catch (Exception ignored) {
            deliverGoogleAuth("error", "INVALID_CREDENTIAL", "Google returned an unreadable ID token.");
            return;
        }
        if (token == null || token.isEmpty()) {
            deliverGoogleAuth("error", "INVALID_CREDENTIAL", "Google returned an empty ID token.");
            return;
        }
        deliverGoogleAuth("token", token, null);
    }

    /**
     * Logs the exception class and message, then maps the error: cancellation becomes a cancelled
     * result, no credential becomes NO_CREDENTIAL, a provider-configuration class becomes
     * PLAY_SERVICES, known message markers become DEVELOPER_ERROR, and anything else becomes
     * SIGN_IN_FAILED. Earlier checks win.
     */
    private void handleGoogleError(GetCredentialException error) {
        String errorType = error == null ? "" : error.getClass().getSimpleName();
        String errorMessage = error == null ? "" : error.getMessage();

        String errorName = error == null ? "unknown"
            : error.getClass().getSimpleName();
        if (errorType != null && !errorType.isEmpty()) {
            errorName += " [" + errorType + "]";
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            errorName += " - " + errorMessage;
        }
        Log.w(LOG_TAG, "Sign-in failed: " + errorName);

        if (error instanceof GetCredentialCancellationException) {
            deliverGoogleAuth("cancelled", null, null);
            return;
        }
        if (error instanceof NoCredentialException) {
            deliverGoogleAuth("error", "NO_CREDENTIAL", "No Google account is available on this device.");
            return;
        }
        // Uppercases the class name and strips non-alphanumerics. For example,
        // GetCredentialProviderConfigurationException becomes
        // GETCREDENTIALPROVIDERCONFIGURATIONEXCEPTION, which contains the marker checked next.
        String normalizedType = errorType == null
            ? ""
            : errorType.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        String lowerMessage = errorMessage == null
            ? ""
            : errorMessage.toLowerCase(Locale.ROOT);
        if (normalizedType.contains("PROVIDERCONFIGURATION")) {
            deliverGoogleAuth("error", "PLAY_SERVICES", "Google Play services is unavailable or out of date.");
            return;
        }
        // Lowercased substring matches. The message is checked only after the type tests fail.
        if (lowerMessage.contains("developer error")
            || lowerMessage.contains("10:")
            || lowerMessage.contains("invalid audience")
            || lowerMessage.contains("unregistered")) {
            deliverGoogleAuth("error", "DEVELOPER_ERROR", "Google Sign-In is not registered for this app build.");
            return;
        }
        deliverGoogleAuth("error", "SIGN_IN_FAILED", "Google Sign-In failed. Please try again.");
    }

    /**
     * Builds a call into window.CydaVexGoogleAuth that does nothing if the page has not defined
     * it. JSONObject.quote turns each value into an escaped JavaScript string literal. For errors,
     * the token parameter carries the error code.
     */
    private void deliverGoogleAuth(String type, String token, String message) {
        final String script;
        if ("token".equals(type)) {
            script = "if(window.CydaVexGoogleAuth){window.CydaVexGoogleAuth.onToken("
                + JSONObject.quote(token)
                + ");}";
        } else if ("cancelled".equals(type)) {
            script = "if(window.CydaVexGoogleAuth){window.CydaVexGoogleAuth.onCancelled();}";
        } else {
            script = "if(window.CydaVexGoogleAuth){window.CydaVexGoogleAuth.onError("
                + JSONObject.quote(token)
                + ","
                + JSONObject.quote(message)
                + ");}";
        }

        // If the page is not ready yet, keep the result until onPageFinished.
        if (webView == null || !pageReady || !isTrustedAssetPage()) {
            // Kept until onPageFinished calls deliverPendingGoogleAuth. A later result overwrites
            // an undelivered earlier one.
            pendingGoogleAuthScript = script;
            return;
        }
        webView.evaluateJavascript(script, null);
    }

    /**
     * The pending script is cleared before the page check. A result that finds a non-index page at
     * that moment is discarded, not kept.
     */
    private void deliverPendingGoogleAuth() {
        if (pendingGoogleAuthScript == null) return;
        String script = pendingGoogleAuthScript;
        pendingGoogleAuthScript = null;
        if (webView == null || !isTrustedAssetPage()) return;
        webView.evaluateJavascript(script, null);
    }

    // --- WalletConnect return handling --------------------------------------

    private void handleIncomingIntent(Intent intent) {
        // Handles only cydavex URLs within the length cap and routes them by host. telegram-auth
        // ends the Telegram flow. wallet-connect without userinfo or port becomes the pending
        // wallet callback. Other hosts are ignored. The method is called from onCreate,
        // onNewIntent and in-page link clicks.
        if (intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        if (!"cydavex".equalsIgnoreCase(uri.getScheme())
            || uri.toString().length() > MAX_WALLET_CALLBACK_LENGTH) {
            return;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.equals("telegram-auth")) {
            // Final result of the Telegram flow; hand it to the page.
            telegramFlowActive = false;
            telegramResultDelivered = true;
            queueTelegramReturn(uri.toString());
            return;
        }
        if (!host.equals("wallet-connect")) return;
        // Reject callbacks carrying userinfo or an explicit port.
        if (uri.getUserInfo() != null || uri.getPort() != -1) return;
        pendingWalletCallback = uri.toString();
        deliverWalletCallback();
    }

    /**
     * Requires https and a host equal to telegram.org or ending in ".telegram.org". The leading
     * dot means "nottelegram.org" is rejected while "oauth.telegram.org" passes.
     */
    private boolean isTelegramUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null || !scheme.equalsIgnoreCase("https")) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.equals("telegram.org") || lowerHost.endsWith(".telegram.org");
    }

    /**
     * Stores the URL first so that, if the page is not ready, onPageFinished or onResume can
     * deliver it later.
     */
    private void queueTelegramReturn(String callbackUrl) {
        pendingTelegramReturn = callbackUrl;
        deliverTelegramReturn();
    }

    /**
     * Leaves the URL pending until the index page is ready. It clears the field before injecting,
     * so each return reaches the page at most once.
     */
    private void deliverTelegramReturn() {
        if (webView == null || !pageReady || !isTrustedAssetPage()) return;
        if (pendingTelegramReturn == null) return;
        String callbackUrl = pendingTelegramReturn;
        pendingTelegramReturn = null;
        String script = "if(window.CydaVexTelegramAuth){window.CydaVexTelegramAuth.onReturn("
            + JSONObject.quote(callbackUrl)
            + ");}";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Same one-shot pattern as the Telegram delivery. It is retried from onPageFinished and
     * onResume.
     */
    private void deliverWalletCallback() {
        if (webView == null || !pageReady || !isTrustedAssetPage()) return;
        if (pendingWalletCallback == null) return;
        String callbackUrl = pendingWalletCallback;
        pendingWalletCallback = null;
        String script = "if(window.CydaVexWalletCallback){window.CydaVexWalletCallback("
            + JSONObject.quote(callbackUrl)
            + ");}";
        webView.evaluateJavascript(script, null);
    }

    // --- WebView security boundary ------------------------------------------

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window styling comes before setContentView. The incoming intent is handled only after
        // loadUrl, when pageReady is still false, so any deep-link result waits in its pending
        // field until the first page finishes.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.mz_launch_bg);
        getWindow().setStatusBarColor(Color.rgb(3, 7, 14));
        getWindow().setNavigationBarColor(Color.rgb(3, 7, 14));
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        webView = new WebView(this);
        webViewAssetLoader = new WebViewAssetLoader.Builder()
            .setDomain(LOCAL_ASSET_HOST)
            .addPathHandler(
                "/assets/",
                new WebViewAssetLoader.AssetsPathHandler(this)
            )
            .build();
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File access is off because assets come through the loader's https origin, not file URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setLoadsImagesAutomatically(true);

        // Objects added this way are visible to every page and frame the WebView loads, so each
        // bridge method checks isTrustedAssetPage itself.
        webView.addJavascriptInterface(new WalletBridge(), "CydaVexNative");
        webView.addJavascriptInterface(new GoogleBridge(), "CydaVexGoogle");
        webView.addJavascriptInterface(new TelegramBridge(), "CydaVexTelegram");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                if (request == null) return null;
                // Returns the asset response for matching asset-host paths. For anything else the
                // loader returns null, and the request goes to the network as usual.
                return webViewAssetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
            ) {
                // Logs only main-frame failures. Subresource errors are ignored.
                if (request == null || !request.isForMainFrame() || error == null) return;
                Log.e(LOG_TAG, "CydaVex app page failed to load: " + error.getErrorCode());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Marks the page not ready before any script of the new document runs, so pending
                // results wait for onPageFinished.
                pageReady = false;
                trustedAssetDocument = LOCAL_INDEX_URL.equals(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                // Re-evaluates the flag with the final URL, then flushes all three queues in
                // order: wallet, Telegram, Google.
                trustedAssetDocument = LOCAL_INDEX_URL.equals(url);
                deliverWalletCallback();
                deliverTelegramReturn();
                deliverPendingGoogleAuth();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    Uri uri = Uri.parse(url);
                    if (!"https".equalsIgnoreCase(uri.getScheme())) {
                        // Returning true without starting anything means the http link does
                        // nothing.
                        return true;
                    }
                    if (LOCAL_ASSET_HOST.equalsIgnoreCase(uri.getHost())
                        && uri.getPath() != null
                        && uri.getPath().startsWith("/assets/")) {
                        return false;
                    }
                    String host = uri.getHost();
                    if (host != null
                        && (host.equalsIgnoreCase("appsite.example")
                            || host.toLowerCase(Locale.ROOT).endsWith(".appsite.example"))) {
                        return false;
                    }
                    // Other https links open in an external app.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    } catch (Exception ignored) {
                        // When no activity can take the link, returning false lets the WebView
                        // load it itself.
                        return false;
                    }
                }

                // The app's own return scheme is handled in place; other
                // schemes are handed to whichever app can open them.
                if (url.toLowerCase(Locale.ROOT).startsWith("cydavex://")) {
                    // In-page deep links use the same validation and routing as links delivered by
                    // the system.
                    handleIncomingIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
                // Consumed even when no app handles it, so the WebView never tries to load the
                // unknown scheme itself.
                return true;
            }
        });
        webView.setBackgroundColor(Color.rgb(3, 7, 14));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(webView);
        webView.loadUrl(LOCAL_INDEX_URL);
        applyImmersiveNavigation();
        handleIncomingIntent(getIntent());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersiveNavigation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest deep link instead of the launch intent.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    protected void onResume() {
        // Resumes the WebView and retries pending deliveries. onNewIntent runs before onResume, so
        // a Telegram deep link has already set telegramResultDelivered by now. If the flow was
        // launched but no result came back, for example because the user closed the browser tab, a
        // cancelled return is queued.
        super.onResume();
        if (webView != null) webView.onResume();
        applyImmersiveNavigation();
        deliverWalletCallback();
        deliverTelegramReturn();
        if (telegramFlowActive && !telegramResultDelivered) {
            // Returned from the Telegram flow without a result: report it as cancelled.
            telegramFlowActive = false;
            queueTelegramReturn("cydavex://telegram-auth?error=cancelled");
        }
    }

    @Override
    protected void onPause() {
        // Pauses the WebView before the superclass call, the reverse of the order used in
        // onResume.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Walks back through WebView history first. Only at its start does back close the
        // activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears sign-in and Telegram state, then blanks and destroys the WebView. Setting webView
        // to null makes every later delivery and bridge check return early.
        pendingGoogleAuthScript = null;
        googleSignInInFlight = false;
        credentialManager = null;
        pendingTelegramReturn = null;
        telegramFlowActive = false;
        telegramResultDelivered = false;
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // Methods exposed to page JavaScript; each only answers the bundled index page.
    private class WalletBridge {
        @JavascriptInterface
        public boolean isWalletInstalled(String packageName) {
            if (!isTrustedAssetPage()) return false;
            if (packageName == null || packageName.isEmpty()) return false;
            try {
                getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean openApp(String packageName) {
            if (!isTrustedAssetPage()) return false;
            if (packageName == null || packageName.isEmpty()) return false;
            final Intent launch;
            try {
                launch = getPackageManager().getLaunchIntentForPackage(packageName);
            } catch (Exception ignored) {
                return false;
            }
            if (launch == null) return false;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startActivity(launch);
                    } catch (Exception ignored) {}
                }
            });
            return true;
        }

        @JavascriptInterface
        public void openUrl(String urlValue) {
            if (!isTrustedAssetPage()) return;
            if (urlValue == null || urlValue.isEmpty()) return;
            final Uri uri = Uri.parse(urlValue);
            String scheme = uri.getScheme();
            if (scheme == null || !scheme.toLowerCase(Locale.ROOT).equals("https")) return;
            if (uri.getHost() == null || urlValue.length() > 2048) return;
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public String getApiBaseUrl() {
            if (!isTrustedAssetPage()) return "";
            String value = "https://appsite.example/wp-json/app/v1";
            Uri uri = Uri.parse(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null) {
                return "";
            }
            // Non-production builds may not point at the production site hosts.
            if (!"production".equals(BuildConfig.BUILD_ENVIRONMENT)
                && ("appsite.example".equalsIgnoreCase(uri.getHost())
                    || "www.appsite.example".equalsIgnoreCase(uri.getHost()))) {
                return "";
            }
            return value.replaceAll("/+$", "");
        }

        @JavascriptInterface
        public String getEnvironment() {
            return isTrustedAssetPage() ? BuildConfig.BUILD_ENVIRONMENT : "";
        }

        @JavascriptInterface
        public String getSolanaCluster() {
            return isTrustedAssetPage() ? BuildConfig.SOLANA_CLUSTER : "";
        }

        @JavascriptInterface
        public String getSessionToken() {
            if (!isTrustedAssetPage()) return "";
            // Returns an empty string when no token is stored or the stored one cannot be
            // decrypted.
            return readEncrypted("session.token");
        }

        @JavascriptInterface
        public boolean saveSessionToken(String token) {
            if (!isTrustedAssetPage()) return false;
            // Empty tokens are refused, and the 8192-character cap is tighter than the storage
            // cap.
            if (token == null || token.isEmpty() || token.length() > 8192) return false;
            return writeEncrypted("session.token", token);
        }

        @JavascriptInterface
        public void clearSessionToken() {
            if (isTrustedAssetPage()) clearEncrypted("session.token");
        }

        @JavascriptInterface
        public String getPendingWalletState() {
            if (!isTrustedAssetPage()) return "";
            return readEncrypted("wallet.pending");
        }

        @JavascriptInterface
        public boolean savePendingWalletState(String state) {
            if (!isTrustedAssetPage()) return false;
            // Unlike the session token, an empty state is accepted and stored. Reading it back
            // also yields an empty string.
            if (state == null || state.length() > 16_384) return false;
            return writeEncrypted("wallet.pending", state);
        }

        @JavascriptInterface
        public void clearPendingWalletState() {
            if (isTrustedAssetPage()) clearEncrypted("wallet.pending");
        }
    }

    private class GoogleBridge {
        @JavascriptInterface
        public boolean isConfigured() {
            // False on any other page, or when the client ID string is blank.
            return isTrustedAssetPage() && !getGoogleWebClientId().isEmpty();
        }

        @JavascriptInterface
        public void signIn() {
            if (!isTrustedAssetPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startGoogleSignIn();
                }
            });
        }
    }

    private class TelegramBridge {
        @JavascriptInterface
        public boolean savePkceVerifier(String verifier) {
            if (!isTrustedAssetPage()) return false;
            if (verifier == null || !verifier.matches("[A-Za-z0-9_-]{43,128}")) {
                return false;
            }
            return writeEncrypted("telegram.pkce.verifier", verifier);
        }

        @JavascriptInterface
        public String getPkceVerifier() {
            if (!isTrustedAssetPage()) return "";
            String verifier = readEncrypted("telegram.pkce.verifier");
            // Rechecks the pattern after reading. An empty result from a missing or unreadable
            // file fails the {43,128} length check and leads to a clear, so the page always gets
            // either a well-formed verifier or an empty string.
            if (!verifier.matches("[A-Za-z0-9_-]{43,128}")) {
                clearEncrypted("telegram.pkce.verifier");
                return "";
            }
            return verifier;
        }

        @JavascriptInterface
        public void clearPkceVerifier() {
            if (isTrustedAssetPage()) clearEncrypted("telegram.pkce.verifier");
        }

        @JavascriptInterface
        public boolean open(String authorizationUrl) {
            if (!isTrustedAssetPage()) return false;
            if (authorizationUrl == null || authorizationUrl.isEmpty()) return false;

            final Uri target;
            try {
                target = Uri.parse(authorizationUrl);
            } catch (Exception ignored) {
                return false;
            }
            if (!isTelegramUrl(target)) return false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set before launching so that onResume, when the user comes back, can tell
                    // that a flow started without a result.
                    telegramFlowActive = true;
                    telegramResultDelivered = false;
                    try {
                        // Custom Tabs open the page in the user's browser,
                        // outside this WebView.
                        CustomTabsIntent customTabs = new CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .build();
                        customTabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        customTabs.launchUrl(MainActivity.this, target);
                    } catch (Exception ignored) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, target));
                        } catch (Exception browserUnavailable) {
                            // The flow is marked finished with a result here, so onResume will not
                            // add a cancelled return on top of no_browser.
                            telegramFlowActive = false;
                            telegramResultDelivered = true;
                            queueTelegramReturn("cydavex://telegram-auth?error=no_browser");
                        }
                    }
                }
            });
            // true means only that the launch was queued. The outcome reaches the page through
            // CydaVexTelegramAuth.onReturn.
            return true;
        }

    }
}
