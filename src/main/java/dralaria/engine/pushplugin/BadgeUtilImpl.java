/*
 * Broadcasts a badge-count update that names this package and its launcher activity, so a launcher
 * listening for that action can show the count on the app's icon.
 */
package dralaria.engine.pushplugin;

import android.content.Context;
import android.content.Intent;

public class BadgeUtilImpl {
    // Tells the launcher the count to show on the app's icon; 0 clears it.
    public static void setBadge(Context context, int count) {
        // The badge names the launcher activity's class, so the package must have an activity
        // registered as MAIN/LAUNCHER.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
