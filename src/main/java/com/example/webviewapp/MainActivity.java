/*
 * Hosts one WebView that shows a start page and keeps browsing inside one allowed host and its
 * subdomains, handing other links to outside apps. isInternalUrl decides which URLs stay. openUrl
 * and launchExternal send the rest out through intents, and handleIntentUrl loads a url extra from
 * launching intents. On a fresh start onCreate shows a splash with the system bars hidden, and
 * hideSplash removes it no sooner than 800 ms after splashStartTime, with hideSplashTask also
 * posted at 6000 ms. Saved state carries the WebView history across recreation, and the lifecycle
 * callbacks forward pause, resume and destroy to the WebView.
 */
package com.example.webviewapp;

import compat.ResultCallback;
import compat.WebSettingsHelper;

import handlers.ActivityCallback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.webview.AllowedHost;
import app.webview.BackCallback;

import app.webview.DownloadStarter;
import app.webview.MainWebChromeClient;
import app.webview.MainWebViewClient;
import app.webview.ResultHandler;
import app.webview.RetryListener;
import app.webview.StartupTask;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import checks.NullChecks;
import kotlin.Lazy;
import kotlin.LazyKt;
import picker.FilePickerHolder;
import text.TextMatching;

public final class MainActivity extends AppCompatActivity {
    public static final int NO_FLAGS = 0;
    public WebView webView;
    public View errorLayout;
    public LinearProgressIndicator progressIndicator;
    public View splashView;
    /**
     * Resolved through AllowedHost on the first getValue, then reused by every isInternalUrl call.
     */
    public final Lazy allowedDomain;
    /**
     * elapsedRealtime at the moment the splash was shown; hideSplash measures its 800 ms minimum
     * from here.
     */
    public long splashStartTime;
    /**
     * Set once the fade begins, so later hideSplash calls return at once.
     */
    public boolean splashDismissed;
    public boolean loadFailed;
    public final FilePickerHolder filePickerHolder;
    public PermissionRequest pendingPermissionRequest;
    public final ActivityResultLauncher notificationPermissionLauncher;
    public final ActivityResultLauncher cameraPermissionLauncher;
    /**
     * Posted to the splash view as a delayed action by onCreate and hideSplash; hideSplash removes
     * pending posts before posting it again.
     */
    public final StartupTask hideSplashTask;

