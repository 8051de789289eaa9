package app.browser.bridge;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.browser.AppConfig;
import app.browser.view.ProgressView;

import com.sparkitcs.debito.remote.R;

import ctrl.qa.passbook.MainActivity;

public class BrowserController {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    public MainActivity mainActivity;

    public Activity activity;
    public WebSettings webSettings;
    public WebView webView;
    public ProgressView progressView;

    public BrowserController(Activity activity, ProgressView progressView, final MainActivity mainActivity) {
        this.activity = activity;
        this.progressView = progressView;
        this.mainActivity = mainActivity;
        // Initialize the WebView
        this.webView = this.activity.findViewById(R.id.webView);
        this.webSettings = webView.getSettings();
    }


    /**
     * Loads the home/base webpage
     */
    public void loadHomePage() {
        webView.loadUrl(AppConfig.baseUrl);
    }

    /*
     * Updates the cache mode based on the device's current network status:
     * If we're online: use the default cache behaviour;
     * If we're offline: load from cache if available, even if it's expired, otherwise from the network;
     */
    public void updateCacheMode() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isOnline = ni != null && ni.isConnected();
        webSettings.setCacheMode(isOnline ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Display an error message and the offline page.
     *
     * @param errno error number
     */
    public static void showError(final BrowserController controller, final int errno) {

        if (errno != -10) {

            // Show the offline message and keep the activity active.
            controller.progressView.updateProgress(100);
            controller.progressView.webView.setVisibility(View.INVISIBLE);
            controller.progressView.offlineContainer.setVisibility(View.VISIBLE);

        } else {

            // unsupported scheme (non-http url)
            // wait for the processing to complete then go back in the WebView
            Handler closeHandler = new Handler();
            closeHandler.postDelayed(new GoBackTask(controller), 100L);
        }
    }
}
