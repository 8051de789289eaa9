/*
 * Lets page JavaScript close the app by finishing the activity through the WebView bridge.
 */
package app.browser.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import ctrl.qa.passbook.MainActivity;

public class CloseAppBridge {

    public MainActivity activity;

    public CloseAppBridge(Context context, MainActivity act) {
        this.activity = act;
    }

    @JavascriptInterface
    public void closeApplication() {
        this.activity.finish();
    }

}
