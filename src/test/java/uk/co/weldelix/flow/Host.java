package uk.co.weldelix.flow;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: a WebView package and a service-worker controller, which
 * Robolectric's WebView lacks, then Android's start of the launcher activity.
 */
final class Host {
    private Host() {}

    /** Registered for every test in robolectric.properties. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Calls a NexusPush method as the bridge does and waits for its answer: the resolved JSON, or
     * "rejected " and the error.
     */
    static String call(MainActivity activity, String method, JSObject data) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        MessageHandler handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView()) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                answer.set(error != null ? "rejected " + error
                    : success != null ? success.toString() : "{}");
            }
        };
        activity.getBridge().getPlugin("NexusPush").invoke(method, new PluginCall(handler, "NexusPush", "1", method, data));
        for (int i = 0; i < 100 && answer.get() == null; i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return answer.get();
    }
}
