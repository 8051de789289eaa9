/*
 * Steps the WebView back one history entry, if there is one, when showError posts it for an
 * unsupported-scheme error.
 */
package app.browser.bridge;

public class GoBackTask implements Runnable {
    public final BrowserController controller;

    public GoBackTask(BrowserController controller) {
        this.controller = controller;
    }

    public void run() {
        if (controller.webView.canGoBack()) {
            controller.webView.goBack();
        }
    }
}
