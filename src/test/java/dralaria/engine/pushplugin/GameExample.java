/*
 * Drives the plug-in the way the game engine would, and supplies the helpers the tests share.
 * startGame builds an Activity and registers it as MAIN/LAUNCHER. fireAlarms runs the scheduled
 * alarms, and badges and lastBadge read the badge broadcasts. The play test schedules two alarms,
 * fires them, prints each shown notification with its badge, then removes both and prints what is
 * left.
 */
package dralaria.engine.pushplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.stream.Collectors;

// The start: plays the game engine that loads the plug-in. Run with: mvn test -Dtest=GameExample
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    // The game's Activity, made the app's launcher as the game's own manifest would.
    static Activity startGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = new ComponentName(game, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(game.getPackageManager());
        // Registering the MAIN/LAUNCHER filter gives getLaunchIntentForPackage an activity to
        // return, and the badge broadcast needs it for its class name.
        packageManager.addActivityIfNotPresent(launcher);
        packageManager.addIntentFilterForActivity(launcher, filter);
        return game;
    }

    // Fires every scheduled alarm, as Android would when its time comes.
    static void fireAlarms(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // This peeks again on each pass, so an alarm scheduled while another fires also runs.
        // Idling the main looper delivers the alarm's broadcast before the next alarm fires.
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The badge broadcasts sent so far, oldest first.
    static List<Intent> badges() {
        // Only broadcasts with a badge_count extra are kept, so other broadcasts the app sends are
        // skipped.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> sent.hasExtra("badge_count")).collect(Collectors.toList());
    }

    static int lastBadge() {
        List<Intent> badges = badges();
        // With no badge broadcast sent yet, the list is empty and index -1 throws.
        return badges.get(badges.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void play() {
        Activity game = startGame();
        AlarmNotificationPush.Init(game);
        AlarmNotificationPush.AddNotification(game, "Energy full", "Come back and play", 60, 1, "Notification");
        AlarmNotificationPush.AddNotification(game, "Daily reward", "Your gift is waiting", 120, 2, "Notification",
                "notification_icon", "mipmap", Color.YELLOW);
        fireAlarms(game);

        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        List<Intent> badges = badges();
        // Pairs each shown notification with a badge by index, so alarms 1 and 2 print badges 1
        // and 2.
        for (int i = 0; i < shown.length; i++) {
            Notification n = shown[i].getNotification();
            System.out.println("notification " + shown[i].getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + ", icon " + game.getResources().getResourceEntryName(n.getSmallIcon().getResId()) + ", number " + n.number
                    + "; badge " + badges.get(i).getIntExtra("badge_count", -1));
        }

        // "1_2" lists both request codes. Removal also clears every showing notification and the
        // badge, so this prints 0 notifications and badge 0.
        AlarmNotificationPush.RemoveNotification(game, "1_2");
        System.out.println("after RemoveNotification: " + manager.getActiveNotifications().length
                + " notifications, badge " + lastBadge());
    }
}
