/*
 * A back handler created enabled, so it receives back presses ahead of the dispatcher's default
 * handling.
 */
package app.webview;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.example.webviewapp.MainActivity;

/** Back goes one page back in the WebView history; with no page to go back to, the app leaves. */
public final class BackCallback extends OnBackPressedCallback {
    public BackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void handleOnBackPressed() {
        MainActivity a = activity;
        WebView webView = a.webView;
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Stepping aside lets the dispatcher do the system's back, which leaves the app.
        setEnabled(false);
        // While this callback is disabled, the dispatcher passes the press to its next enabled
        // callback or to the activity's default; left enabled, the call would come straight back
        // here.
        a.getOnBackPressedDispatcher().onBackPressed();
        // Re-enabled so the next back press reaches the WebView history again.
        setEnabled(true);
    }
}
