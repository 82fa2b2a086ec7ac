/*
 * Robolectric tests of the file chooser, the camera offer and the camera permission handling in
 * MainActivity's WebChromeClient. Each test gets a freshly set-up activity and calls the chrome
 * client as WebView would. It then reads what was launched from ShadowActivity's queue of
 * activities started for result, and what the page was told from Answers or PageRequest.
 * Permission dialogs and chooser results are answered by hand with receiveResult, so the test
 * drives every step of the flow.
 */
package com.example.webviewapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * The runtime permission the app asks for before it uses the camera.
     */
    static final String CAMERA = "android.permission.CAMERA";
    static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    MainActivity a;
    WebChromeClient chrome;

    /** Records what the page is answered, as WebView would. */
    static class Answers implements ValueCallback<Uri[]> {
        /**
         * One entry per answer, in order; a null entry means the page got no files.
         */
        final List<Uri[]> values = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { values.add(value); }
    }

    /**
     * A PermissionRequest that records its answer: granted holds what grant received and stays
     * null if grant is never called, and denied turns true on deny.
     */
    static class PageRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;
        PageRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /**
     * Multiple-selection params with the given accept types. createIntent always gives GET_CONTENT
     * for any type, and openedChooser checks that this intent is wrapped in the chooser.
     */
    static WebChromeClient.FileChooserParams params(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Before
    public void start() {
        // FileProvider keeps the paths it read in a static map: Robolectric gives each test a new cache dir.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Reports a camera so the chooser may offer a capture; cameraIsOfferedOnlyForImageTypes
        // turns it off again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // setup drives the activity to resumed, so the WebView and its clients exist before any
        // test step.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        chrome = shadowOf(a.webView).getWebChromeClient();
    }

    /** Answers the camera permission dialog that the app opened, as the user would. */
    void answerPermission(boolean granted) {
        // The permission dialog appears as an activity started for result and must be next in the
        // queue, so call this right after the step that asks.
        Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{CAMERA}, names);
        // Granting in the shadow application first makes later permission checks agree with the
        // result delivered below.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // A result shaped like the system dialog's: the names echoed back, with one result per
        // name.
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** The chooser that was opened, and the camera capture it offers (null without one). */
    Intent[] openedChooser() {
        // Each call takes the next started activity off the queue, so calls must match opened
        // choosers one for one.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        android.os.Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only the first initial intent is returned, which is where launchChooser puts the
        // capture.
        return new Intent[]{chooser, initial == null ? null : (Intent) initial[0]};
    }

    @Test
    public void imageInputOffersTheCameraIntoAnEmptyCacheFile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Spaces and capitals in the accept type still count as an image type; true means the app
        // has taken the callback.
        assertTrue(chrome.onShowFileChooser(a.webView, new Answers(), params(" Image/PNG ")));
        Intent capture = openedChooser()[1];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.webviewapp.fileprovider", output.getAuthority());
        assertEquals(output, a.filePickerHolder.photoUri);
        assertEquals(a.getCacheDir(), a.filePickerHolder.photoFile.getParentFile());
        // The camera writes the photo later, so the file starts empty.
        assertEquals(0, a.filePickerHolder.photoFile.length());
    }

    @Test
    public void cameraIsOfferedOnlyForImageTypes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The camera is offered for an empty or blank list, a wildcard, an image type, or a list
        // with a dotted image extension. Each new chooser replaces the one still open.
        for (String[] types : new String[][]{{}, {" "}, {"*/*"}, {"image/*"}, {".pdf", ".JPG"}}) {
            chrome.onShowFileChooser(a.webView, new Answers(), params(types));
            assertNotNull(String.join(",", types), openedChooser()[1]);
        }
        // It is not offered for a non-image type, or for an extension without its leading dot.
        for (String[] types : new String[][]{{"application/pdf"}, {"jpg"}}) {
            chrome.onShowFileChooser(a.webView, new Answers(), params(types));
            assertNull(String.join(",", types), openedChooser()[1]);
        }
        // With no camera feature there is no capture; a null last request shows that no permission
        // dialog opened at any point in this test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        chrome.onShowFileChooser(a.webView, new Answers(), params("image/*"));
        assertNull(openedChooser()[1]);
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void missingCameraPermissionIsAskedBeforeTheChooser() {
        // Without the permission, the chooser waits for the dialog; after a refusal it still
        // opens, only without the camera.
        chrome.onShowFileChooser(a.webView, new Answers(), params("image/*"));
        answerPermission(false);
        assertNull(openedChooser()[1]);
        // Once the permission is granted, the capture is offered.
        chrome.onShowFileChooser(a.webView, new Answers(), params("image/*"));
        answerPermission(true);
        assertNotNull(openedChooser()[1]);
    }

    @Test
    public void chooserStillOpenIsAnsweredBeforeItIsReplaced() {
        Answers first = new Answers();
        // Left open and never answered, then replaced by a second chooser.
        chrome.onShowFileChooser(a.webView, first, params("text/*"));
        chrome.onShowFileChooser(a.webView, new Answers(), params("text/*"));
        assertEquals(1, first.values.size());
        // The replaced callback gets exactly one null answer, so the page's input is not left
        // waiting.
        assertNull(first.values.get(0));
    }

    @Test
    public void chooserResultsReachThePageOnceAndClearTheState() throws Exception {
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        // With both ClipData and a data URI set, the answer lists the clip items, one and two, and
        // not just the data URI.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent().setData(one);
        picked.setClipData(clip);
        assertArrayEquals(new Uri[]{one, two}, choose(Activity.RESULT_OK, picked, 3));
        // A single data URI gives just that URI.
        assertArrayEquals(new Uri[]{one}, choose(Activity.RESULT_OK, new Intent().setData(one), 3));
        // No data and a 3-byte photo file answer with the camera's URI.
        Uri[] photo = choose(Activity.RESULT_OK, null, 3);
        assertArrayEquals(new Uri[]{photoUri}, photo);
        // An empty photo file means no picture was taken, so the answer is null; a cancelled
        // result is null even with a photo written.
        assertNull(choose(Activity.RESULT_OK, null, 0));
        assertNull(choose(Activity.RESULT_CANCELED, null, 3));
    }

    /**
     * The photo URI from the last choose call, read before the answer clears it from the holder.
     */
    Uri photoUri;

    /** Opens a chooser, writes photoBytes into the camera's file, answers with the result: what the page got. */
    Uri[] choose(int resultCode, Intent data, int photoBytes) throws Exception {
        // Granted first, so no dialog comes between opening and answering, and the capture file
        // exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Answers answers = new Answers();
        // With no accept types, the camera is offered.
        chrome.onShowFileChooser(a.webView, answers, params());
        Intent chooser = openedChooser()[0];
        photoUri = a.filePickerHolder.photoUri;
        try (FileOutputStream out = new FileOutputStream(a.filePickerHolder.photoFile)) {
            // Writes photoBytes zero bytes, as if the camera had saved a photo of that size.
            out.write(new byte[photoBytes]);
        }
        // Delivered against the chooser intent, so it reaches the chooser launcher's callback.
        shadowOf(a).receiveResult(chooser, resultCode, data);
        // Whatever the result, there is exactly one answer, and every per-request field is reset.
        assertEquals(1, answers.values.size());
        assertNull(a.filePickerHolder.filePathCallback);
        assertNull(a.filePickerHolder.fileChooserParams);
        assertNull(a.filePickerHolder.photoFile);
        assertNull(a.filePickerHolder.photoUri);
        return answers.values.get(0);
    }

    @Test
    public void pageCameraIsGrantedOnlyForVideoOnTheAllowedHost() {
        // An audio-only request and a video request from another host are both denied at once.
        PageRequest audio = new PageRequest("https://example.com/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        PageRequest foreign = new PageRequest("https://other.org/", VIDEO);
        chrome.onPermissionRequest(audio);
        chrome.onPermissionRequest(foreign);
        assertTrue(audio.denied && foreign.denied);

        PageRequest request = new PageRequest("https://www.example.com/", VIDEO, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(request);
        answerPermission(true);
        assertArrayEquals(new String[]{VIDEO}, request.granted);
        assertFalse(request.denied);
        // Settled requests are not kept.
        assertNull(a.pendingPermissionRequest);

        // With the camera permission now held, a later request is granted at once, without a
        // dialog.
        PageRequest held = new PageRequest("https://example.com/", VIDEO);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{VIDEO}, held.granted);
    }

    @Test
    public void refusedCameraOrANewerRequestDeniesThePageRequest() {
        PageRequest request = new PageRequest("https://example.com/", VIDEO);
        chrome.onPermissionRequest(request);
        // A refused dialog denies the page request and grants nothing.
        answerPermission(false);
        assertTrue(request.denied);
        assertNull(request.granted);

        // A request still waiting for its dialog is denied when a newer one arrives.
        PageRequest older = new PageRequest("https://example.com/", VIDEO);
        chrome.onPermissionRequest(older);
        chrome.onPermissionRequest(new PageRequest("https://example.com/", VIDEO));
        assertTrue(older.denied);
    }
}
