/*
 * Drives the OneSignal-backed NexusPush plugin through login and logout, the notification
 * permission prompt, and notification clicks. Each test starts the app through Host and compares
 * the plugin's answers as JSON strings. Where the SDK holds the state, such as the external id,
 * the test reads it from OneSignal directly. tap imitates a user opening a notification by
 * launching the SDK's NotificationOpenedActivity with a hand-built payload, then waits for a click
 * listener to fire.
 */
package uk.co.weldelix.flow;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.onesignal.OneSignal;
import com.onesignal.core.activities.PermissionsActivity;
import com.onesignal.core.internal.application.IApplicationService;
import com.onesignal.core.internal.application.impl.ApplicationService;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.activities.NotificationOpenedActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's state outlives each test's Application, so every test holds either way. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void logsInAndOut() throws Exception {
        MainActivity activity = Host.start().get();
        // App startup is expected to have set the SDK's log level to WARN.
        assertEquals(LogLevel.WARN, OneSignal.getDebug().getLogLevel());

        assertEquals("{}", Host.call(activity, "login", new JSObject().put("externalId", "user-7")));
        assertEquals("user-7", OneSignal.getUser().getExternalId());
        assertEquals("{}", Host.call(activity, "logout", new JSObject()));
        // After logout the SDK reports an empty external id, not null.
        assertEquals("", OneSignal.getUser().getExternalId());
        // An empty externalId is rejected with a message object instead of reaching the SDK's user
        // state.
        assertEquals("rejected {\"message\":\"externalId is required\"}",
            Host.call(activity, "login", new JSObject().put("externalId", "")));
    }

    @Test
    public void answersPermission() throws Exception {
        MainActivity activity = Host.start().get();
        // Before notifications are disabled, both the status query and the request resolve as
        // granted.
        assertEquals("{\"granted\":true}", Host.call(activity, "getPermissionStatus", new JSObject()));
        assertEquals("{\"granted\":true}", Host.call(activity, "requestPermission", new JSObject()));

        // Disabling notifications makes the request need a prompt. The SDK's application service
        // is given this activity as current so it has an activity to launch PermissionsActivity
        // from.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ((ApplicationService) OneSignal.INSTANCE.getServices().getService(IApplicationService.class)).setCurrent(activity);
        // send is used instead of call because the answer only arrives after the prompt is
        // answered, so the test keeps the reference and acts in the meantime.
        AtomicReference<String> answer = Host.send(activity, "requestPermission", new JSObject());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Host.await(() -> app.peekNextStartedActivity() != null);
        // Building the started intent into a real activity makes it request the permission. The
        // request code is read back so the result is delivered to the same request.
        Activity prompt = Robolectric.buildActivity(PermissionsActivity.class, app.getNextStartedActivity()).setup().get();
        int code = shadowOf(prompt).getLastRequestedPermission().requestCode;
        // Denying the prompt should resolve the pending request as not granted.
        prompt.onRequestPermissionsResult(code, new String[] {POST_NOTIFICATIONS}, new int[] {PERMISSION_DENIED});
        assertEquals("{\"granted\":false}", Host.answer(answer));
    }

    private static void tap(String id, String custom) throws Exception {
        AtomicBoolean clicked = new AtomicBoolean();
        // Listeners run in turn: once this one has, so has the app's.
        OneSignal.getNotifications().addClickListener(event -> clicked.set(true));
        // The payload puts the id under custom.i next to the given fields. For example, tap("n1",
        // "\"a\":{...}") yields {"custom":{"i":"n1","a":{...}}}. Deriving the notification id from
        // the id's hash keeps each tap distinct.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotificationOpenedActivity.class)
            .putExtra("onesignalData", "{\"custom\":{\"i\":\"" + id + "\"," + custom + "}}")
            .putExtra("androidNotificationId", id.hashCode());
        Robolectric.buildActivity(NotificationOpenedActivity.class, tap).setup();
        // Waits only until the SDK has dispatched the click, not until the app has acted on it.
        Host.await(clicked::get);
    }

    @Test
    public void routesNotificationClicks() throws Exception {
        // Starting and then destroying the app leaves the SDK set up with no live activity, so the
        // next tap happens while the app is closed.
        Host.start().destroy();
        tap("n1", "\"a\":{\"path\":\"/orders/7\"},\"u\":\"https://weldelix.co.uk/launch\"");
        MainActivity activity = Host.start().get();
        // A click taken while the app was closed is held and handed out once; its path comes from
        // the "a" object. The second read is empty.
        assertEquals("{\"path\":\"/orders/7\"}", Host.call(activity, "getPendingClick", new JSObject()));
        assertEquals("{}", Host.call(activity, "getPendingClick", new JSObject()));

        // With no "a" object, the path falls back to the "u" value. Adding a notificationClick
        // listener is expected to answer with that click.
        tap("n2", "\"u\":\"https://weldelix.co.uk/launch\"");
        assertEquals("{\"path\":\"https://weldelix.co.uk/launch\"}",
            Host.call(activity, "addListener", new JSObject().put("eventName", "notificationClick")));
    }
}
