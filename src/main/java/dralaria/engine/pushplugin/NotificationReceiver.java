/*
 * Handles incoming broadcasts, passing the context and intent to
 * AlarmNotificationPush.sendLocalNotification when the intent carries a "push_local" extra.
 */
package dralaria.engine.pushplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only the extra's presence is checked, not its value; other broadcasts are ignored.
		if (intent.hasExtra("push_local"))
		{
			AlarmNotificationPush.sendLocalNotification(context, intent);
		}
	}

}
