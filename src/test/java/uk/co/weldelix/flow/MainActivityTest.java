/*
 * Checks that starting the app registers NexusPush backed by a NexusPushPlugin instance, and that
 * getPendingClick resolves empty when no notification has been tapped.
 */
package uk.co.weldelix.flow;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithNexusPush() throws Exception {
        MainActivity activity = Host.start().get();

        assertTrue(activity.getBridge().getPlugin("NexusPush").getInstance() instanceof NexusPushPlugin);
        assertEquals("{}", Host.call(activity, "getPendingClick", new JSObject()));
    }
}
