/*
 * A started service that turns a start intent with a title or body extra into a notification on
 * the push channel. An optional url extra is passed on to MainActivity for when the notification
 * is tapped. setup must run before start, since start launches the service through the Context
 * that setup stores. Each start command is handled on its own.
 */
package com.example.webviewapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The app's push-message service. A message is delivered to it as an intent with the title, body
 * and url extras, and each becomes a notification on the app's channel; tapping it opens
 * MainActivity with that url.
 */
public final class PushService extends Service {
    public static final String CHANNEL_ID = "push";
    /** 1 once the service has started, 0 before. */
    public static int status;
    /**
     * Null until setup runs; the application Context outlives the activity passed to setup.
     */
    public static Context appContext;

    public static void setup(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    public static void start() {
        appContext.startService(new Intent(appContext, PushService.class));
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        status = 1;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent != null ? intent.getStringExtra("title") : null;
        String body = intent != null ? intent.getStringExtra("body") : null;
        // With neither extra, nothing is posted. Inside this branch intent is non-null, because
        // one of the extras was read from it.
        if (title != null || body != null) {
            Intent open = new Intent(this, MainActivity.class);
            String url = intent.getStringExtra("url");
            if (url != null) open.putExtra("url", url);
            // Using startId as the request code keeps each message's PendingIntent, and so its
            // url, apart from the others.
            PendingIntent tap = PendingIntent.getActivity(this, startId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // startId is also the notification id, so one message does not replace another.
            NotificationManagerCompat.from(this).notify(startId, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(tap)
                    .setAutoCancel(true)
                    .build());
        }
        // The system does not restart the service after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
