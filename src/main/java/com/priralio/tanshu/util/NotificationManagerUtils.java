/*
 * Checks whether the app's notifications are enabled, and opens the system screen where the user
 * can change that setting.
 */
package com.priralio.tanshu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationManagerUtils {

    public static boolean isNotificationEnabled(Context context) {
        // areNotificationsEnabled reflects the app-wide switch, not the state of individual
        // notification channels.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings, or its details page before API 26.
     */
    public static void intentToSetting(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package extra tells the settings screen which app to show.
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            // The details screen identifies the app through a "package:" URI rather than an extra.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
