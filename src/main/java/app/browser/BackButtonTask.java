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
            if (Boolean.valueOf(browser.webView.canGoBack()).booleanValue()) {
                browser.webView.goBack();
                return;
            }
            MainActivity.invokeSuperBackPressed(activity);
        }
    }
