/*
 * Forwards WebView download requests to the activity's launchExternal, but only for URLs beginning
 * with "http"; any other URL is dropped without a response.
 */
package app.webview;

import android.webkit.DownloadListener;

import com.example.webviewapp.MainActivity;

/** Стартер загрузок: передаёт http(s)-ссылки загрузок WebView в MainActivity.launchExternal. */
public final class DownloadStarter implements DownloadListener {
    public DownloadStarter(MainActivity activity) { this.activity = activity; }

    public final MainActivity activity;

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        MainActivity a = activity;
        // This prefix check admits both http and https; the user agent, content disposition, MIME
        // type and length are not used.
        if (url.startsWith("http")) {
            a.launchExternal(url);
        }
    }
}
