package app.browser.bridge;

public class GoBackTask implements Runnable {
    public final BrowserController controller;

    public GoBackTask(BrowserController controller) {
        this.controller = controller;
    }

    public void run() {
        BrowserController controller = this.controller;

        if (controller.webView.canGoBack()) {
            controller.webView.goBack();
        }
    }
}
