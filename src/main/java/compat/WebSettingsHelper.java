/*
 * A single static call that turns on offscreen pre-raster, so the WebView draws its content while
 * offscreen, at some memory cost.
 */
package compat;

import android.webkit.WebSettings;

/** The WebSettings call that needs API 23, kept apart from the calls that API 21 has. */
public final class WebSettingsHelper {
    private WebSettingsHelper() {}

    public static void configure(WebSettings settings) {
        settings.setOffscreenPreRaster(true);
    }
}
