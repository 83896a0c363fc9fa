/*
 * Plugin that turns the schedule and cancel notification commands into alarms which later
 * broadcast to NotificationReceiver. Scheduling parses a vertical-tab separated string into id,
 * message and optional action and sound, packs them with the icon and app-name resource ids into
 * intent extras, and sets an RTC_WAKEUP alarm offset seconds from now. Both operations build their
 * PendingIntent with the id's hashCode as request code, which is how a cancel finds the alarm a
 * schedule set. Errors from either operation are logged and the command still counts as handled.
 */
package com.sydatro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONException;

public class NotificationPlugin extends  BasePlugin
{
	/**
	 * Same values as the NativeBridge constants of the same names.
	 */
	private static final int CF_OS_COMMAND_SCHEDULE_NOTIFICATION = 40;
	private static final int CF_OS_COMMAND_CANCEL_NOTIFICATION = 41;

	/**
	 * Resource ids passed through the alarm extras; an app-name id of 0 makes the receiver fall
	 * back to the package name.
	 */
	private int m_AppName;
	private int m_IconId;

	public NotificationPlugin(int iconId, int appName)
	{
		m_AppName = appName;
		m_IconId = iconId;

		registerCommand(CF_OS_COMMAND_SCHEDULE_NOTIFICATION);
		registerCommand(CF_OS_COMMAND_CANCEL_NOTIFICATION);
	}

	@Override
	public void OnActivityCreate(BaseActivity activity)
	{
		// On API 26 and later the receiver needs this string resource as the channel id and posts
		// nothing without it; this check only logs early and does not stop anything.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int id = activity.getResources().getIdentifier("notification_receiver_channel_id", "string", activity.getPackageName());
			if(id == 0)
				Log.e("NotificationReceiver", "Error! notification_receiver_channel_id not found in strings.xml. Check NotificationReceiver class!");
		}
	}

	/**
	 * Returns true for both notification codes even when the work threw, and false for any other
	 * code.
	 */
	@Override
	public boolean OnCommand(BaseActivity activity, int command, String strValue, int intValue)
	{
		if(command == CF_OS_COMMAND_SCHEDULE_NOTIFICATION)
		{
			try
			{
				doScheduleNotification(activity, strValue, intValue);
			}
			catch (Exception e)
			{
				NativeBridge.LogError("doScheduleNotification failed, error=" + e);
			}

			return true;
		}
		else if(command == CF_OS_COMMAND_CANCEL_NOTIFICATION)
		{
			try
			{
				doCancelNotification(activity, strValue);
			}
			catch (Exception e)
			{
				NativeBridge.LogError("doCancelNotification failed, error=" + e);
			}

			return true;
		}

		return false;
	}

	/**
	 * data is "id<VT>message[<VT>action[<VT>sound]]" with offset in seconds from now. Input
	 * without a separator, or whose split leaves one part, schedules nothing: "daily<VT>" splits
	 * to just ["daily"] because split drops trailing empty strings.
	 */
	private void doScheduleNotification(BaseActivity activity, String data, int offset) throws JSONException
	{
		Log.e("doScheduleNotification", "doScheduleNotification");

		String parts[];
		String separator;

		// fields are separated by a vertical tab
		separator = String.valueOf((char)11);
		// Character 11 is not a regex metacharacter, so split below treats it literally.
		if (!data.contains(separator))
			return;

		parts = data.split(separator);
		if (parts.length < 2)
			return;

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, offset);

		Bundle bundle = new Bundle();
		bundle.putString("alarm_id", parts[0]);
		bundle.putString("alarm_message", parts[1]);

		if (parts.length >= 3)
			bundle.putString("alarm_action", parts[2]);

		if (parts.length >= 4)
			bundle.putString("alarm_sound", parts[3]);

		bundle.putInt("icon", m_IconId);
		bundle.putInt("app_name", m_AppName);

		Intent intent = new Intent(activity, NotificationReceiver.class );
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The request code comes from the id's hashCode; scheduling the same id again reuses that
		// PendingIntent and FLAG_UPDATE_CURRENT replaces its extras, so the later call's message
		// and time win.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, parts[0].hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
		if (am != null)
		{
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		}
	}

	/**
	 * PendingIntent matching ignores extras, so an intent with the same component and the same id
	 * hashCode finds the one scheduled; FLAG_CANCEL_CURRENT cancels it and the alarm is removed
	 * too.
	 */
	private void doCancelNotification(BaseActivity activity, String uniqueID)
	{
		Intent intent = new Intent(activity, NotificationReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, uniqueID.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
		if (alarmManager != null)
		{
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * The remaining lifecycle hooks need no work for notifications.
	 */
	@Override
	public void OnActivityDestroy(BaseActivity activity)
	{

	}

	@Override
	public void OnActivityStart(BaseActivity activity)
	{

	}

	@Override
	public void OnActivityStop(BaseActivity activity)
	{

	}
	@Override
	public void OnActivityResume(BaseActivity activity)
	{

	}

	@Override
	public void OnActivityPause(BaseActivity activity)
	{

	}

	@Override
	public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
	{

	}

}
