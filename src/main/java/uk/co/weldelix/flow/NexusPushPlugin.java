/*
 * Exposes OneSignal to the web layer as "NexusPush": user login and logout, the permission request
 * and permission status, and notification-click delivery. The static instance is set in load and
 * cleared on destroy. Clicks that arrive while no instance exists, such as a cold start from a
 * notification, are stored in pendingPath. The web side collects that path once through
 * getPendingClick.
 */
package uk.co.weldelix.flow;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.onesignal.Continue;
import com.onesignal.OneSignal;

@CapacitorPlugin(name = "NexusPush")
public class NexusPushPlugin extends Plugin {
    private static NexusPushPlugin instance;
    private static String pendingPath;

    /**
     * Called from the application's click listener, possibly before the bridge has loaded this
     * plugin.
     */
    static void handleClick(String path) {
        if (path == null || path.isEmpty()) return;
        if (instance != null) {
            JSObject data = new JSObject();
            data.put("path", path);
            // The final true asks Capacitor to retain the event for listeners that register
            // afterwards.
            instance.notifyListeners("notificationClick", data, true);
        } else {
            // Only the latest path is kept, so two taps before load leave just the second one.
            pendingPath = path;
        }
    }

    @PluginMethod
    public void login(PluginCall call) {
        String externalId = call.getString("externalId");
        if (externalId == null || externalId.isEmpty()) {
            call.reject("externalId is required");
            return;
        }
        OneSignal.login(externalId);
        call.resolve();
    }

    @PluginMethod
    public void logout(PluginCall call) {
        OneSignal.logout();
        call.resolve();
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        OneSignal.getNotifications().requestPermission(false, Continue.with(response -> {
            JSObject result = new JSObject();
            // Granted is true only if the request succeeded and returned Boolean TRUE. A failure
            // or null data reports false.
            result.put("granted", response.isSuccess() && Boolean.TRUE.equals(response.getData()));
            call.resolve(result);
        }));
    }

    @PluginMethod
    public void getPermissionStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", OneSignal.getNotifications().getPermission());
        call.resolve(result);
    }

    @PluginMethod
    public void getPendingClick(PluginCall call) {
        JSObject result = new JSObject();
        if (pendingPath != null) {
            result.put("path", pendingPath);
            // Cleared after reading, so a second call resolves an empty object.
            pendingPath = null;
        }
        call.resolve(result);
    }

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // The identity check keeps a newer loaded instance from being unregistered by an older
        // one's teardown.
        if (instance == this) instance = null;
    }
}