    /**
     * All result launchers are registered here because AndroidX requires registration before the
     * activity is STARTED; the file picker helper gets its own chooser and camera-permission
     * launchers, apart from this activity's camera and notification ones.
     */
    public MainActivity() {
        NullChecks.checkParameterNotNull(this, "activity");
        FilePickerHolder helper = new FilePickerHolder();
        helper.activity = this;
        helper.chooserLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ResultHandler(helper, 0));
        helper.cameraPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        new ResultHandler(helper, 1));
        this.filePickerHolder = helper;
        this.hideSplashTask = new StartupTask(this, 0);
        this.cameraPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        new ActivityCallback(this));
        this.notificationPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        new ResultCallback());
        // The allowed host is only resolved on first use
        AllowedHost domainSource = new AllowedHost(this);
        this.allowedDomain = LazyKt.lazy(domainSource);
    }

    /**
     * Returns true when the URL was handed to another app, false when it is internal and the
     * caller must load it in the WebView.
     */
    public final boolean openUrl(String url) {
        if (this.isInternalUrl(url)) {
            return false;
        } else {
            this.launchExternal(url);
            return true;
        }
    }

    public final void hideSplash() {
        View currentSplash = this.splashView;
        if (currentSplash == null) {
            NullChecks.throwUninitialized("splashView");
            throw null;
        }
        // Returns if the splash is already hidden or its fade has begun, so repeated calls do
        // nothing.
        if (currentSplash.getVisibility() != View.VISIBLE || this.splashDismissed)
            return;

        View splashView = this.splashView;
        if (splashView == null) {
            NullChecks.throwUninitialized("splashView");
            throw null;
        }
        // Drops any pending post, including the 6000 ms one from onCreate, so only the one
        // scheduled below can run.
        splashView.removeCallbacks(this.hideSplashTask);

        // Keep the splash on screen for at least 800 ms
        long elapsed = SystemClock.elapsedRealtime() - this.splashStartTime;
        // Example: a call 300 ms after the splash appeared gives remaining 500, so the task is
        // posted again for 500 ms; at 900 ms remaining is -100 and the fade starts now.
        long remaining = 800L - elapsed;
        if (remaining > 0) {
            View splashView2 = this.splashView;
            if (splashView2 == null) {
                NullChecks.throwUninitialized("splashView");
                throw null;
            }
            splashView2.postDelayed(this.hideSplashTask, remaining);
            return;
        }

        // Set before the animation starts so calls during the 250 ms fade return early.
        this.splashDismissed = true;

        Window window = this.getWindow();
        View decorView = this.getWindow().getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        // Brings back the system bars that onCreate hid while the splash was up.
        controller.show(WindowInsetsCompat.Type.systemBars());

        View splashView3 = this.splashView;
        if (splashView3 == null) {
            NullChecks.throwUninitialized("splashView");
            throw null;
        }

        // Fades the splash to zero alpha over 250 ms, then runs a second StartupTask built with
        // argument 1.
        splashView3.animate().alpha(0.0f).setDuration(250L).withEndAction(new StartupTask(this, 1));
    }

    /**
     * Only http and https URLs can be internal; any other scheme, or a URL without a host, counts
     * as external.
     */
    public final boolean isInternalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        boolean httpOrHttps = NullChecks.areEqual(scheme, "http") || NullChecks.areEqual(scheme, "https");
        if (!httpOrHttps) return false;

        String host = uri.getHost();
        if (host == null) return false;

        Lazy allowedDomain = this.allowedDomain;
        if (host.equalsIgnoreCase((String) allowedDomain.getValue())) return true;

        // Subdomains of the allowed host count as internal too
        String suffix = "." + (String) allowedDomain.getValue();
        // Compares the last suffix.length characters of host, ignoring case; a 10-character host
        // and a 6-character suffix compare from index 4. Because the suffix starts with a dot, a
        // host that ends with the allowed name but has no dot before it does not match.
        return TextMatching.regionMatches(host.length() - suffix.length(), 0, suffix.length(), host, suffix, true);
    }

    /**
     * Hides the error layout and loads the start page from a string resource, replacing whatever
     * page was shown.
     */
    public final void showWebView() {
        View errorLayout = this.errorLayout;
        if (errorLayout == null) {
            NullChecks.throwUninitialized("errorLayout");
            throw null;
        }
        errorLayout.setVisibility(View.GONE);

        View webView = this.webView;
        if (webView == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        webView.setVisibility(View.VISIBLE);

        WebView webView2 = this.webView;
        if (webView2 == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }

        String url = this.getString(2131755201);
        webView2.loadUrl(url);
    }

    public final void launchExternal(String url) {
        Intent intent;
        // intent: URIs are parsed into the Intent they describe (flag 1 is
        // Intent.URI_INTENT_SCHEME); a parse error drops the link with no message.
        if (TextMatching.startsWith(url, "intent:")) {
            try {
                intent = Intent.parseUri(url, 1);
                // Adding BROWSABLE and clearing component and selector leaves only activities that
                // accept browsable intents as targets, not a component named inside the URI.
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
            } catch (Exception ex) {
                return;
            }
        } else {
            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        }
        try {
            this.startActivity(intent);
            return;
        } catch (ActivityNotFoundException exception) {
            // Only a parsed intent: URI can carry this extra; a plain VIEW intent with no handler
            // is simply dropped.
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            // openUrl loads nothing itself: a fallback on the allowed host is loaded here.
            if (fallbackUrl != null && !this.openUrl(fallbackUrl)) {
                WebView webView = this.webView;
                if (webView == null) {
                    NullChecks.throwUninitialized("webView");
                    throw null;
                }
                webView.loadUrl(fallbackUrl);
            }
        }
    }

    /**
     * Returns true only when the url extra was loaded into the WebView; false when there is no
     * intent, no url extra, or the URL went to another app.
     */
    public final boolean handleIntentUrl(Intent intent) {
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (url != null) {
                // Removing the extra keeps the same intent, which getIntent goes on returning,
                // from loading the URL a second time.
                intent.removeExtra("url");
                boolean openedExternal = this.openUrl(url);
                if (openedExternal) {
                    return false;
                } else {
                    WebView webView = this.webView;
                    if (webView == null) {
                        NullChecks.throwUninitialized("webView");
                        throw null;
                    }
                    webView.loadUrl(url);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up by layout resource id; each one except the retry button is checked
        // non-null before being stored.
        this.setContentView(2131427356);

        View webView = this.findViewById(2131231177);
        NullChecks.checkResultNotNull(webView, "findViewById(...)");
        WebView v2 = (WebView) webView;
        this.webView = v2;

        View findViewById = this.findViewById(2131230879);
        NullChecks.checkResultNotNull(findViewById, "findViewById(...)");
        this.errorLayout = findViewById;

        View progressIndicator = this.findViewById(2131231045);
        NullChecks.checkResultNotNull(progressIndicator, "findViewById(...)");
        this.progressIndicator = (LinearProgressIndicator) progressIndicator;

        View splashView = this.findViewById(2131231096);
        NullChecks.checkResultNotNull(splashView, "findViewById(...)");
        this.splashView = splashView;

        View retryButton = this.findViewById(2131231052);
        retryButton.setOnClickListener(new RetryListener(this));

        WebView.setWebContentsDebuggingEnabled(false);

        WebView wv = this.webView;
        if (wv == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // -1 is WebSettings.LOAD_DEFAULT, so the usual HTTP cache rules apply.
        settings.setCacheMode(-1);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WebSettingsHelper.configure(settings);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        WebView wv2 = this.webView;
        if (wv2 == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        // Third-party cookies are accepted for this WebView.
        cookieManager.setAcceptThirdPartyCookies(wv2, true);

        WebView wv3 = this.webView;
        if (wv3 == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        wv3.setWebViewClient(new MainWebViewClient(this));

        WebView wv4 = this.webView;
        if (wv4 == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        wv4.setWebChromeClient(new MainWebChromeClient(this));

        WebView wv5 = this.webView;
        if (wv5 == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        wv5.setDownloadListener(new DownloadStarter(this));

        WebBackForwardList restored = null;
        if (savedInstanceState != null) {
            WebView wv6 = this.webView;
            if (wv6 == null) {
                NullChecks.throwUninitialized("webView");
                throw null;
            }
            // restoreState returns null when the bundle holds no WebView state, which sends this
            // launch down the fresh-start path below.
            restored = wv6.restoreState(savedInstanceState);
        }

        // The splash and the start page are only shown when no saved page was restored
        if (restored == null) {
            this.splashStartTime = SystemClock.elapsedRealtime();

            View splashViewHolder = this.splashView;
            if (splashViewHolder == null) {
                NullChecks.throwUninitialized("splashView");
                throw null;
            }
            splashViewHolder.setVisibility(View.VISIBLE);

            Window window = this.getWindow();
            View decorView = this.getWindow().getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
            // Bars stay hidden during the splash; a swipe brings them back only briefly.
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

            View splashView3 = this.splashView;
            if (splashView3 == null) {
                NullChecks.throwUninitialized("splashView");
                throw null;
            }
            // Fallback post of hideSplashTask 6000 ms after the splash appears.
            splashView3.postDelayed(this.hideSplashTask, 6000L);

            // An internal url extra is loaded instead of the start page; with no extra, or one
            // sent to another app, the start page loads.
            if (!this.handleIntentUrl(this.getIntent())) {
                this.showWebView();
            }
        }

        // Reading the field makes sure PushService is initialised
        int pushStatus = PushService.status;
        // setup gets this activity before start is called.
        PushService.setup(this);
        PushService.start();

        // Tied to this activity's lifecycle, so the back callback is active only while the
        // activity is started and is removed on destroy.
        this.getOnBackPressedDispatcher().addCallback(this, new BackCallback(this));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        NullChecks.checkParameterNotNull(intent, "intent");
        super.onNewIntent(intent);
        // The result is ignored: an external url leaves the current page as it is, an internal one
        // replaces it.
        this.handleIntentUrl(intent);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        NullChecks.checkParameterNotNull(outState, "outState");
        super.onSaveInstanceState(outState);
        WebView wv = this.webView;
        if (wv == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        // Writes the WebView's back-forward history into the bundle that onCreate later passes to
        // restoreState.
        wv.saveState(outState);
    }

    @Override
    public final void onPause() {
        // Cookies are flushed to persistent storage before the WebView is paused.
        CookieManager.getInstance().flush();
        WebView wv = this.webView;
        if (wv == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        wv.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView wv = this.webView;
        if (wv == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        wv.onResume();
    }

    @Override
    public final void onDestroy() {
        WebView wv = this.webView;
        if (wv == null) {
            NullChecks.throwUninitialized("webView");
            throw null;
        }
        // The WebView is destroyed before the activity runs its own teardown.
        wv.destroy();
        super.onDestroy();
    }
}
