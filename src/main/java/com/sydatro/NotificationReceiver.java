/*
 * Broadcast receiver that builds and posts the notification described by extras that
 * NotificationPlugin put on the alarm intent. doPopNotification reads id, message, sound, icon and
 * app-name id, resolves the sound to a raw resource or the default notification sound, and asks
 * GetNotificationBuilder for a builder. On API 26 and later that method caches the channel id from
 * a string resource in a static field and creates the channel if it does not exist yet; older
 * versions get a builder carrying priority and sound directly. Failures are logged at both levels
 * and nothing is posted.
 */
package com.sydatro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class NotificationReceiver extends BroadcastReceiver
{
	/**
	 * Catches everything so a malformed intent only logs; an intent without extras fails here
	 * through the null bundle.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			doPopNotification(context, intent);
		}
		catch (Exception e)
		{
			Log.e("NotificationReceiver", "onReceive failed, " + e);
		}
	}

	private void doPopNotification(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();

		String pkg = context.getApplicationContext().getPackageName();

		String id = bundle.getString("alarm_id");
		String msg = bundle.getString("alarm_message");
		String sound = bundle.getString("alarm_sound");

		// Drops the file extension to get a raw resource name: "chime.ogg" becomes "chime" and
		// "a.b.wav" becomes "a.b".
		if(sound != null && sound.contains("."))
			sound = sound.substring(0, sound.lastIndexOf('.'));

		int icon = bundle.getInt("icon");
		int intApp = bundle.getInt("app_name");
		// A stored id of 0 means no app-name resource, so the package name is used as title.
		String appName = intApp != 0 ? context.getResources().getString(intApp) : pkg;

		Uri soundUri;
		// On API 26 and later this Uri only takes effect when the channel is created, so later
		// notifications keep the first sound.
		if (sound != null && !sound.isEmpty())
		{
			soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + sound);
		}
		else
		{
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		try
		{
			Notification.Builder builder = GetNotificationBuilder(context, soundUri);
			if(builder == null)
				return;

			builder.setContentTitle(appName);
			builder.setTicker(msg);
			builder.setContentText(msg);
			builder.setStyle(new Notification.BigTextStyle().bigText(msg));

			// Tapping the notification starts the app's launch intent.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(pkg), 0));
			builder.setSmallIcon(icon);

			builder.setAutoCancel(true);

			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// id is the notification tag with number 0, so a second notification with the same id
			// replaces the first, while different ids show side by side.
			nm.notify(id, 0, notification);

		} catch (Exception e) { Log.e("NotificationReceiver", "doPopNotification failed, " + e); }
	}

	/**
	 * Cached per process once resolved from the notification_receiver_channel_id string, so the
	 * resource lookup runs at most once per process.
	 */
	public static  String ANDROID_CHANNEL_ID;
	public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";

	private Notification.Builder GetNotificationBuilder(Context context, Uri soundUri)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if(ANDROID_CHANNEL_ID == null)
			{
				int id = context.getResources().getIdentifier("notification_receiver_channel_id", "string", context.getPackageName());
				if(id == 0)
				{
					Log.e("NotificationReceiver", "notification_receiver_channel_id not found in strings.xml");
					return null;
				}

				ANDROID_CHANNEL_ID = context.getResources().getString(id);
			}

			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(ANDROID_CHANNEL_ID);
			// Created only when absent; the channel's importance, lights, vibration and sound keep
			// the values from the first creation.
			if(notificationChannel == null)
			{
				// The id of the channel.
				// The user-visible name of the channel.
				notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

				// Configure the notification channel.
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				notificationChannel.setLightColor(Color.GREEN);

				notificationChannel.setDescription("Channel description");

				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

				AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
				notificationChannel.setSound(soundUri, audioAttributes);

				notificationManager.createNotificationChannel(notificationChannel);
			}

			return new Notification.Builder(context, ANDROID_CHANNEL_ID);
		}
		else
		{
			// Before API 26 there are no channels, so priority and sound go on each builder
			// instead.
			return GetDeprecatedBuilder(context, soundUri);
		}
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder GetDeprecatedBuilder(Context context, Uri soundUri)
	{
		Notification.Builder builder = new Notification.Builder(context);
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setSound(soundUri);

		return builder;
	}
}
