/*
 * Runs the app's launch path once under Robolectric and prints the resulting screen state instead
 * of asserting. InitializationProvider is created first, as at process start, then MainActivity is
 * launched with a launcher intent, optionally carrying the url system property as a url extra. The
 * main looper is advanced before the visibility of the splash, WebView and error views and the
 * WebView's requested URL are printed.
 */
package com.example.webviewapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.init.InitializationProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as Android would, and prints what the screen shows.
 * Not a test: run it by name (see README), with -Durl=... for a url extra.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // The process start: Android creates the app's providers before anything else.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("url");
        // An empty -Durl= counts as absent, so no url extra is added.
        if (url != null && !url.isEmpty()) intent.putExtra("url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs main-thread tasks posted with delays of up to seven seconds of simulated time
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        System.out.println("splash visible: " + (activity.splashView.getVisibility() == View.VISIBLE));
        System.out.println("WebView visible: " + (activity.webView.getVisibility() == View.VISIBLE));
        System.out.println("error view visible: " + (activity.errorLayout.getVisibility() == View.VISIBLE));
        System.out.println("WebView asked to load: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
