/*
 * Handles three WebView chrome events against state kept on MainActivity and its FilePickerHolder.
 * Page progress drives the activity's progress indicator. Camera capture requests from pages are
 * either granted or parked while a runtime permission prompt runs. File chooser requests are
 * stored in the holder before a chooser or a camera prompt is launched. The parked request and
 * callback stay in those shared fields so later result handling can settle them.
 */
package app.webview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.example.webviewapp.MainActivity;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import picker.FilePickerHolder;
import text.TextMatching;

/** WebChromeClient: progress bar, выбор файлов и разрешение камеры для getUserMedia. */
public final class MainWebChromeClient extends WebChromeClient {
    public MainWebChromeClient(MainActivity activity) { this.activity = activity; }

    public final MainActivity activity;

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        MainActivity a = activity;
        String[] resources = request.getResources();
        // A request is considered only if it includes VIDEO_CAPTURE and comes from an origin that
        // isInternalUrl accepts; anything else is denied at once.
        boolean videoRequested = false;
        for (String r : resources) {
            if ("android.webkit.resource.VIDEO_CAPTURE".equals(r)) {
                videoRequested = true;
                break;
            }
        }
        if (!videoRequested) { request.deny(); return; }
        String origin = request.getOrigin().toString();
        if (!a.isInternalUrl(origin)) { request.deny(); return; }
        boolean hasCam = ContextCompat.checkSelfPermission(a, "android.permission.CAMERA")
                == PackageManager.PERMISSION_GRANTED;
        if (hasCam) {
            // Only video capture is granted, even when the page also asked for other resources
            // such as audio.
            request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
        } else {
            // Without the CAMERA permission, the request waits on the activity until the
            // permission result arrives. An older waiting request is denied first, so only one is
            // held at a time.
            if (a.pendingPermissionRequest != null) a.pendingPermissionRequest.deny();
            a.pendingPermissionRequest = request;
            a.cameraPermissionLauncher.launch("android.permission.CAMERA");
        }
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        MainActivity a = activity;
        LinearProgressIndicator pb = a.progressIndicator;
        pb.setProgressCompat(newProgress, true);
        // At 100 the indicator hides; any lower value shows it again, so it reappears when a new
        // load starts.
        if (newProgress >= 100) {
            LinearProgressIndicator pb2 = a.progressIndicator;
            pb2.hide();
        } else {
            LinearProgressIndicator pb2 = a.progressIndicator;
            pb2.show();
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        FilePickerHolder fh = activity.filePickerHolder;
        ValueCallback pending = (ValueCallback) fh.filePathCallback;
        // A chooser still waiting for an answer receives null, which WebView treats as a cancel,
        // before it is replaced; each WebView callback should be answered only once.
        if (pending != null) pending.onReceiveValue(null);
        fh.filePathCallback = filePathCallback;
        fh.fileChooserParams = fileChooserParams;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        java.util.ArrayList normalized = new java.util.ArrayList(acceptTypes.length);
        for (String s : acceptTypes) {
            // This loop trims Unicode whitespace and space characters from both ends. startIndex
            // first moves past leading blanks, then endIndex moves back past trailing ones.
            // Together with the root-locale lower-casing below, " Image/PNG " becomes "image/png".
            int startIndex = 0;
            int endIndex = s.length() - 1;
            boolean startFound = false;
            while (startIndex <= endIndex) {
                boolean isBlank = Character.isWhitespace(s.charAt(!startFound ? startIndex : endIndex)) ||
                        Character.isSpaceChar(s.charAt(!startFound ? startIndex : endIndex));
                if (!startFound) {
                    if (!isBlank) startFound = true; else startIndex++;
                } else {
                    if (!isBlank) break;
                    endIndex--;
                }
            }
            // For an all-blank entry, startIndex runs past endIndex and the substring is empty;
            // the filter below then drops it.
            String trimmed = s.subSequence(startIndex, endIndex + 1).toString();
            java.util.Locale locale = java.util.Locale.ROOT;
            String lc = trimmed.toLowerCase(locale);
            normalized.add(lc);
        }
        java.util.ArrayList filtered = new java.util.ArrayList();
        // Empty entries are removed, so an input with no usable types ends up with an empty list
        // and counts as accepting images.
        for (Object e : normalized) { if (((String) e).length() > 0) filtered.add(e); }
        Context context = (Context) fh.activity;
        // Камера предлагается, если типы не указаны или хотя бы один из них допускает изображения.
        boolean acceptsImages;
        if (filtered.isEmpty()) {
            acceptsImages = true;
        } else if (filtered.isEmpty()) {
            acceptsImages = false;
        } else {
            acceptsImages = false;
            for (Object e : filtered) {
                String item = (String) e;
                if ("*/*".equals(item) || TextMatching.startsWith(item, "image/")) {
                    acceptsImages = true;
                    break;
                }
                String[] imageExtensions = {
                        ".jpg",
                        ".jpeg",
                        ".png",
                        ".webp",
                        ".heic",
                };
                java.util.Set set = new java.util.LinkedHashSet(kotlin.collections.MapsKt.mapCapacity(5));
                for (String option : imageExtensions) set.add(option);
                if (set.contains(item)) {
                    acceptsImages = true;
                    break;
                }
            }
        }
        // The camera is offered only when images are acceptable and the device reports any camera.
        boolean cameraAvailable = acceptsImages
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // If the camera is not offered, or CAMERA is already granted, the chooser opens at once.
        // Otherwise the CAMERA permission prompt is started instead of the chooser.
        if (!cameraAvailable
                || ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            fh.launchChooser(cameraAvailable);
        } else {
            ((ActivityResultLauncher) fh.cameraPermissionLauncher).launch("android.permission.CAMERA");
        }
        // Returning true tells WebView this code now owns the callback and will answer it.
        return true;
    }
}
