/*
 * Chrome client for the app's WebView. It forwards load progress to the progress view and loads
 * new-window links into the same WebView. It grants camera and microphone requests only to pages
 * whose scheme and authority match the configured base URL.
 */
package app.browser.bridge;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.browser.AppConfig;

public class BrowserChromeClient extends WebChromeClient {

    public final BrowserController controller;

    public BrowserChromeClient(BrowserController controller) {
        this.controller = controller;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        controller.progressView.updateProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // Capture the target url of the new window...
        Handler handler = view.getHandler();
        Message message = handler.obtainMessage();
        // The href of the focused link is requested into this message, and its data bundle is read
        // below under the "url" key.
        view.requestFocusNodeHref(message);

        // ...then push that URL into the current browser window:
        Bundle bundle = message.getData();
        String url = bundle.getString("url");
        if (url != null) {
            controller.webView.loadUrl(url);
            // Returning true claims the new-window request, while false tells the WebView that no
            // window was created.
            return true;
        }
        return false;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // Only the site this app shows may use the camera and microphone
        Uri site = Uri.parse(AppConfig.baseUrl);
        Uri origin = request.getOrigin();
        if (site.getScheme().equals(origin.getScheme()) && site.getAuthority().equals(origin.getAuthority())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }
}
