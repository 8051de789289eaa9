/*
 * Hosts the app's WebView. onCreate requests missing runtime permissions, reads the package
 * version for the bridge, and builds the progress view and browser controller. It then loads
 * either an own-domain link from a view intent or the home page, and finally registers the bridge,
 * WebView settings and clients. Lifecycle callbacks pause, resume and destroy the WebView and
 * refresh its cache mode.
 */
package ctrl.qa.passbook;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.browser.AppConfig;
import app.browser.BackButtonTask;
import app.browser.bridge.AppDetailsBridge;
import app.browser.bridge.BrowserChromeClient;
import app.browser.bridge.BrowserController;
import app.browser.bridge.BrowserWebViewClient;
import app.browser.bridge.CloseAppBridge;
import app.browser.view.ProgressView;

import com.sparkitcs.debito.remote.R;

public class MainActivity extends AppCompatActivity {
    /**
     * If the package lookup fails, these defaults (an empty name and code -1) are what
     * getApplicationDetails reports to the page.
     */
    public String versionName = "";
    public int versionCode = -1;
    public boolean handledIntent = false;

    public String defaultTag = "sam-main";
    public int permissionRequestCode = 1;

    public ProgressView progressView;
    public BrowserController browser;

    /**
     * If any single entry is not granted, one request is made for the whole array.
     */
    public String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.CAPTURE_AUDIO_OUTPUT
    };

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // Check necessary runtime permisssions.
        boolean haveAllPermissions = true;
        if (requiredPermissions != null) {
            for (String permission : requiredPermissions) {
                int result = ContextCompat.checkSelfPermission(this, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    haveAllPermissions = false;
                    break;
                }
            }
        }
        if (!haveAllPermissions) {
            // requestPermissions returns at once, so onCreate goes on and loads the page without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set content view
        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set the base url
        AppConfig.baseUrl = getString(AppConfig.useDemoUrl ? R.string.url_demo : R.string.url_prd);

        // Set the progressView
        this.progressView = new ProgressView(this);
        // BrowserController looks up the WebView in the layout, so it must be built after
        // setContentView; ProgressView finds the same WebView.
        this.browser = new BrowserController(this, this.progressView, this);

        // Change the title and color of the application in the system list
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_appbar);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getResources().getString(R.string.app_name), image, typedValue.data);
        setTaskDescription(taskDescription);
        image.recycle();

        try {
            // Get the intent that started this activity
            Intent intent = getIntent();

            // Determine the action of the intent
            String action = intent.getAction();
            if ( ! handledIntent && action != null && action.equals(Intent.ACTION_VIEW)) {
                // Get the URI data from the intent
                Uri uri = intent.getData();

                // Handle the URI data
                String url = uri != null ? uri.toString() : "";
                if (!url.equals("")) {
                    // Process the URL here
                    handledIntent = true;
                    // Only open links of the own domain directly, otherwise start at the home page
                    if (!url.equals("") && isOwnDomainLink(uri)) {
                        browser.webView.loadUrl(url);
                    } else {
                        browser.loadHomePage();
                    }
                }
            } else {
                browser.loadHomePage();
            }
        } catch (Exception e) {
            browser.loadHomePage();
        }

        // Register the JS bridge
        BrowserController controller = this.browser;
        boolean useCloseAppBridge = false;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Object bridge;
        if (useCloseAppBridge) {
            bridge = new CloseAppBridge(controller.activity, controller.mainActivity);
        } else {
            bridge = new AppDetailsBridge(controller.activity, controller.mainActivity);
        }
        // The bridge is visible to page JavaScript under AppConfig.jsInterfaceName. Because
        // useCloseAppBridge is false, the object registered is AppDetailsBridge.
        controller.webView.addJavascriptInterface(bridge, AppConfig.jsInterfaceName);

        // Configure the WebView settings
        CookieManager.getInstance().setAcceptCookie(true);
        controller.webSettings.setJavaScriptEnabled(true);
        // With multiple windows supported, window.open and target=_blank reach
        // BrowserChromeClient.onCreateWindow, which loads the URL into this same WebView.
        controller.webSettings.setSupportMultipleWindows(true);
        controller.webSettings.setDomStorageEnabled(true);
        controller.webSettings.setDatabaseEnabled(true);
        if (AppConfig.mixedContentAllowed) {
            controller.webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The cache mode depends on connectivity at this moment, and onResume repeats the check in
        // case the network changed while the app was paused.
        controller.updateCacheMode();

        // Override and/or extend the user-agent
        if (AppConfig.overrideUserAgent || AppConfig.appendUserAgent) {
            String userAgent = controller.webSettings.getUserAgentString();
            if (AppConfig.overrideUserAgent) {
                userAgent = AppConfig.userAgent;
            }
            if (AppConfig.appendUserAgent) {
                userAgent = userAgent + " " + AppConfig.userAgentSuffix;
            }
            controller.webSettings.setUserAgentString(userAgent);
        }
        controller.webSettings.setMediaPlaybackRequiresUserGesture(false);
        controller.webView.setWebChromeClient(new BrowserChromeClient(controller));
        controller.webView.setWebViewClient(new BrowserWebViewClient(controller));
    }

    @Override
    public void onDestroy() {
        // The field is cleared after destroy so the controller no longer holds the destroyed
        // WebView.
        if (browser.webView != null) {
            browser.webView.destroy();
            browser.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        browser.webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        this.browser.webView.onResume();
        this.browser.updateCacheMode();
        super.onResume();
    }

    /**
     * Instead of handling the back button directly, the "__j_back_button_pressed" event is dispatched to the web page.
     * The page answers through the JS bridge, which goes back in the WebView or falls back to the default behaviour.
     * The offline view has no page to answer, so there the back button is handled directly.
     */
    @Override
    public void onBackPressed() {
        // In the offline view no page can answer the event, so BackButtonTask runs at once and
        // either goes back in history or leaves the activity.
        if (progressView.offlineContainer.getVisibility() == View.VISIBLE) {
            new BackButtonTask(this).run();
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // onBackPressed already runs on the UI thread, so this dispatch happens right
                // away. Any further action depends on the page calling backButtonProcessed.
                browser.webView.loadUrl("javascript:window.document.dispatchEvent(new CustomEvent(\"__j_back_button_pressed\"));");
            }
        });
    }

    // Accepts http(s) links whose host is the own domain or one of its subdomains
    private static boolean isOwnDomainLink(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null || AppConfig.domain == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String domain = AppConfig.domain.trim().toLowerCase(Locale.ROOT);
        return !domain.isEmpty() && (host.equals(domain) || host.endsWith("." + domain));
    }

    // Runs the default back button behaviour, bypassing the web page
    public void callSuperBackPressed() {
        // Calls the AppCompatActivity back handling directly, skipping this class's override,
        // which would dispatch the event to the page again.
        super.onBackPressed();
    }
}
