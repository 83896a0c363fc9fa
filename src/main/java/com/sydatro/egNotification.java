/*
 * Schedules alarm-driven notifications, shows them when the alarm fires, and cancels them.
 * scheduleNotification splits a packed string into id, text, action and sound, and
 * doScheduleNotification stores these as extras on a broadcast aimed at this receiver. It then
 * sets an RTC_WAKEUP alarm for that broadcast. When the alarm fires, onReceive builds and posts a
 * notification, but only if egApplication reports no visible activity. The hash code of the id
 * links scheduling and cancelling, because it is the PendingIntent request code in both, and the
 * id string itself becomes the notification tag.
 */
package com.sydatro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

public class egNotification extends BroadcastReceiver
{
	/**
	 * Read once from egNative when the class loads; it only decides whether the log calls run.
	 */
	private static final boolean DEBUG_MODE = egNative.GetDebugMode();
		
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egNotification::onReceive( )");
		
		// only pop a notification if we are not in an activity!
		
		try
		{
			if( ! egApplication.isActivityVisible() )
				doPopNotification(context, intent);
		}
		catch( Exception e )
		{
			// Any exception from reading the extras or posting the notification is logged here, so
			// the broadcast ends without throwing.
			egNative.LogError("egNotification::onReceive failed, error=" + e);
		}
	}

	private void doPopNotification(Context context, Intent intent)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egNotification::doPopNotification( )");

        Bundle bundle = intent.getExtras();
        
        // These keys are the ones doScheduleNotification writes into the bundle.
        String id = bundle.getString("alarm_id");
        String text = bundle.getString("alarm_message");
        String action = bundle.getString("alarm_action");
        String sound = bundle.getString("alarm_sound");

        // Only the text after the last dot is cut, so "~chime.ogg" becomes "~chime" and "a.b.ogg"
        // becomes "a.b".
        if( sound.contains(".") )
        {
        	sound = sound.substring(0, sound.lastIndexOf('.'));
        }
		
		// we use the package-name as the name unless it is overridden
        String package_name = context.getApplicationContext().getPackageName();

        String app_name = "??";
        // getIdentifier returns 0 when the package has no drawable named "icon".
        int notification_icon_id = context.getResources().getIdentifier("icon", "drawable", package_name);
        
        // the application name is looked up in the string-table
        int app_name_id = context.getResources().getIdentifier("app_name", "string", package_name); 
		// A result of 0 means there is no "app_name" string resource, so the package name becomes
		// the title.
		if( app_name_id != 0 )
        {
        	app_name = context.getResources().getString(app_name_id);
        }
		else
			app_name = package_name;

		Notification.Builder notificationBuilder = new Notification.Builder(context);

		notificationBuilder.setContentTitle(app_name);
		notificationBuilder.setTicker(text);
		notificationBuilder.setContentText( text );
		// On API 16 and later, BigTextStyle lets the expanded notification show all of the text
		// instead of a single line.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
			notificationBuilder.setStyle( new Notification.BigTextStyle().bigText(text));
		
		if( sound.length() > 0 )
		{
			try
			{
				if( ! sound.startsWith("~") )
				{
					notificationBuilder.setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) );
				}
				else
				{
					notificationBuilder.setSound( Uri.parse("android.resource://" + package_name + "/raw/" +sound) );
				}
			}
			catch( Exception e )
			{
			}
		}
		
		// Tapping the notification opens egActivity; request code 0 with no flags.
		PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, new Intent(context, egActivity.class), 0);
		notificationBuilder.setContentIntent(pendingIntent);
		
		notificationBuilder.setSmallIcon(notification_icon_id);
		
		notificationBuilder.setAutoCancel( true );
		
		Notification notification = notificationBuilder.build();
		// FLAG_AUTO_CANCEL is set again on the built notification next to setAutoCancel.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
        // A second notify with the same tag and id 0 replaces the notification already shown for
        // that alarm id.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // the id is used as the notification tag
		notificationManager.notify( id, 0, notification );
       
	}

	/**
	 * Expects four fields separated by the character with code 11: id, text, action and sound. It
	 * returns quietly if the separator is missing or there are too few fields. Exceptions are
	 * logged.
	 */
	public static void scheduleNotification( Context context, String packed_data, int seconds_after )
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egNotification::scheduleNotification( " + packed_data + " , " + seconds_after + " )");

		try 
		{
			String separator = String.valueOf((char)11);
			if( ! packed_data.contains(separator) )
			{
				if( DEBUG_MODE )
					egNative.LogMessage("egNotification::scheduleNotification() failed, separator not found!");

				return;
			}
		
	        // id, text, action, sound 
	        final String[] elements = packed_data.split(separator, -1);
	        // The -1 limit keeps trailing empty fields, so "a<sep>hi<sep><sep>" gives "a", "hi",
	        // "", "": four items, which is accepted. Any fields after the fourth are ignored.
	        if( elements.length < 4 )
	        {
				if( DEBUG_MODE )
					egNative.LogMessage("egNotification::scheduleNotification() failed, split only results in "+elements.length+" items.");

	        	return;
	        }

	        doScheduleNotification(context, elements[0], seconds_after, elements[1], elements[2], elements[3] );
		} 
		catch (Exception e) 
		{
			egNative.LogError("scheduleNotification failed, error=" + e);
		}
	}
	
	private static void doScheduleNotification( Context context, String id, int seconds_after, String text, String action, String sound )
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egNotification::doScheduleNotification(" + seconds_after + "," + text + "," + action + "," + sound + ")");

        // The fire time is now plus seconds_after; 60 gives one minute from now. A time already
        // passed is delivered by AlarmManager right away.
        Calendar cal = Calendar.getInstance();
        cal.add( Calendar.SECOND, seconds_after );

        Bundle bundle = new Bundle();
        bundle.putString("alarm_id", id);
        bundle.putString("alarm_message", text);
        bundle.putString("alarm_action", action);
        bundle.putString("alarm_sound", sound);

        Intent intent = new Intent( context, egNotification.class);
        intent.putExtras(bundle);
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        // use the hash code of the id as our request-code
        // so a new notification replaces an earlier one with the same id
        int intent_id = id.hashCode();
        
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with the same request code and swaps
        // in the new extras. set() with that PendingIntent then replaces its earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender); 
	}
	
	public static void cancelNotification( Context context, String id )
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egNotification::cancelNotification( " + id + " )");

		
		try 
		{
	        doCancelNotification( context, id );
		} 
		catch (Exception e) 
		{
			egNative.LogError("cancelNotification failed, error=" + e);
		}
	}
	
	private static void doCancelNotification( Context context, String id )
	{
        Intent intent = new Intent(context, egNotification.class);

        // use the hash code of the id as our request-code
        // this will cancel pending intents that have the given id!
        int intent_id = id.hashCode();
        
        // Extras take no part in PendingIntent matching. This bare intent to the same receiver,
        // with the same hash-code request code, therefore finds the one doScheduleNotification
        // created.
        PendingIntent pending_intent = PendingIntent.getBroadcast(context, intent_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel( pending_intent );
	}
}
