/*
 * Reacts to page loads in the app's WebView. Loads outside the base URL are stopped and handed to
 * another app through a view intent, with a dialog when no app can take it. Loads under the base
 * URL show the web content again and start the loading slide. Errors of the shown page switch to
 * the offline view through BrowserController.showError.
 */
package app.browser.bridge;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.browser.AppConfig;

import com.sparkitcs.debito.remote.R;

public class BrowserWebViewClient extends WebViewClient {

    public final BrowserController controller;

    public BrowserWebViewClient(BrowserController controller) {
        this.controller = controller;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        // Only handle errors of the page currently shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String url = req.getUrl().toString();
            // Failed subresources such as images or scripts have a URL other than the page's and
            // are ignored, so they do not replace the page with the offline view.
            if (view.getUrl().equals(url)) {
                BrowserController.showError(controller, rerr.getErrorCode());
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errno, String desc, String failUrl) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            BrowserController.showError(controller, errno);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (!url.startsWith(AppConfig.baseUrl)) {
            view.stopLoading();
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity returns null when no installed app handles the URI, and the
                // dialog is shown instead. The catch shows the same dialog for any failure while
                // parsing or starting the activity.
                if (i.resolveActivity(controller.activity.getPackageManager()) != null) {
                    controller.activity.startActivity(i);
                } else {
                    new AlertDialog.Builder(controller.activity)
                            .setTitle(R.string.noapp_heading)
                            .setMessage(R.string.noapp_description)
                            .show();
                }
            } catch (Exception e) {
                new AlertDialog.Builder(controller.activity)
                        .setTitle(R.string.noapp_heading)
                        .setMessage(R.string.noapp_description)
                        .show();
            }
            return;
        }
        // A new page replaces the offline view of an earlier failed load
        controller.progressView.webView.setVisibility(View.VISIBLE);
        controller.progressView.offlineContainer.setVisibility(View.INVISIBLE);
        controller.progressView.setLoading(true);
    }
}
