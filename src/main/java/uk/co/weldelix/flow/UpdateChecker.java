/*
 * Checks a remote JSON manifest for a newer build and offers it in a dialog. check reads the
 * manifest on a background thread and compares its versionCode with the installed one. If the
 * remote version is newer, it posts show to the UI thread. The "nexusflow_update" preferences hold
 * the last successful check time and the version the user dismissed. Automatic checks are
 * throttled to six hours and skip a dismissed version, while manual checks ignore both.
 */
package uk.co.weldelix.flow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class UpdateChecker {
    /**
     * Six hours between automatic checks.
     */
    private static final long INTERVAL_MS = 6L * 60L * 60L * 1000L;

    private UpdateChecker() {}

    static void check(Activity activity, boolean manual) {
        SharedPreferences prefs = activity.getSharedPreferences("nexusflow_update", Activity.MODE_PRIVATE);
        long lastCheck = prefs.getLong("checked_at", 0L);
        // With checked_at at its default of 0, the first run always proceeds. A check two hours
        // ago gives a difference below INTERVAL_MS, so an automatic call returns here.
        if (!manual && System.currentTimeMillis() - lastCheck < INTERVAL_MS) {
            return;
        }

        new Thread(() -> {
            try {
                String endpoint = activity.getString(R.string.nexusflow_version_url);
                // The timestamp query parameter, together with setUseCaches(false), keeps a cached
                // manifest from being served.
                URL url = new URL(endpoint + "?t=" + System.currentTimeMillis());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setUseCaches(false);
                // A non-200 reply leaves checked_at unchanged, so the next resume tries again.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return;
                }

                StringBuilder json = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                }

                JSONObject manifest = new JSONObject(json.toString());
                // Stored only after the JSON parses, and before the version comparison, so a valid
                // manifest without a newer build still starts the six-hour wait.
                prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply();

                // A missing versionCode reads as 0, which never exceeds the installed code, so no
                // dialog appears.
                long remoteVersion = manifest.optLong("versionCode", 0L);
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                long installedVersion = PackageInfoCompat.getLongVersionCode(packageInfo);
                if (remoteVersion <= installedVersion) {
                    return;
                }

                long dismissedVersion = prefs.getLong("dismissed", 0L);
                // The equality test means a dismissed version 12 still lets version 13 prompt.
                if (!manual && dismissedVersion == remoteVersion) {
                    return;
                }

                activity.runOnUiThread(() -> show(activity, prefs, manifest, remoteVersion));
            } catch (Exception ignored) {
                // Update checks are best-effort; failures are ignored.
            }
        }).start();
    }

    private static void show(Activity activity, SharedPreferences prefs, JSONObject manifest, long version) {
        // The activity may have finished while the background request was running.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        String versionName = manifest.optString("versionName", "");
        String notes = manifest.optString("notes", "");
        String apkUrl = manifest.optString("apkUrl", "");

        StringBuilder message = new StringBuilder();
        message.append("Version ").append(versionName).append(" is ready to install.");
        if (!notes.isEmpty()) {
            message.append("\n\n").append(notes);
        }

        // Choosing "Later" records this version as dismissed, which suppresses only later
        // automatic prompts for it.
        new AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage(message.toString())
            .setPositiveButton("Update", (dialog, which) -> {
                // With an empty apkUrl, the Update button just closes the dialog.
                if (!apkUrl.isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                }
            })
            .setNegativeButton("Later", (dialog, which) -> prefs.edit().putLong("dismissed", version).apply())
            .show();
    }
}
