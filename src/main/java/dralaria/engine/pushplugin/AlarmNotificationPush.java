/*
 * Schedules local notifications with AlarmManager, posts them when the alarm broadcast arrives,
 * and cancels both scheduled alarms and shown notifications. AddNotification packs the title,
 * message, id and icon settings into extras on an intent aimed at NotificationReceiver and sets a
 * wake-up alarm. sendLocalNotification(Context, Intent) reads the same extra keys back and builds
 * the notification. The request code is used both as the PendingIntent request code and as the
 * notification id, which is what lets RemoveNotification find the alarm again. The static
 * notifyManager is shared, and the app badge count is kept through BadgeUtilImpl.
 */
package dralaria.engine.pushplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class AlarmNotificationPush {
    /**
     * Used as both the channel id and the channel name; every notification goes to this channel,
     * whatever channelId argument is passed in.
     */
    private static final String CHANNEL_ID = "Notification";
    /**
     * Each method that uses this field fetches the service into it before the first use, so it
     * does not depend on Init having run.
     */
    private static NotificationManager notifyManager = null;

    public static void Init(Context context) {
        notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Creates the channel if it does not exist yet and enables its badge
    private static void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationChannel.setShowBadge(true);
    }

    /**
     * Defaults to the mipmap resource named notification_icon and a color of -1.
     */
    public static void AddNotification(Context mContext, String title, String msg, int secondTime, int reqCode, String channelId) {
        AddNotification(mContext, title, msg, secondTime, reqCode, channelId, "notification_icon", "mipmap", -1);
    }

    public static void AddNotification(Context mContext, String title, String msg, int secondTime, int reqCode, String channelId,
            String notificationIcon, String defType, int color) {
        // Notification channels exist only from API 26 (O), so older devices skip channel setup.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            createNotificationChannel(mContext, CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        }

        // The trigger time is now plus secondTime seconds, so 60 gives one minute ahead. A zero or
        // negative value gives a past time, and AlarmManager fires past alarms right away.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, secondTime);

        Intent intent = new Intent(mContext, NotificationReceiver.class);

        // Lets the broadcast reach the receiver even while the app is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        intent.putExtra("push_local", true);

        intent.putExtra("push_title", title);
        intent.putExtra("push_msg", msg);
        intent.putExtra("push_id", reqCode);
        intent.putExtra("push_channelId", CHANNEL_ID);
        intent.putExtra("notification_icon", notificationIcon);
        intent.putExtra("defType", defType);
        intent.putExtra("color", color);
		
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent. Scheduling twice
		// with the same reqCode therefore leaves one alarm, and it carries the newest content.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    /**
     * reqCodeList is separated by underscores. For example, "3_7_" splits into "3", "7" and "",
     * and the empty piece is skipped. A non-numeric piece makes parseInt throw
     * NumberFormatException. The badge is cleared before anything else.
     */
    public static void RemoveNotification(Context mContext, String reqCodeList) {
        BadgeUtilImpl.setBadge(mContext, 0);

        String[] reqCodeArray = reqCodeList.split("_");
        for (String reqCode : reqCodeArray){
            if(reqCode.isEmpty())
                continue;
            Activity activity = (Activity) mContext;
            Intent intent = new Intent(activity, NotificationReceiver.class);
            // This intent has no extras but still matches the scheduled one, because PendingIntent
            // matching ignores extras. The request code alone picks which alarm is cancelled.
            PendingIntent sender = PendingIntent.getBroadcast(activity, Integer.parseInt(reqCode), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }

        // Notifications management
        notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancelAll();

        // N_MR1 < SDK_INT means API 26 and up, the same range as the O check below. Every channel
        // of the app is deleted, including CHANNEL_ID.
        if(Build.VERSION_CODES.N_MR1 < Build.VERSION.SDK_INT){
            List<NotificationChannel> lstNotificationChannel = notifyManager.getNotificationChannels();
            for (NotificationChannel channel : lstNotificationChannel) {
                notifyManager.deleteNotificationChannel(channel.getId());
            }
        }
		
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
			NotificationChannel notificationChannel = notifyManager.getNotificationChannel(CHANNEL_ID);
			if (notificationChannel != null) {
				notificationChannel.setShowBadge(false);
			}
		}
    }

    public static void sendLocalNotification(Context context, Intent intent) {
        String title = intent.getStringExtra("push_title");
        String msg = intent.getStringExtra("push_msg");
        // A missing id reads as 0, and a missing color reads as -1.
        int id = intent.getIntExtra("push_id", 0);
        String channelId = intent.getStringExtra("push_channelId");
        String notificationIcon = intent.getStringExtra("notification_icon");
        String defType = intent.getStringExtra("defType");
        int color = intent.getIntExtra("color", -1);

        sendLocalNotification(context, title, msg, id, channelId, notificationIcon, defType, color);
    }
	
	public static void sendLocalNotification(Context context, String title, String msg, int id, String channelId,
            String notificationIcon, String defType, int color) {
		notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
        int number = 0;
        // On API 23 and up, the count is the number of active notifications plus one, so two
        // showing gives 3. On older versions the id is used instead. The count feeds both
        // setNumber and the badge.
        if(Build.VERSION_CODES.LOLLIPOP_MR1 < Build.VERSION.SDK_INT) number = notifyManager.getActiveNotifications().length + 1;
        else number = id;

        Intent intentActivity = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent that opens the app's launch activity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // Falls back to the application icon unless a named resource is given
        int notificationIconID = context.getApplicationInfo().icon;
        // getIdentifier returns 0 when no resource with that name and type exists.
        if (notificationIcon != null && !notificationIcon.isEmpty()) {
            notificationIconID = context.getResources().getIdentifier(notificationIcon, defType, context.getPackageName());
        }

		if ( Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
			// The builder targets CHANNEL_ID, which AddNotification creates on API 26 and up.
			Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

            bigTextStyle.bigText(msg);
            bigTextStyle.setBigContentTitle(title);

			builder
				.setSmallIcon(notificationIconID)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
				.setAutoCancel(true)
				.setContentIntent(pIntent)
				.setContentTitle(title)
				.setContentText(msg)
				.setTicker(msg)
				.setNumber(number)
				.setBadgeIconType(Notification.BADGE_ICON_SMALL)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setStyle(bigTextStyle)
				.setColor(color)
                .setOngoing(true);


			notification = builder.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            bigTextStyle.bigText(msg);
            bigTextStyle.setBigContentTitle(title);

            builder
				.setSmallIcon(notificationIconID)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),context.getApplicationInfo().icon))
				.setAutoCancel(true)
				.setContentIntent(pIntent)
				.setContentTitle(title)
				.setContentText(msg)
				.setNumber(number)
				.setTicker(msg)
				.setStyle(bigTextStyle)
                .setOngoing(true);

			// Before O there are no channels to carry importance, so urgency is set per
			// notification through priority.
			builder.setPriority(Notification.PRIORITY_MAX);
			notification = builder.build();
		}

        // This assignment replaces the flags the builder set. The ongoing flag from setOngoing is
        // not kept, while auto-cancel is set again here. DEFAULT_ALL turns on the default sound,
        // vibration and lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_ALL;

		// Posting with an id already on screen replaces that notification.
		notifyManager.notify(id, notification);

        // The launcher badge is set to the same count used for setNumber.
        BadgeUtilImpl.setBadge(context,number);
	}
}
