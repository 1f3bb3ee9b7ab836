/*
 * Hosts the Capacitor bridge with the push plugin and runs an update check on every resume.
 */
package uk.co.weldelix.flow;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge it builds includes the plugin.
        registerPlugin(NexusPushPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateChecker.check(this, false);
    }
}
