/*
 * Robolectric tests that launch MainActivity and check how it drives its web view: what URL it
 * loads, its settings, its JavaScript bridge, back handling, progress and offline views, outside
 * links, popups, page permissions and lifecycle. Each test starts the activity through a helper
 * that runs the full setup and keeps it in the shared field. It then calls the shadow web view's
 * client callbacks or the bridge directly and asserts on loaded URLs, view visibility, started
 * intents and settings. Delayed work only runs when a test idles the paused main looper.
 * AppConfig.useDemoUrl is static state shared by all tests and is reset after each one.
 */
package ctrl.qa.passbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.browser.AppConfig;
import app.browser.bridge.AppDetailsBridge;
import app.browser.bridge.CloseAppBridge;

import com.sparkitcs.debito.remote.R;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(); a second start() in the same test replaces it, so web() and bridge() always
     * point at the most recently launched activity.
     */
    private MainActivity activity;

    /**
     * AppConfig is static, so a flag set in one test would leak into every later test without this
     * reset.
     */
    @After
    public void resetConfig() {
        AppConfig.useDemoUrl = false;
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is returned so a
     * test can drive later lifecycle steps such as pause and destroy.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    /**
     * A plain ACTION_MAIN intent carries no data URI, so the activity takes its home page path.
     */
    private ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Returns whatever object the activity registered under AppConfig.jsInterfaceName; the cast
     * throws if it is not an AppDetailsBridge.
     */
    private AppDetailsBridge bridge() {
        return (AppDetailsBridge) web().getJavascriptInterface(AppConfig.jsInterfaceName);
    }

    /**
     * Reads browser.webView on each call, and that field is null after destroy, so a test that
     * destroys the activity must grab the shadow first.
     */
    private ShadowWebView web() {
        return shadowOf(activity.browser.webView);
    }

    /**
     * Advances the main looper clock and runs every task due by then; idle(0) runs only tasks
     * already posted with no delay.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Minimal request stub that is always a main-frame GET with no headers. Only the URL varies,
     * so a test decides whether an error hits the shown page or a resource.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * The tests pass -2, Android's host lookup failure, and -10, its unsupported scheme error.
     */
    private static WebResourceError error(final int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    @Test
    public void startConfiguresTheWebViewAndLoadsTheHomePage() {
        start();
        String home = activity.getString(R.string.url_prd);
        assertEquals(home, web().getLastLoadedUrl());
        assertEquals(home, AppConfig.baseUrl);

        // The task description is read from the Activity's private field because the platform
        // offers no getter for it.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals(activity.getString(R.string.app_name), task.getLabel());
        assertEquals(0xFF1565C0, task.getPrimaryColor());

        WebSettings settings = activity.browser.webSettings;
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // The app appends this suffix to the default user agent, which lets the page tell it runs
        // inside the app.
        assertTrue(settings.getUserAgentString().endsWith(" AndroidApp"));
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(web().getJavascriptInterface(AppConfig.jsInterfaceName) instanceof AppDetailsBridge);
    }

    @Test
    public void startLoadsTheDemoSiteWhenConfigured() {
        // Must be set before start(), since the activity picks its URL while it launches.
        AppConfig.useDemoUrl = true;
        start();
        assertEquals(activity.getString(R.string.url_demo), web().getLastLoadedUrl());
    }

    @Test
    public void startRequestsMissingPermissionsOnly() {
        start();
        // On a first launch nothing is granted, so every required permission is asked for in one
        // request.
        assertArrayEquals(activity.requiredPermissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The grants go to the application, so the second launch sees them all; null means the new
        // activity made no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(activity.requiredPermissions);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deepLinkOnTheOwnDomainOpensThatPage() {
        // Mixed-case scheme and host show that the domain check ignores case, and the link is
        // loaded exactly as given.
        String link = "HTTPS://Shop.Customer.Example/orders/7";
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, web().getLastLoadedUrl());
    }

    @Test
    public void deepLinkElsewhereOpensTheHomePage() {
        // The cases are a foreign host, a host that starts with the own domain but ends elsewhere,
        // and the own host over ftp; each must fall back to url_prd. The link is the assertion
        // message, so a failure names its case.
        for (String link : new String[]{"https://other.example/a", "https://customer.example.evil.test/a", "ftp://customer.example/a"}) {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(link, activity.getString(R.string.url_prd), web().getLastLoadedUrl());
        }
    }

    @Test
    public void bridgeHandsTheAppDetailsToThePage() throws Exception {
        start();
        // The bridge returns a JSON string, and this test expects version name 1.0 and code 1.
        JSONObject details = new JSONObject(bridge().getApplicationDetails());
        assertEquals("1.0", details.getString("name"));
        assertEquals(1, details.getInt("code"));
    }

    @Test
    public void backButtonAsksThePageAndGoesBackWhenItCan() {
        start();
        // A back press does not navigate by itself. It loads a javascript URL that tells the page,
        // and the page answers through backButtonProcessed.
        activity.onBackPressed();
        assertTrue(web().getLastLoadedUrl().contains("__j_back_button_pressed"));

        // With history, the answer from the page triggers one goBack and the activity stays open.
        web().setCanGoBack(true);
        bridge().backButtonProcessed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backButtonWithoutHistoryFinishes() {
        start();
        // The shadow reports no history by default. Finishing is posted to the main looper, so
        // idle(0) is needed before the check.
        bridge().backButtonProcessed();
        idle(0);
        assertEquals(0, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonOnTheOfflineViewGoesBackWithoutThePage() {
        start();
        WebView webView = activity.browser.webView;
        // An error on the shown URL switches to the offline view, and in that state back skips the
        // round trip through the page.
        web().getWebViewClient().onReceivedError(webView, request(webView.getUrl()), error(-2));
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
    }

    @Test
    public void closeBridgeFinishesTheActivity() {
        start();
        new CloseAppBridge(activity, activity).closeApplication();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressShowsTheBarAndSlidesThePage() {
        start();
        WebView webView = activity.browser.webView;
        View bar = activity.findViewById(R.id.progressBarBottom);
        View spinner = activity.findViewById(R.id.progressSpinner);

        // A page under the base URL starts loading; after one second the spinner is shown and the
        // page is slid by slideOffset.
        web().getWebViewClient().onPageStarted(webView, AppConfig.baseUrl + "next", null);
        idle(1000);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(AppConfig.slideOffset, webView.getTranslationX(), 0.1f);

        // A progress value between start and progressThreshold shows the bottom bar and leaves the
        // spinner up.
        web().getWebChromeClient().onProgressChanged(webView, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // At progressThreshold the spinner hides and the page slides back to zero once the
        // animation time has passed.
        web().getWebChromeClient().onProgressChanged(webView, AppConfig.progressThreshold);
        idle(1000);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(0f, webView.getTranslationX(), 0.1f);

        web().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void outsideLinkOpensAnotherApp() {
        start();
        String link = "https://elsewhere.example/page";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "org.example.browser.Main";
        // Registers an app for exactly this view intent; without it the package manager resolves
        // nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);

        // A page outside the own site is handed to the outside app as a view intent with the same
        // URL, and the spinner stays hidden.
        web().getWebViewClient().onPageStarted(activity.browser.webView, link, null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressSpinner).getVisibility());
    }

    @Test
    public void outsideLinkWithoutAppShowsTheDialog() {
        start();
        // Clears intents queued during setup, so the null check sees only what this callback
        // started.
        shadowOf(activity).clearNextStartedActivities();
        web().getWebViewClient().onPageStarted(activity.browser.webView, "https://elsewhere.example/page", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.noapp_heading), dialog.getTitle().toString());
    }

    @Test
    public void errorOnThePageShownShowsTheOfflineView() {
        start();
        WebView webView = activity.browser.webView;
        View offline = activity.findViewById(R.id.offlineContainer);

        // The logo URL differs from the shown page, so its failure leaves the page visible.
        web().getWebViewClient().onReceivedError(webView, request("https://customer.example/logo.png"), error(-2));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, offline.getVisibility());

        web().getWebViewClient().onReceivedError(webView, request(webView.getUrl()), error(-2));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, offline.getVisibility());

        // Starting a new page hides the offline view again.
        web().getWebViewClient().onPageStarted(webView, AppConfig.baseUrl + "next", null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, offline.getVisibility());
    }

    @Test
    public void unsupportedSchemeErrorGoesBack() {
        start();
        WebView webView = activity.browser.webView;
        web().setCanGoBack(true);
        // goBack is delayed: none right after the error, one after 100 ms. This error code never
        // shows the offline view.
        web().getWebViewClient().onReceivedError(webView, request(webView.getUrl()), error(-10));
        assertEquals(0, web().getGoBackInvocations());
        idle(100);
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.offlineContainer).getVisibility());
    }

    @Test
    public void newWindowLoadsItsLinkInTheSameWebView() {
        start();
        final String link = "https://customer.example/popup";
        // The subclass fakes the link lookup: requestFocusNodeHref writes the link into the
        // message data, and getHandler supplies a main-looper handler for the message.
        WebView page = new WebView(activity) {
            @Override
            public void requestFocusNodeHref(Message msg) {
                msg.getData().putString("url", link);
            }

            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        // The popup is accepted, and its link loads in the main web view rather than in a new
        // window.
        assertTrue(web().getWebChromeClient().onCreateWindow(page, false, true, null));
        assertEquals(link, web().getLastLoadedUrl());
    }

    @Test
    public void pagePermissionRequestIsGrantedToTheSiteOnly() {
        start();
        final String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // One-element arrays let the anonymous requests record what they received.
        final String[][] granted = {null};
        final boolean[] denied = {false};
        // The base URL origin must get every resource it asked for, while the foreign frame origin
        // is denied.
        for (final String origin : new String[]{AppConfig.baseUrl, "https://frame.example/"}) {
            web().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { granted[0] = resources; }
                public void deny() { denied[0] = true; }
            });
        }
        assertArrayEquals(asked, granted[0]);
        assertTrue(denied[0]);
    }

    @Test
    public void lifecycleReachesTheWebViewAndCacheFollowsTheNetwork() {
        ActivityController<MainActivity> controller = start();
        // The shadow is kept up front because browser.webView becomes null on destroy.
        ShadowWebView shadow = web();
        WebView webView = activity.browser.webView;

        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so resume switches the cache mode to
        // LOAD_CACHE_ELSE_NETWORK.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.resume();
        assertTrue(shadow.wasOnResumeCalled());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        controller.pause().stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
        assertNull(activity.browser.webView);
    }
}
