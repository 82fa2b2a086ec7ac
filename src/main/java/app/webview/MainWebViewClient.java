/*
 * Connects the WebView page lifecycle to MainActivity. Navigation decisions go to openUrl. A
 * loadFailed flag on the activity is cleared when a page starts and set on a main-frame error; it
 * decides whether the error layout or the WebView stays visible when loading finishes. hideSplash
 * is requested on commit, finish and error, whichever comes first.
 */
package app.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.webviewapp.MainActivity;

/** WebViewClient: роутит навигацию через MainActivity, на ошибках главного фрейма показывает errorLayout. */
public final class MainWebViewClient extends WebViewClient {
    public MainWebViewClient(MainActivity activity) { this.activity = activity; }

    public final MainActivity activity;

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        MainActivity a = activity;
        a.hideSplash();
    }

    @Override
    public final void onPageFinished(WebView w, String url) {
        super.onPageFinished(w, url);
        MainActivity a = activity;
        // loadFailed is set by a main-frame error during the current load. It keeps
        // onPageFinished from replacing the error view with the WebView.
        if (!a.loadFailed) {
            View view = a.errorLayout;
            view.setVisibility(View.GONE);
            View webView = a.webView;
            webView.setVisibility(View.VISIBLE);
        }
        a.hideSplash();
    }

    @Override
    public final void onPageStarted(WebView w, String url, Bitmap icon) {
        super.onPageStarted(w, url, icon);
        MainActivity a = activity;
        // Clearing the flag here means an error from a previous load cannot keep the error view up
        // for a new one.
        a.loadFailed = false;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of subresources such as images or iframes are ignored; only a main-document
        // error switches to the error layout.
        if (!request.isForMainFrame()) return;
        MainActivity a = activity;
        a.loadFailed = true;
        View errorLayout = a.errorLayout;
        errorLayout.setVisibility(View.VISIBLE);
        View webView = a.webView;
        webView.setVisibility(View.GONE);
        a.hideSplash();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations return false, so WebView loads them itself. For main-frame ones,
        // openUrl decides, and true means WebView will not load the URL.
        if (!request.isForMainFrame()) return false;
        MainActivity a = activity;
        String url = request.getUrl().toString();
        return a.openUrl(url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        MainActivity a = activity;
        return a.openUrl(url);
    }
}
