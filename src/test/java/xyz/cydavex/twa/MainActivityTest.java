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
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    // --- How the system and the page drive the activity ----------------------

    /** Starts MainActivity as the system would, from the manifest's launcher intent or a link. */
    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    void startFromLauncher() {
        start(RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("xyz.cydavex.twa"));
    }

    /** The WebView's own client callbacks for one document load. */
    void load(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /** A call from page script to a bridge method (public methods of the activity's private classes). */
    static Object call(WebView view, String bridge, String name, Object... args) throws Exception {
        Object target = shadowOf(view).getJavascriptInterface(bridge);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(bridge + "." + name);
    }

    Object call(String bridge, String name, Object... args) throws Exception {
        return call(webView, bridge, name, args);
    }

    static String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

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
        return shadowOf(activity).getNextStartedActivity();
    }

    // --- Jobs -----------------------------------------------------------------

    @Test
    public void launcherStartsActivityThatServesBundledIndexPage() throws Exception {
        startFromLauncher();
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());

        WebResourceResponse response = shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, request(INDEX));
        assertNotNull(response);
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream data = response.getData()) {
            data.transferTo(served);
        }
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.html"))),
            served.toString("UTF-8"));
    }

    @Test
    public void walletConnectReturnReachesPageOnceLoaded() {
        String link = "cydavex://wallet-connect?session=abc";
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertNull(lastScript(webView));
        load(INDEX);
        assertTrue(lastScript(webView).contains("CydaVexWalletCallback(" + JSONObject.quote(link) + ")"));

        String next = "cydavex://wallet-connect?session=def";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
        assertTrue(lastScript(webView).contains(JSONObject.quote(next)));

        // A link with a port is dropped.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cydavex://wallet-connect:8080?session=x")));
        assertTrue(lastScript(webView).contains(JSONObject.quote(next)));
    }

    @Test
    public void telegramLoginOpensCustomTabAndReportsItsReturn() throws Exception {
        startFromLauncher();
        load(INDEX);
        assertFalse((Boolean) call("CydaVexTelegram", "open", "https://xtelegram.org/auth"));
        assertNull(nextStarted());

        String auth = "https://oauth.telegram.org/auth?bot_id=1";
        assertTrue((Boolean) call("CydaVexTelegram", "open", auth));
        Intent tab = nextStarted();
        assertEquals(Uri.parse(auth), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        String back = "cydavex://telegram-auth?code=xyz";
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back))).resume();
        assertTrue(lastScript(webView).contains("CydaVexTelegramAuth.onReturn(" + JSONObject.quote(back) + ")"));

        // Coming back without a result reports a cancellation, once.
        call("CydaVexTelegram", "open", auth);
        controller.pause().resume();
        assertTrue(lastScript(webView).contains("error=cancelled"));
        webView.evaluateJavascript("marker", null);
        controller.pause().resume();
        assertEquals("marker", lastScript(webView));

        // With no browser at all the page hears no_browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call("CydaVexTelegram", "open", auth);
        assertTrue(lastScript(webView).contains("error=no_browser"));
    }

    @Test
    public void walletAppsAreFoundLaunchedAndOpened() throws Exception {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "app.wallet";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wallet);
        ComponentName walletMain = new ComponentName("app.wallet", "app.wallet.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(walletMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForActivity(walletMain, launcher);
        startFromLauncher();
        load(INDEX);

        assertTrue((Boolean) call("CydaVexNative", "isWalletInstalled", "app.wallet"));
        assertFalse((Boolean) call("CydaVexNative", "isWalletInstalled", "app.unknown"));

        assertTrue((Boolean) call("CydaVexNative", "openApp", "app.wallet"));
        assertEquals(walletMain, nextStarted().getComponent());
        assertFalse((Boolean) call("CydaVexNative", "openApp", "app.unknown"));

        call("CydaVexNative", "openUrl", "http://wallet.example/connect");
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

        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://appsite.example/")));
        assertNull(nextStarted());
        assertFalse(client.shouldOverrideUrlLoading(webView, request(INDEX)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.appsite.example/a")));
        assertNull(nextStarted());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
        assertEquals(Uri.parse("https://other.example/"), nextStarted().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@appsite.example")));
        assertEquals(Uri.parse("mailto:help@appsite.example"), nextStarted().getData());

        String link = "cydavex://wallet-connect?session=page";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link)));
        assertNull(nextStarted());
        assertTrue(lastScript(webView).contains(JSONObject.quote(link)));
    }

    @Test
    public void backStepsThroughHistoryAndGestureNavigationHidesTheBar() {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "navigation_mode", 2);
        startFromLauncher();
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(
            activity.getWindow(), activity.getWindow().getDecorView());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            insets.getSystemBarsBehavior());

        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(INDEX);
        shadow.pushEntryToHistory("https://appsite.example/a");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        assertTrue(shadow.wasOnPauseCalled());
        assertTrue(shadow.wasDestroyCalled());
    }
}
