package com.elbebex.community;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-ins for the WebView provider that a phone has and Robolectric lacks. Tests list them
 * in {@code @Config(shadows = ..., instrumentedPackages = "androidx.webkit")}.
 */
final class WebViewStandIns {
    private WebViewStandIns() {}

    /** Starts MainActivity as the launcher does, on a provider new enough for Capacitor. */
    static ActivityController<MainActivity> start() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview"; provider.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        Listeners.byName.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Stand-in: the provider's service worker controller, which Capacitor's Bridge sets a client on. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Stand-in: the provider's feature list; it offers only the web message listener. */
    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    /** Stand-in: the provider keeps each page message listener by its object name. */
    @Implements(WebViewCompat.class)
    public static class Listeners {
        static final Map<String, WebViewCompat.WebMessageListener> byName = new HashMap<>();

        @Implementation
        public static void addWebMessageListener(WebView web, String name, Set<String> rules,
                                                 WebViewCompat.WebMessageListener listener) {
            byName.put(name, listener);
        }
    }

    /** Stand-in: the page's end of the reply channel; it records what the app posts back. */
    static final class Page extends JavaScriptReplyProxy {
        final List<String> posted = new ArrayList<>();

        public void postMessage(String message) { posted.add(message); }
        public void postMessage(byte[] message) {}

        /** Delivers a message as the page at {@code url} would. */
        void send(WebView web, String json, String url, boolean mainFrame) {
            Listeners.byName.get("HanlanGalleryNative")
                    .onPostMessage(web, new WebMessageCompat(json), Uri.parse(url), mainFrame, this);
        }
    }
}
