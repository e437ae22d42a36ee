/*
 * Robolectric tests that drive MainActivity as the system and its page would: launching it from
 * the launcher intent or a link, calling the WebView client's page callbacks directly, and
 * invoking the page's JavaScript bridge objects by reflection. Each test reads back what the
 * activity did from Robolectric shadows: the last URL loaded, the last script evaluated, the next
 * activity started, and raw files under the no-backup directory. start() fills the shared fields
 * controller, activity and webView, so every test calls start or startFromLauncher before any
 * other helper. The sign-in tests also idle the main looper, because the credential answer is
 * posted there.
 */
package xyz.cydavex.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import device.AndroidKeyStoreStub;
import device.ShadowCredentialManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests compare this as an exact string, so INDEX + "#x" counts as another page: bridge
     * answers and storage writes that work for INDEX are refused there.
     */
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * Set by start() and replaced on each call; null before it, so the other helpers must come
     * after a start.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    // --- How the system and the page drive the activity ----------------------

    /** The device's key store exists from process start on, as on Android. */
    @Before
    public void installDeviceKeyStore() {
        // install() adds the provider only when none named AndroidKeyStore is registered yet, so
        // calling it before every test never registers a second one.
        AndroidKeyStoreStub.install();
    }

    /** Starts MainActivity as the system would, from the manifest's launcher intent or a link. */
    void start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so by the time it returns
        // the activity has built its WebView and asked it for the first page; the page callbacks
        // are left to load().
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Takes the first child of the content frame as the WebView, so the activity must set the
        // WebView itself as its content view; if the WebView were wrapped in another layout, this
        // cast would throw ClassCastException.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    void startFromLauncher() {
        // Uses the intent the launcher would send, with the MAIN action and LAUNCHER category the
        // manifest declares for this package.
        start(RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("xyz.cydavex.twa"));
    }

    /** The WebView's own client callbacks for one document load. */
    void load(String url) {
        // Only the callbacks run and nothing is fetched, so a test can make any URL the current
        // document, even one the WebView never loaded. Started comes before finished as in a real
        // load, and the last test shows the activity holding page-bound scripts until the finish.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /** A call from page script to a bridge method (public methods of the activity's private classes). */
    Object call(String bridge, String name, Object... args) throws Exception {
        // getJavascriptInterface gives the object registered under that name, or null, in which
        // case getClass() throws NullPointerException. getMethods lists public methods, inherited
        // ones included, and the first whose name and argument count match is invoked, so
        // overloads of equal arity would be picked in reflection order.
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // The bridge classes are private to the activity, so without setAccessible the
                // reflective call from this class would throw IllegalAccessException even though
                // the method itself is public.
                method.setAccessible(true);
                // Exceptions thrown by the bridge method arrive wrapped in
                // InvocationTargetException, and primitive results come back boxed, hence the
                // (Boolean) casts in the tests.
                return method.invoke(target, args);
            }
        }
        // Reached only when nothing matches, so a misspelled bridge or method fails the test
        // instead of passing silently.
        throw new NoSuchMethodException(bridge + "." + name);
    }

    String lastScript() {
        // Only the latest evaluateJavascript script is kept, null before the first; a test that
        // expects nothing new to run checks that this still returns the earlier script.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * A main-frame GET with a user gesture, so the client's decision can depend only on the URL.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    Intent nextStarted() {
        // Each call takes the intent off the shadow's queue, so a second call sees the next one,
        // and null means no activity was started since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    // --- Jobs -----------------------------------------------------------------

    @Test
    public void launcherStartsActivityThatServesBundledIndexPage() throws Exception {
        startFromLauncher();
        // The manifest must name the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());

        // The intercept itself, not a network fetch, must serve INDEX from the bundled assets.
        WebResourceResponse response = shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, request(INDEX));
        assertNotNull(response);
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream data = response.getData()) {
            data.transferTo(served);
        }
        // The expected bytes are read through a path relative to the working directory, so the
        // test must run from the module root, where src/main/assets lives.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.html"))),
            served.toString("UTF-8"));
    }

    @Test
    public void walletConnectReturnReachesPageOnceLoaded() {
        String link = "cydavex://wallet-connect?session=abc";
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // A link delivered at launch is held: nothing is evaluated until the page reports that it
        // has finished.
        assertNull(lastScript());
        load(INDEX);
        // The link must reach the callback as a string literal escaped exactly as JSONObject.quote
        // escapes it.
        assertTrue(lastScript().contains("CydaVexWalletCallback(" + JSONObject.quote(link) + ")"));

        String next = "cydavex://wallet-connect?session=def";
        // Once the page is loaded, a link arriving by newIntent is passed on at once, without
        // waiting for another page load.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
        assertTrue(lastScript().contains(JSONObject.quote(next)));

        // A link with a port is dropped.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cydavex://wallet-connect:8080?session=x")));
        // lastScript still holds the previous call, which shows that the link with a port never
        // reached the page.
        assertTrue(lastScript().contains(JSONObject.quote(next)));
    }

    @Test
    public void telegramLoginOpensCustomTabAndReportsItsReturn() throws Exception {
        startFromLauncher();
        load(INDEX);
        // A lookalike host is refused and starts nothing.
        assertFalse((Boolean) call("CydaVexTelegram", "open", "https://xtelegram.org/auth"));
        assertNull(nextStarted());

        String auth = "https://oauth.telegram.org/auth?bot_id=1";
        assertTrue((Boolean) call("CydaVexTelegram", "open", auth));
        Intent tab = nextStarted();
        assertEquals(Uri.parse(auth), tab.getData());
        // The intent carries the Custom Tabs session extra, so the URL opens in a Custom Tab
        // rather than through a plain view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        String back = "cydavex://telegram-auth?code=xyz";
        // Pause, newIntent, resume is the order Android uses when the browser sends the return
        // link back to a running activity; the return reaches the page's onReturn handler.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back))).resume();
        assertTrue(lastScript().contains("CydaVexTelegramAuth.onReturn(" + JSONObject.quote(back) + ")"));

        // Coming back without a result reports a cancellation, once.
        call("CydaVexTelegram", "open", auth);
        // Resuming while a login is open and no return link has arrived is reported to the page as
        // a cancelled return.
        controller.pause().resume();
        assertTrue(lastScript().contains("error=cancelled"));
        // The marker goes through the same shadow, so if the second resume evaluated anything,
        // lastScript would no longer be "marker"; the cancellation is therefore reported once per
        // open.
        webView.evaluateJavascript("marker", null);
        controller.pause().resume();
        assertEquals("marker", lastScript());

        // With no browser at all the page hears no_browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call("CydaVexTelegram", "open", auth);
        assertTrue(lastScript().contains("error=no_browser"));
    }

    @Test
    public void walletAppsAreFoundLaunchedAndOpened() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "app.wallet";
        // A package with a launcher activity, so the package manager can build a launch intent for
        // app.wallet; app.unknown has none.
        packages.installPackage(wallet);
        ComponentName walletMain = new ComponentName("app.wallet", "app.wallet.Main");
        packages.addActivityIfNotPresent(walletMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(walletMain, launcher);
        startFromLauncher();
        load(INDEX);

        assertTrue((Boolean) call("CydaVexNative", "isWalletInstalled", "app.wallet"));
        assertFalse((Boolean) call("CydaVexNative", "isWalletInstalled", "app.unknown"));

        assertTrue((Boolean) call("CydaVexNative", "openApp", "app.wallet"));
        // openApp starts the wallet's launcher activity and reports false for a package that has
        // no launcher activity.
        assertEquals(walletMain, nextStarted().getComponent());
        assertFalse((Boolean) call("CydaVexNative", "openApp", "app.unknown"));

        call("CydaVexNative", "openUrl", "http://wallet.example/connect");
        // Plain http is refused without starting anything; only https is passed on to the system.
        assertNull(nextStarted());
        call("CydaVexNative", "openUrl", "https://wallet.example/connect");
        assertEquals(Uri.parse("https://wallet.example/connect"), nextStarted().getData());
    }

    @Test
    public void buildSettingsAnswerOnlyTheIndexPage() throws Exception {
        startFromLauncher();
        load(INDEX);
        assertEquals("https://appsite.example/wp-json/app/v1", call("CydaVexNative", "getApiBaseUrl"));
        assertEquals("production", call("CydaVexNative", "getEnvironment"));
        assertEquals("mainnet-beta", call("CydaVexNative", "getSolanaCluster"));

        // load() changes the current document without fetching anything, so these answers depend
        // on the document URL alone: another path on the site and INDEX with a fragment both get
        // empty strings.
        for (String other : new String[] {"https://appsite.example/app", INDEX + "#x"}) {
            load(other);
            assertEquals("", call("CydaVexNative", "getApiBaseUrl"));
            assertEquals("", call("CydaVexNative", "getEnvironment"));
            assertEquals("", call("CydaVexNative", "getSolanaCluster"));
        }
    }

    @Test
    public void linkPolicyKeepsOwnPagesAndHandsOthersOn() {
        startFromLauncher();
        load(INDEX);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The site's own host over plain http is swallowed: the WebView does not load it, and no
        // other app is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://appsite.example/")));
        assertNull(nextStarted());
        // false leaves the load to the WebView, so the bundled page and the site's www host stay
        // inside the app.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(INDEX)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.appsite.example/a")));
        assertNull(nextStarted());

        // Other hosts, and other schemes such as mailto, are handed to the system in a view intent
        // carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
        assertEquals(Uri.parse("https://other.example/"), nextStarted().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@appsite.example")));
        assertEquals(Uri.parse("mailto:help@appsite.example"), nextStarted().getData());

        String link = "cydavex://wallet-connect?session=page";
        // A wallet-connect link clicked in the page is handled like one arriving by intent: it is
        // consumed, no activity is started, and it is passed to the page's wallet callback.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link)));
        assertNull(nextStarted());
        assertTrue(lastScript().contains(JSONObject.quote(link)));
    }

    @Test
    public void backStepsThroughHistoryAndGestureNavigationHidesTheBar() {
        // Written before launch so the activity finds it when it sets up its window; the test
        // expects value 2 to give bars that a swipe shows only for a moment.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "navigation_mode", 2);
        startFromLauncher();
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(
            activity.getWindow(), activity.getWindow().getDecorView());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            insets.getSystemBarsBehavior());

        ShadowWebView shadow = shadowOf(webView);
        // Two history entries make canGoBack true only once: the first back press goes back in the
        // WebView, and with the first entry current, the second press finishes the activity.
        shadow.pushEntryToHistory(INDEX);
        shadow.pushEntryToHistory("https://appsite.example/a");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Pausing and destroying the activity must also pause and destroy its WebView, as the
        // shadow records.
        controller.pause().stop().destroy();
        assertTrue(shadow.wasOnPauseCalled());
        assertTrue(shadow.wasDestroyCalled());
    }

    // --- Encrypted storage and Google Sign-In (device stand-ins in stubs/) ----

    File stored(String name) {
        // Each stored value is a file in the no-backup directory named with this prefix; the tests
        // read the raw bytes to check what reaches disk.
        return new File(activity.getNoBackupFilesDir(), "mz-secure-" + name);
    }

    @Test
    public void sessionTokenIsStoredEncryptedAndCleared() throws Exception {
        startFromLauncher();
        load(INDEX);
        String token = "session-token-1234";
        assertTrue((Boolean) call("CydaVexNative", "saveSessionToken", token));
        assertEquals(token, call("CydaVexNative", "getSessionToken"));
        // The token must not appear as plaintext anywhere in its file.
        assertFalse(new String(Files.readAllBytes(stored("session.token").toPath())).contains(token));
        call("CydaVexNative", "clearSessionToken");
        assertEquals("", call("CydaVexNative", "getSessionToken"));

        // Empty and 8193-character tokens are refused. Because clear has already run, the missing
        // file at the end shows that clearing deletes it and that refused saves write nothing.
        assertFalse((Boolean) call("CydaVexNative", "saveSessionToken", ""));
        assertFalse((Boolean) call("CydaVexNative", "saveSessionToken", "t".repeat(8193)));
        assertFalse(stored("session.token").exists());
    }

    @Test
    public void pendingWalletStateIsStoredAndCleared() throws Exception {
        startFromLauncher();
        load(INDEX);
        String state = "{\"wallet\":\"phantom\",\"nonce\":7}";
        assertTrue((Boolean) call("CydaVexNative", "savePendingWalletState", state));
        assertEquals(state, call("CydaVexNative", "getPendingWalletState"));
        call("CydaVexNative", "clearPendingWalletState");
        assertEquals("", call("CydaVexNative", "getPendingWalletState"));

        // Unlike the session token, an empty state is accepted and written as a file.
        assertTrue((Boolean) call("CydaVexNative", "savePendingWalletState", ""));
        assertTrue(stored("wallet.pending").exists());
        // One character past 16384 is refused.
        assertFalse((Boolean) call("CydaVexNative", "savePendingWalletState", "s".repeat(16_385)));
    }

    @Test
    public void pkceVerifierIsKeptOnlyWhenValid() throws Exception {
        startFromLauncher();
        load(INDEX);
        String verifier = "abcdefghijklmnopqrstuvwxyz-ABCDEFGHIJKLMNOP_0123";
        // The verifier is 48 characters of letters, digits, '-' and '_'. "too.short+" is 10
        // characters and contains '.' and '+', and refusing it leaves the stored verifier
        // untouched.
        assertTrue((Boolean) call("CydaVexTelegram", "savePkceVerifier", verifier));
        assertEquals(verifier, call("CydaVexTelegram", "getPkceVerifier"));
        assertFalse((Boolean) call("CydaVexTelegram", "savePkceVerifier", "too.short+"));
        assertEquals(verifier, call("CydaVexTelegram", "getPkceVerifier"));
        call("CydaVexTelegram", "clearPkceVerifier");
        assertEquals("", call("CydaVexTelegram", "getPkceVerifier"));
    }

    @Test
    public void storageAnswersNoOtherPage() throws Exception {
        startFromLauncher();
        load(INDEX);
        call("CydaVexNative", "saveSessionToken", "kept");
        for (String other : new String[] {"https://appsite.example/app", INDEX + "#x"}) {
            // Reads answer empty without erasing anything: the token saved under INDEX is back
            // once INDEX is the document again. Writes are refused and create no file.
            load(other);
            assertEquals("", call("CydaVexNative", "getSessionToken"));
            assertFalse((Boolean) call("CydaVexNative", "savePendingWalletState", "s"));
            assertFalse((Boolean) call("CydaVexTelegram", "savePkceVerifier", "v".repeat(43)));
            assertFalse((Boolean) call("CydaVexGoogle", "isConfigured"));
        }
        assertFalse(stored("wallet.pending").exists());
        assertFalse(stored("telegram.pkce.verifier").exists());
        load(INDEX);
        assertEquals("kept", call("CydaVexNative", "getSessionToken"));
    }

    void signInAndAnswer() throws Exception {
        call("CydaVexGoogle", "signIn");
        // The credential answer is posted to the main looper; idling runs it so the page script is
        // evaluated before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleSignInDeliversTokenCancellationOrError() throws Exception {
        startFromLauncher();
        load(INDEX);
        assertTrue((Boolean) call("CydaVexGoogle", "isConfigured"));

        ShadowCredentialManager.setAccount("ada@example.com");
        signInAndAnswer();
        String script = lastScript();
        assertTrue(script, script.contains("CydaVexGoogleAuth.onToken("));
        // The token sits between onToken(" (9 characters) and the first "); that follows.
        // Splitting on dots gives header, claims and an empty signature that split drops, so index
        // 1 is the claims, decoded with the URL-safe alphabet and no padding.
        String token = script.substring(script.indexOf("onToken(\"") + 9, script.indexOf("\");"));
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1])));
        // aud is the server client id the activity put in its request, so the activity must send
        // the google_web_client_id resource.
        assertEquals(activity.getString(R.string.google_web_client_id), claims.getString("aud"));
        assertEquals("ada@example.com", claims.getString("email"));

        ShadowCredentialManager.setUserCancels(true);
        signInAndAnswer();
        assertTrue(lastScript().contains("CydaVexGoogleAuth.onCancelled()"));

        ShadowCredentialManager.setUserCancels(false);
        ShadowCredentialManager.setAccount(null);
        signInAndAnswer();
        assertTrue(lastScript().contains("onError(\"NO_CREDENTIAL\""));
    }

    @Test
    public void googleResultArrivingDuringLoadWaitsForIndexPage() throws Exception {
        startFromLauncher();
        load(INDEX);
        ShadowCredentialManager.setAccount("ada@example.com");
        call("CydaVexGoogle", "signIn");
        // Only the page-start callback runs before the looper is idled, so the answer arrives
        // while INDEX is loading. It must be held, neither evaluated nor dropped, and delivered
        // when the finish callback comes.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, INDEX, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastScript());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
        assertTrue(lastScript().contains("CydaVexGoogleAuth.onToken("));
    }
}
