/*
 * A Function0 that, on each invoke, parses a string resource of the activity as a Uri and returns
 * its host, or null when the string has no host part.
 */
package app.webview;

import android.net.Uri;

import com.example.webviewapp.MainActivity;

import kotlin.jvm.functions.Function0;

/** The host of the start page URL: the host that stays in the WebView. */
public final class AllowedHost implements Function0 {
    public AllowedHost(MainActivity activity) { this.activity = activity; }

    public final MainActivity activity;

    @Override
    public final Object invoke() {
        return Uri.parse(activity.getString(2131755201)).getHost();
    }
}
