/*
 * Exposes two methods that page JavaScript calls through the WebView bridge. One returns the app's
 * version name and code as a JSON string, and the other hands an unhandled back press back to the
 * app.
 */
package app.browser.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.browser.BackButtonTask;

import ctrl.qa.passbook.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailsBridge {

    public MainActivity activity;

    public AppDetailsBridge(Context context, MainActivity act) {
        this.activity = act;
    }

    @JavascriptInterface
    public String getApplicationDetails() {
        JSONObject appDetails = new JSONObject();
        try {
            appDetails.put("name", this.activity.versionName);
            appDetails.put("code", this.activity.versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(
                    this.activity.getApplicationContext(),
                    e.getMessage(),
                    Toast.LENGTH_LONG
            );
            toast.show();
        }
        return appDetails.toString();
    }

    @JavascriptInterface
    public void backButtonProcessed() {
        // Bridge calls arrive off the UI thread, so the WebView navigation in BackButtonTask is
        // posted to the UI thread.
        this.activity.runOnUiThread(new BackButtonTask(this.activity));
    }
}
