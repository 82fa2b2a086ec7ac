/*
 * The camera permission callback: it answers the page request that MainActivity kept waiting, then
 * forgets that request.
 */
package handlers;

import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultCallback;

import com.example.webviewapp.MainActivity;

/** The answer to the camera permission that onPermissionRequest asked for the waiting page request. */
public final class ActivityCallback implements ActivityResultCallback {
    public ActivityCallback(MainActivity activity) { this.activity = activity; }

    public final MainActivity activity;

    @Override
    public final void onActivityResult(Object result) {
        MainActivity a = activity;
        PermissionRequest request = a.pendingPermissionRequest;
        if (request != null) {
            // A grant gives the page only video capture, even when the page asked for more; any
            // other answer denies it.
            if ((Boolean) result) {
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                request.deny();
            }
        }
        // Cleared in every case, so a later answer cannot reach a request that is already settled.
        a.pendingPermissionRequest = null;
    }
}
