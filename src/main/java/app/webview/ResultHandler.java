/*
 * Receives activity results for the file picker flow and writes them back through the shared
 * FilePickerHolder. With kind 0, it turns a picker result into the Uri array that the stored file
 * chooser callback expects. It then clears the holder's callback, params and photo fields so the
 * next request starts fresh. Any other kind treats the result as a Boolean permission answer and
 * passes it to launchChooser.
 */
package app.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.File;

import picker.FilePickerHolder;

/**
 * Обрабатывает результаты launcher-ов FilePickerHolder: при kind == 0 — результат выбора файлов,
 * иначе — ответ на запрос разрешения камеры.
 */
public final class ResultHandler implements ActivityResultCallback {
    public final int kind;
    public final FilePickerHolder holder;

    public ResultHandler(FilePickerHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onActivityResult(Object result) {
        FilePickerHolder h = holder;
        switch (kind) {
            case 0: {
                ActivityResult activityResult = (ActivityResult) result;
                Uri[] uris;
                // Uris are chosen in order of preference: every ClipData item for a multiple
                // selection, else the single data Uri, else the camera photo Uri held in the
                // holder.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent data = activityResult.getData();
                    ClipData clipData = data != null ? data.getClipData() : null;
                    if (clipData != null && clipData.getItemCount() > 0) {
                        int itemCount = clipData.getItemCount();
                        uris = new Uri[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            uris[i] = clipData.getItemAt(i).getUri();
                        }
                    } else {
                        Uri picked = data != null ? data.getData() : null;
                        if (picked != null) {
                            uris = new Uri[]{picked};
                        } else {
                            // Снимок с камеры засчитывается, только если файл не пустой.
                            Uri photoUri = (Uri) h.photoUri;
                            if (photoUri != null) {
                                File photoFile = (File) h.photoFile;
                                // A missing or zero-length photo file means no picture was saved,
                                // so null is sent rather than an empty image.
                                if ((photoFile != null ? photoFile.length() : 0L) > 0L) {
                                    uris = new Uri[]{photoUri};
                                } else {
                                    uris = null;
                                }
                            } else {
                                uris = null;
                            }
                        }
                    }
                } else {
                    // A cancelled or failed result sends null, which WebView reads as a cancel.
                    uris = null;
                }
                // The callback is answered here and then cleared, so a later onShowFileChooser
                // does not answer it a second time.
                ValueCallback callback = (ValueCallback) h.filePathCallback;
                if (callback != null) {
                    callback.onReceiveValue(uris);
                }
                h.filePathCallback = null;
                h.fileChooserParams = null;
                h.photoFile = null;
                h.photoUri = null;
                return;
            }
            default: {
                Boolean granted = (Boolean) result;
                h.launchChooser(granted);
                return;
            }
        }
    }
}
