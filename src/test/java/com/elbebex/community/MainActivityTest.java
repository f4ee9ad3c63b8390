/*
 * Checks that starting MainActivity loads the community site and wires the gallery into the bridge
 * WebView, through its download listener and the page message listener named
 * "HanlanGalleryNative".
 */
package com.elbebex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewStandIns.ServiceWorkers.class, WebViewStandIns.Features.class, WebViewStandIns.Listeners.class},
        instrumentedPackages = "androidx.webkit")
public class MainActivityTest {
    @Test
    public void startAttachesGalleryToTheBridgeWebView() {
        MainActivity activity = WebViewStandIns.start().get();
        WebView web = activity.getBridge().getWebView();
        assertEquals("https://community.example", shadowOf(web).getLastLoadedUrl());
        // The download listener's enclosing class shows it is declared inside GalleryManager.
        assertEquals(GalleryManager.class, shadowOf(web).getDownloadListener().getClass().getEnclosingClass());
        assertTrue(WebViewStandIns.Listeners.byName.containsKey("HanlanGalleryNative"));
    }
}
