/*
 * A Component that registers the notification channel PushService posts on. It lists no
 * dependencies, so nothing has to be created before it.
 */
package com.example.webviewapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.init.Component;

import java.util.Collections;
import java.util.List;

/** The notification channel that PushService posts on, created when the process starts. */
public final class PushChannel implements Component {
    @Override
    public final List dependencies() {
        return Collections.emptyList();
    }

    @Override
    public final Object create(Context context) {
        // Channels exist from API 26; below that a notification needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        NotificationChannel channel = new NotificationChannel(PushService.CHANNEL_ID, "Messages",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Registering an id that already exists keeps the user's settings for that channel, so
        // running this on every process start does not reset them.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // Returns the channel on API 26 and above, and null below.
        return channel;
    }
}
