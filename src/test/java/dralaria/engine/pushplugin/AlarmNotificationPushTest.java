/*
 * Robolectric tests for AlarmNotificationPush. Each test starts a game Activity registered as the
 * launcher and calls Init. It then schedules or posts notifications and checks the shadow alarm
 * manager, the notification manager and the badge broadcasts. A scheduled notification is posted
 * only after fireAlarms runs its alarm and idles the main looper, so every assertion on a posted
 * notification comes after that call.
 */
package dralaria.engine.pushplugin;

import static dralaria.engine.pushplugin.GameExample.fireAlarms;
import static dralaria.engine.pushplugin.GameExample.lastBadge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationPushTest {
    private Activity game;
    private NotificationManager manager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // startGame must register the launcher before Init and before any badge broadcast, because
        // the badge and the content intent both name the launcher activity.
        game = GameExample.startGame();
        AlarmNotificationPush.Init(game);
        manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void shortFormAlarmPostsNotificationAndSameCodeReplacesIt() {
        long now = System.currentTimeMillis();
        // Both calls use request code 7, so the second replaces the first: only one alarm stays
        // scheduled, and it carries the second title and text.
        AlarmNotificationPush.AddNotification(game, "Old", "old text", 60, 7, "Notification");
        AlarmNotificationPush.AddNotification(game, "Energy full", "Come back", 60, 7, "Notification");

        assertNotNull(manager.getNotificationChannel("Notification"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay argument is in seconds, so 60 becomes now plus 60,000 ms, with one second
        // allowed for the time between the calls.
        assertEquals(now + 60_000, alarm.triggerAtTime, 1_000);

        fireAlarms(game);
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_BIG_TEXT));
        int icon = game.getResources().getIdentifier("notification_icon", "mipmap", game.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, posted.getSmallIcon().getResId());
        // number counts the notifications showing, which is one here, and the short form leaves
        // the colour at -1.
        assertEquals(1, posted.number);
        assertEquals(-1, posted.color);
        // Tapping the notification opens the activity that startGame registered as the launcher.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, lastBadge());
    }

    @Test
    public void longFormWithEmptyIconFallsBackToAppIconAndKeepsColour() {
        // An empty icon name makes the small icon fall back to the application icon. A delay of 0
        // still goes through an alarm, so fireAlarms is needed.
        AlarmNotificationPush.AddNotification(game, "Reward", "Gift", 0, 8, "Notification", "", "mipmap", 0xFF00FF00);
        fireAlarms(game);

        Notification posted = shadowOf(manager).getNotification(8);
        assertNotEquals(0, game.getApplicationInfo().icon);
        assertEquals(game.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertEquals(0xFF00FF00, posted.color);
    }

    @Test
    public void broadcastWithoutPushLocalPostsNothing() {
        // The explicit broadcast carries a title but no push_local extra, and the receiver must
        // post nothing for it.
        game.sendBroadcast(new Intent(game, NotificationReceiver.class).putExtra("push_title", "Stray"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void postingNowCountsShowingNotificationsOnTheBadge() {
        // sendLocalNotification posts at once without an alarm. Each post sends a badge equal to
        // the notifications then showing, so the badges read 1 and then 2.
        AlarmNotificationPush.sendLocalNotification(game, "A", "a", 1, "Notification", "notification_icon", "mipmap", -1);
        AlarmNotificationPush.sendLocalNotification(game, "B", "b", 2, "Notification", "notification_icon", "mipmap", -1);

        assertEquals(2, shadowOf(manager).getNotification(2).number);
        // This reads every broadcast the application has sent, so a size of exactly two also shows
        // that nothing besides the two badge updates went out.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        for (int i = 0; i < 2; i++) {
            Intent badge = broadcasts.get(i);
            assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
            assertEquals(i + 1, badge.getIntExtra("badge_count", -1));
            assertEquals(game.getPackageName(), badge.getStringExtra("badge_count_package_name"));
            assertEquals(Activity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        }
    }

    @Test
    public void removeCancelsListedAlarmsAndEveryNotificationAndClearsBadge() {
        for (int code : new int[] {3, 5, 6}) {
            AlarmNotificationPush.AddNotification(game, "T" + code, "m", 60, code, "Notification");
        }
        // Notification 9 is posted directly and is not in the removal list, yet it must still be
        // cleared.
        AlarmNotificationPush.sendLocalNotification(game, "Now", "m", 9, "Notification", "", "mipmap", -1);

        // In "3__5_" the empty pieces between and after the codes must not stop codes 3 and 5 from
        // being cancelled, so only the alarm for 6 stays. Every notification and channel is then
        // gone and the badge goes to 0.
        AlarmNotificationPush.RemoveNotification(game, "3__5_");

        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("T6", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("push_title"));
        assertEquals(0, manager.getActiveNotifications().length);
        assertEquals(0, manager.getNotificationChannels().size());
        assertEquals(0, lastBadge());
    }
}
