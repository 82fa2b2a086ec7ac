/*
 * Robolectric tests of what MainActivity visibly does: the start page, splash timing and system
 * bars, link and download routing, intent: links, the error view and progress bar, url extras,
 * back navigation, recreation and the WebView lifecycle. Time moves when idle runs the main looper
 * forward, so the splash delays are checked to the millisecond against splashStartTime. WebView
 * callbacks are called directly on the clients read from ShadowWebView, and what the activity
 * launches is read from ShadowActivity.
 */
package com.example.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page loaded on launch; its host is the allowed host in the routing tests.
     */
    static final String START = "https://example.com/";

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity through create, start and resume, so the first load has been
        // asked for when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void idle(long millis) {
        // Runs every main-looper task that falls due within millis and moves the clock on by that
        // much. Passing a target time minus the current time lands on an exact moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static boolean barsVisible(MainActivity a) {
        // Reads the status-bar bit of the visible types the window requested; zero means the bars
        // were asked to hide.
        return (a.getWindow().getInsetsController().getRequestedVisibleTypes()
                & WindowInsetsCompat.Type.statusBars()) != 0;
    }

    static WebViewClient client(MainActivity a) {
        return shadowOf(a.webView).getWebViewClient();
    }

    /**
     * A minimal request; mainFrame marks a top-level navigation, as opposed to a subframe or
     * subresource load.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host lookup failure, as when the device is offline.
     */
    static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "offline"; }
    };

    @Test
    public void startLoadsTheStartPage() {
        // A launch with no intent loads START with the WebView shown.
        MainActivity a = launch(null).get();
        assertEquals(a.getString(0x7f1000c1), shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(START, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
    }

    @Test
    public void splashStaysAtLeast800msThenGoesAndAsksForNotificationsOnce() {
        MainActivity a = launch(null).get();
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        assertFalse(barsVisible(a));
        // The page becomes visible 300 ms after the splash started.
        idle(a.splashStartTime + 300 - SystemClock.elapsedRealtime());
        client(a).onPageCommitVisible(a.webView, START);
        // At 799 ms the splash is still up: a page that is ready early does not shorten the 800 ms
        // minimum.
        idle(a.splashStartTime + 799 - SystemClock.elapsedRealtime());
        assertFalse(a.splashDismissed);
        // One more millisecond reaches 800 ms, so the splash is dismissed and the bars come back.
        idle(1);
        assertTrue(a.splashDismissed);
        assertTrue(barsVisible(a));
        // Within 250 ms of dismissal the splash view is gone, and the notification permission has
        // been asked.
        idle(250);
        assertEquals(View.GONE, a.splashView.getVisibility());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A later page finish and the 6000 ms limit do not bring the splash back.
        client(a).onPageFinished(a.webView, START);
        idle(6000);
        assertEquals(View.GONE, a.splashView.getVisibility());

        // A second activity neither shows the splash after 7000 ms nor asks for notifications
        // again.
        MainActivity again = launch(null).get();
        idle(7000);
        assertEquals(View.GONE, again.splashView.getVisibility());
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void splashGoesAfter6000msWithoutAPage() {
        MainActivity a = launch(null).get();
        // At 5900 ms with no page the splash is still up; by 6100 ms it has been dismissed.
        idle(a.splashStartTime + 5900 - SystemClock.elapsedRealtime());
        assertFalse(a.splashDismissed);
        idle(200);
        assertTrue(a.splashDismissed);
    }

    @Test
    public void linksOnTheHostStayAndOthersGoToAnotherApp() {
        MainActivity a = launch(null).get();
        WebViewClient c = client(a);
        // https, http, upper-case letters and a www subdomain all stay in the WebView (false), and
        // nothing is started.
        for (String url : new String[]{"https://example.com/a", "http://www.EXAMPLE.com/b"}) {
            assertFalse(url, c.shouldOverrideUrlLoading(a.webView, request(url, true)));
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        // A host that only ends with the same letters, and a non-web scheme, both go out as
        // ACTION_VIEW with the URL unchanged; true stops the WebView loading them.
        for (String url : new String[]{"https://notexample.com/", "mailto:a@example.com"}) {
            assertTrue(url, c.shouldOverrideUrlLoading(a.webView, request(url, true)));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
        }
        // Subframe loads are never taken from the WebView, even from another host.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, request("https://other.org/frame", false)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void intentLinksAreLimitedToBrowsableAppsAndFallBack() {
        MainActivity a = launch(null).get();
        String fallback = "https://shop.example.org/item";
        // An intent: URL that names an explicit component and carries a fallback URL.
        String link = "intent://item/42#Intent;scheme=shop;package=org.example.shop;"
                + "component=org.example.shop/.Main;S.browser_fallback_url=" + Uri.encode(fallback) + ";end";
        // While activity checks are off, Robolectric starts any intent. The parsed intent gains
        // BROWSABLE, loses its component and selector, and has its data rebuilt from the scheme.
        a.openUrl(link);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(sent.getComponent());
        assertNull(sent.getSelector());
        assertEquals("shop://item/42", sent.getDataString());

        // An extra with an unknown type letter makes the URI unparseable, so nothing is started.
        a.openUrl("intent:#Intent;Q.bad=1;end");
        assertNull(shadowOf(a).getNextStartedActivity());

        // From here an unresolvable intent throws ActivityNotFoundException, and only the fallback
        // URL resolves, to a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), browser);
        a.openUrl(link);
        assertEquals(fallback, shadowOf(a).getNextStartedActivity().getDataString());

        // A fallback on the allowed host loads in the WebView instead of leaving the app.
        a.openUrl(link.replace(Uri.encode(fallback), Uri.encode(START + "item")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(START + "item", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void onlyHttpDownloadsGoToAnotherApp() {
        MainActivity a = launch(null).get();
        ShadowWebView web = shadowOf(a.webView);
        // data: and blob: downloads start nothing; an https download is handed off with its URL as
        // data.
        web.getDownloadListener().onDownloadStart("data:text/plain,hi", "", "", "text/plain", 2);
        web.getDownloadListener().onDownloadStart("blob:https://example.com/1", "", "", "text/plain", 2);
        assertNull(shadowOf(a).getNextStartedActivity());
        web.getDownloadListener().onDownloadStart("https://example.com/f.pdf", "", "", "application/pdf", 9);
        assertEquals("https://example.com/f.pdf", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainFrameErrorShowsTheErrorViewUntilRetry() {
        MainActivity a = launch(null).get();
        WebViewClient c = client(a);
        c.onPageStarted(a.webView, START, null);
        // An error on a subresource leaves the page shown.
        c.onReceivedError(a.webView, request(START + "logo.png", false), OFFLINE);
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        // A main-frame error has shown the error view and hidden the WebView by the time the load
        // finishes.
        c.onReceivedError(a.webView, request(START, true), OFFLINE);
        c.onPageFinished(a.webView, START);
        assertEquals(View.VISIBLE, a.errorLayout.getVisibility());
        assertEquals(View.GONE, a.webView.getVisibility());

        // Loading another page first proves that the retry really loads START again.
        a.webView.loadUrl("about:blank");
        // Clicking the retry button hides the error view and restores the WebView.
        a.findViewById(0x7f08014c).performClick();
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(START, shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void progressBarFollowsTheLoad() {
        MainActivity a = launch(null).get();
        // Progress 40 shows the bar at 40.
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 40);
        assertEquals(40, a.progressIndicator.getProgress());
        assertEquals(View.VISIBLE, a.progressIndicator.getVisibility());
        // At 100 the bar is hidden within 1000 ms; a new load at 5 shows it again within 100 ms.
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 100);
        idle(1000);
        assertTrue(a.progressIndicator.getVisibility() != View.VISIBLE);
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 5);
        idle(100);
        assertEquals(View.VISIBLE, a.progressIndicator.getVisibility());
    }

    @Test
    public void urlsHandedInLoadOnce() {
        // A url extra on the launch intent replaces the start page and is removed from the intent,
        // so it loads only once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "https://example.com/docs");
        ActivityController<MainActivity> controller = launch(intent);
        MainActivity a = controller.get();
        assertEquals("https://example.com/docs", shadowOf(a.webView).getLastLoadedUrl());
        assertFalse(a.getIntent().hasExtra("url"));

        // A new intent with a url loads it; one without a url leaves the current page.
        controller.newIntent(new Intent().putExtra("url", "https://example.com/news"));
        assertEquals("https://example.com/news", shadowOf(a.webView).getLastLoadedUrl());
        controller.newIntent(new Intent());
        assertEquals("https://example.com/news", shadowOf(a.webView).getLastLoadedUrl());

        // A url off the allowed host goes to another app, and the WebView loads the start page
        // instead.
        MainActivity b = launch(new Intent().putExtra("url", "https://other.org/x")).get();
        assertEquals("https://other.org/x", shadowOf(b).getNextStartedActivity().getDataString());
        assertEquals(START, shadowOf(b.webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        MainActivity a = launch(null).get();
        // With two history entries, the first back goes back one page, so the activity stays.
        shadowOf(a.webView).pushEntryToHistory(START);
        shadowOf(a.webView).pushEntryToHistory(START + "page");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With no page left to go back to, back finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreationRestoresThePageWithoutSplash() {
        ActivityController<MainActivity> controller = launch(null);
        shadowOf(controller.get().webView).pushEntryToHistory(START + "page");
        // Past the splash limit, so the splash is over before recreating.
        idle(7000);
        // The recreated activity brings back the last page instead of START, and shows no splash.
        controller.recreate();
        MainActivity a = controller.get();
        assertEquals(START + "page", a.webView.getUrl());
        assertEquals(START + "page", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(View.GONE, a.splashView.getVisibility());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        ActivityController<MainActivity> controller = launch(null);
        ShadowWebView web = shadowOf(controller.get().webView);
        // Pause and resume reach the WebView; destroying the activity destroys the WebView too.
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        assertNotNull(controller.get());
    }
}
