/*
 * Drives the loading views found in the activity layout. The bottom bar tracks load progress. The
 * WebView slides out while a page loads and slides back in once progress reaches the configured
 * threshold, and contentShown limits that slide-in to once per load.
 */
package app.browser.view;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.browser.AppConfig;

import com.sparkitcs.debito.remote.R;

public class ProgressView {

    public Activity activity;
    public LinearLayout offlineContainer;
    public ProgressBar bottomProgress;
    public ProgressBar spinner;
    public WebView webView;

    /**
     * Set to true after the page slides back in, and cleared by setLoading(true) so the next load
     * can slide in again.
     */
    public boolean contentShown = false;

    public ProgressView(Activity activity) {
        this.activity = activity;

        this.bottomProgress = activity.findViewById(R.id.progressBarBottom);
        this.spinner = activity.findViewById(R.id.progressSpinner);
        this.offlineContainer = activity.findViewById(R.id.offlineContainer);
        this.webView = activity.findViewById(R.id.webView);
    }

    public void updateProgress(int progress) {

        // Animate the progress where supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bottomProgress.setProgress(progress, true);
        } else {
            bottomProgress.setProgress(progress);
        }

        // Hide it when done
        if (progress >= 0 && progress < 100)
            bottomProgress.setVisibility(View.VISIBLE);
        else
            bottomProgress.setVisibility(View.INVISIBLE);

        // Slide the page back in once enough has loaded
        if (progress >= AppConfig.progressThreshold && !contentShown) {
            setLoading(false);
        }
    }

    public void setLoading(boolean loading) {
        if (loading) {

            // Page is loading
            spinner.setVisibility(View.VISIBLE);
            webView.animate()
                    .translationX(AppConfig.slideOffset)
                    .alpha(0.5f)
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

        } else {

            // Page has loaded
            webView.setTranslationX(-1 * AppConfig.slideOffset);
            webView.animate()
                    .translationX(0)
                    .alpha(1f)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            spinner.setVisibility(View.INVISIBLE);

        }

        contentShown = !loading;
    }
}
