/*
 * Robolectric tests of the app's startup and push handling. Before each test, the shared created
 * list and the static AppInitializer instance are cleared, and then InitializationProvider is
 * created the way a process start would create it, so every test sees the startup path run once.
 * The tests check that startup leaves a notification channel and an initialized PushChannel. They
 * check that PushService posts notifications whose tap intents reach MainActivity's WebView. They
 * also check that AppInitializer builds metadata-listed components dependencies first and only
 * once, and that load failures and cycles surface as InitializationException.
 */
package com.example.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.init.AppInitializer;
import app.init.Component;
import app.init.InitializationProvider;
import errors.InitializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushAndStartupTest {
    /**
     * Order log that Base and Top append to when created; it is static so instances built by the
     * initializer can reach it.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements Component {
        public List dependencies() { return Collections.emptyList(); }
        public Object create(Context context) { created.add("Base"); return "base"; }
    }

    public static class Top implements Component {
        /**
         * Top depends on Base, so "Base" must be logged before "Top".
         */
        public List dependencies() { return Collections.singletonList(Base.class); }
        public Object create(Context context) { created.add("Top"); return "top"; }
    }

    /**
     * Ping and Pong name each other as their only dependency, forming a cycle; they log nothing
     * because only the resulting exception is checked.
     */
    public static class Ping implements Component {
        public List dependencies() { return Collections.singletonList(Pong.class); }
        public Object create(Context context) { return "ping"; }
    }

    public static class Pong implements Component {
        public List dependencies() { return Collections.singletonList(Ping.class); }
        public Object create(Context context) { return "pong"; }
    }

    Application app;

    @Before
    public void startProcess() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that one test's counts and order never include entries left by an earlier
        // test.
        created.clear();
        // Android creates the app's providers when its process starts; Robolectric keeps statics between tests.
        AppInitializer.instance = null;
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    @Test
    public void processStartCreatesThePushChannel() {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(PushService.CHANNEL_ID));
        assertNotNull(AppInitializer.getInstance(app).initialized.get(PushChannel.class));
    }

    @Test
    public void pushMessageOpensItsUrlInTheApp() {
        // setup() takes the activity through create, start and resume, after which it is expected
        // to have started PushService.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; this first command, with no message extras, is expected to leave
        // status at 1.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        assertEquals(1, PushService.status);

        Intent message = new Intent(app, PushService.class).putExtra("title", "News")
                .putExtra("body", "Read it").putExtra("url", "https://example.com/news");
        // Each message goes to a fresh service instance with its own start id, 2 and then 3.
        Robolectric.buildService(PushService.class, message).create().startCommand(0, 2);
        Intent withoutUrl = new Intent(app, PushService.class).putExtra("title", "Hello");
        Robolectric.buildService(PushService.class, withoutUrl).create().startCommand(0, 3);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Both messages post, including the one without a url, so two notifications are expected.
        assertEquals(2, posted.size());
        // The posting order is not relied on: the notification titled "News" is picked by title
        // and the other one is taken as hello.
        Notification news = posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals("News") ? posted.get(0) : posted.get(1);
        Notification hello = news == posted.get(0) ? posted.get(1) : posted.get(0);
        assertEquals(PushService.CHANNEL_ID, news.getChannelId());
        Intent tap = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivering the tap intent to the running activity as a new intent must make its WebView
        // load the url extra.
        controller.newIntent(tap);
        assertEquals("https://example.com/news", shadowOf(controller.get().webView).getLastLoadedUrl());
        // A message with no url yields a tap intent with no url extra at all.
        assertFalse(shadowOf(hello.contentIntent).getSavedIntent().hasExtra("url"));
    }

    @Test
    public void componentsAreCreatedOnceWithTheirDependenciesFirst() {
        AppInitializer initializer = new AppInitializer(app);
        Bundle metaData = new Bundle();
        // Only entries whose value is "androidx.startup" are listed: Top counts, Ping is skipped
        // by its other value, and String is listed but is not a Component.
        metaData.putString(Top.class.getName(), "androidx.startup");
        metaData.putString(Ping.class.getName(), "something else");
        metaData.putString(String.class.getName(), "androidx.startup");
        initializer.discoverComponents(metaData);
        // Base comes first only because Top depends on it; Ping, being skipped, never triggers its
        // cycle.
        assertEquals(List.of("Base", "Top"), created);
        assertEquals("top", initializer.initialized.get(Top.class));
        assertFalse(initializer.initialized.containsKey(String.class));
        // Asking again for Base returns the cached "base" without creating it again, so created
        // stays at 2.
        assertSame("base", initializer.initializeComponent(Base.class, new HashSet()));
        assertEquals(2, created.size());
    }

    @Test
    public void unloadableClassesAndCyclesStopTheStart() {
        // Each row pairs a metadata class name with the class name expected as the innermost
        // cause: a class that can't be loaded, and Ping, whose cycle is expected to end in
        // IllegalStateException.
        String[][] cases = {{"com.example.webviewapp.Missing", "java.lang.ClassNotFoundException"},
                {Ping.class.getName(), "java.lang.IllegalStateException"}};
        for (String[] entry : cases) {
            Bundle metaData = new Bundle();
            metaData.putString(entry[0], "androidx.startup");
            try {
                new AppInitializer(app).discoverComponents(metaData);
                // Reached only if discovery did not throw, which fails the test and names the
                // entry.
                fail(entry[0]);
            } catch (InitializationException expected) {
                Throwable cause = expected;
                while (cause.getCause() != null) cause = cause.getCause();
                assertEquals(entry[1], cause.getClass().getName());
            }
        }
    }
}
