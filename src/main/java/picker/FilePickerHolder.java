/*
 * Holds one file-chooser request from the page's ask until its answer: the launchers, the page's
 * callback and params, and the camera's output file. launchChooser builds the chooser from the
 * params, may add a camera capture that writes to a new cache file, and launches it. The tests
 * expect everything except the activity and launchers to be null once the answer has been given.
 */
package picker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.example.webviewapp.MainActivity;

import java.io.File;
import java.io.IOException;

/** The state of a page's file chooser, from onShowFileChooser until ResultHandler answers it. */
public final class FilePickerHolder {
    public MainActivity activity;
    public ActivityResultLauncher chooserLauncher;
    public ActivityResultLauncher cameraPermissionLauncher;
    public ValueCallback filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    public File photoFile;
    public Uri photoUri;

    /** Opens the system chooser for the page's accept types, with a camera capture when offered. */
    public final void launchChooser(boolean cameraAvailable) {
        Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), fileChooserParams.getTitle());
        if (cameraAvailable) {
            try {
                // createTempFile puts a random part between the prefix and suffix, so each capture
                // gets a new, empty file in the cache dir.
                File file = File.createTempFile("photo_", ".jpg", activity.getCacheDir());
                // The authority must match the FileProvider declared in the manifest, and its
                // paths must cover the cache dir, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, "com.example.webviewapp.fileprovider", file);
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
                // Set only after both the file and its URI exist.
                photoFile = file;
                photoUri = uri;
            } catch (IOException e) {
                // Without a file to write to, the chooser opens without the camera.
            }
        }
        try {
            chooserLauncher.launch(chooser);
        } catch (ActivityNotFoundException e) {
            // With no app to open, the page is answered with null at once, because a file input
            // waits for its callback; the state is then reset as it is after a normal answer.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            fileChooserParams = null;
            photoFile = null;
            photoUri = null;
        }
    }
}
