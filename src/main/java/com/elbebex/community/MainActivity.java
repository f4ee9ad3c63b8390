/*
 * Extends the Capacitor bridge activity: once the bridge exists it creates a GalleryManager on the
 * bridge's WebView, offers it each permission result first, and destroys it before the activity is
 * destroyed.
 */
package com.elbebex.community;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private GalleryManager gallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which sets up the bridge that attachGallery reads.
        attachGallery();
    }

    private void attachGallery() {
        // Attaches at most once; if the bridge or WebView is missing, gallery stays null and the
        // later callbacks skip it.
        if (gallery == null && getBridge() != null && getBridge().getWebView() != null) {
            gallery = new GalleryManager(this, getBridge().getWebView());
            gallery.attach();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When the manager reports the result as handled, the base class never sees it.
        if (gallery != null && gallery.permissionResult(requestCode, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        if (gallery != null) gallery.destroy();
        super.onDestroy();
    }
}
