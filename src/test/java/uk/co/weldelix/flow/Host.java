/*
 * Starts MainActivity under Robolectric with enough WebView support for the Capacitor bridge to
 * come up, then calls the NexusPush plugin the way the JavaScript bridge would. start registers a
 * current WebView package before it builds the activity. send gives each call its own
 * MessageHandler that writes the plugin's response into an AtomicReference. call and answer then
 * block on that reference through await, which advances the main looper in steps so results posted
 * back from background threads are delivered.
 */
package uk.co.weldelix.flow;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The app's host: gives Robolectric's WebView what Capacitor needs, then starts the app. */
final class Host {
    /**
     * Robolectric shadow whose getInstance returns an anonymous controller: its settings are null
     * and setting a client does nothing, so callers get an object instead of the framework's own
     * controller.
     */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * The package is set before the activity is built because setup() runs creation through resume
     * at once, and any lookup of the current WebView package during that must already find one.
     */
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls a NexusPush method as the bridge does; its answer is the resolved JSON or "rejected " and the error. */
    static AtomicReference<String> send(MainActivity activity, String method, JSObject data) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // Only sendResponseMessage is overridden; the reference stays null until the plugin
        // resolves or rejects, and answer relies on that to know when to stop waiting.
        MessageHandler handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView()) {
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                // An error takes precedence over a success. Success JSON escapes slashes as "\/",
                // which is undone so "{\"path\":\"\\/orders\\/7\"}" compares as
                // {"path":"/orders/7"}. If neither result is given, the answer is "{}".
                answer.set(error != null ? "rejected " + error : success != null ? success.toString().replace("\\/", "/") : "{}");
            }
        };
        // The callback id is always "1", but each send builds a separate handler and reference, so
        // answers from different calls never mix.
        activity.getBridge().getPlugin("NexusPush").invoke(method, new PluginCall(handler, "NexusPush", "1", method, data));
        return answer;
    }

    static String call(MainActivity activity, String method, JSObject data) throws Exception {
        return answer(send(activity, method, data));
    }

    /**
     * If the plugin never answers within await's budget, this returns null rather than throwing.
     */
    static String answer(AtomicReference<String> answer) throws Exception {
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Runs the main looper while the app's threads work, until done or ten looper seconds pass. */
    static void await(BooleanSupplier done) throws Exception {
        // The loop gives at most 100 rounds. The short real sleep in each round lets other threads
        // run and post their work before the looper is advanced again. On timeout it returns
        // silently, and callers check the outcome themselves.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
