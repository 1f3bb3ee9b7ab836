/*
 * Starts OneSignal when the process starts and installs a click listener that hands each tapped
 * notification's target path to the push plugin. Initialization is skipped if the configured app
 * id is blank or begins with "YOUR_".
 */
package uk.co.weldelix.flow;

import android.app.Application;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import org.json.JSONObject;

public class NexusFlowApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String appId = getString(R.string.onesignal_app_id);
        // With no usable id, OneSignal is never initialized and no click listener is installed.
        if (appId == null || appId.trim().isEmpty() || appId.startsWith("YOUR_")) {
            return;
        }

        OneSignal.getDebug().setLogLevel(LogLevel.WARN);
        OneSignal.initWithContext(this, appId);
        OneSignal.getNotifications().addClickListener(new INotificationClickListener() {
            @Override
            public void onClick(INotificationClickEvent event) {
                JSONObject data = event.getNotification().getAdditionalData();
                // A non-empty "path" in the additional data wins. Otherwise the launch URL is
                // used, and handleClick ignores it if that is also null or empty.
                String path = data != null ? data.optString("path", null) : null;
                if (path == null || path.isEmpty()) {
                    path = event.getNotification().getLaunchURL();
                }
                NexusPushPlugin.handleClick(path);
            }
        });
    }
}
