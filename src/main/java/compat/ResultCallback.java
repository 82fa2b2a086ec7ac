/*
 * A permission-result callback with an empty body, so the answer changes nothing.
 */
package compat;

import androidx.activity.result.ActivityResultCallback;

/** Receives the answer to the notification permission; the app takes no action on it. */
public final class ResultCallback implements ActivityResultCallback {
    @Override
    public final void onActivityResult(Object result) {
    }
}
