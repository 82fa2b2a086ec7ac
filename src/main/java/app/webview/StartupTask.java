/*
 * Runs a startup step on MainActivity, with mode choosing the action. Mode 0 only calls
 * hideSplash. Any other mode hides the splash view directly and may ask once for notification
 * permission.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.example.webviewapp.MainActivity;

/**
 * Таск старта: при mode == 0 вызывает hideSplash(), иначе скрывает splash-view
 * и один раз запрашивает разрешение на уведомления.
 */
public final class StartupTask implements Runnable {
    public StartupTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final int mode;
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity a = activity;
        switch (mode) {
            case 0: {
                a.hideSplash();
                return;
            }
            default: {
                View view = a.splashView;
                view.setVisibility(View.GONE);
                // The prompt applies only on Android 13 and above, where POST_NOTIFICATIONS is a
                // runtime permission, and only while it is not yet granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(a, "android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences preferences = a.getSharedPreferences("app", Context.MODE_PRIVATE);
                    // The flag is saved before launching, so the prompt appears at most once while
                    // the app's preferences persist, even if the user dismisses it.
                    if (!preferences.getBoolean("notification_permission_asked", false)) {
                        preferences.edit().putBoolean("notification_permission_asked", true).apply();
                        a.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    }
                }
                return;
            }
        }
    }
}
