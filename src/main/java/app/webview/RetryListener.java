/*
 * A click listener that hands the retry to MainActivity.showWebView; the tests check that this
 * hides the error view and loads the start page again.
 */
package app.webview;

import android.view.View;

import com.example.webviewapp.MainActivity;

/** The error view's retry button: brings the WebView back with the start page. */
public final class RetryListener implements View.OnClickListener {
    public RetryListener(MainActivity activity) { this.activity = activity; }

    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        activity.showWebView();
    }
}
