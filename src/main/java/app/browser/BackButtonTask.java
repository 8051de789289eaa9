/*
 * Handles a back press that the web page has passed back to the app. It steps back in the WebView
 * history when there is an entry, and otherwise runs the activity's default back behaviour.
 */
package app.browser;

import app.browser.bridge.BrowserController;

import ctrl.qa.passbook.MainActivity;

public class BackButtonTask implements Runnable {
        public final MainActivity activity;

        public BackButtonTask(MainActivity activity) {
            this.activity = activity;
        }

        public void run() {
            BrowserController browser = this.activity.browser;
            if (browser.webView.canGoBack()) {
                browser.webView.goBack();
                return;
            }
            activity.callSuperBackPressed();
        }
    }
