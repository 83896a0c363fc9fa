package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	private ActivityController<egActivity> m_Controller;
	private ShadowAlarmManager m_Alarms;
	private NotificationManager m_Notifications;

	@Before
	public void launch() throws InterruptedException
	{
		m_Controller = Host.launch();
		m_Alarms = shadowOf((AlarmManager)m_Controller.get().getSystemService(Context.ALARM_SERVICE));
		m_Notifications = (NotificationManager)m_Controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void close()
	{
		m_Controller.pause().stop().destroy();
	}

	@Test
	public void aScheduledNotificationIsPostedWhenItsAlarmFires() throws Exception
	{
		long before = Calendar.getInstance().getTimeInMillis();
		Host.command(40, "day1\u000BCome back!\u000Bopen\u000Bding.ogg", 60);
		long after = Calendar.getInstance().getTimeInMillis();

		ShadowAlarmManager.ScheduledAlarm alarm = m_Alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);

		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = shadowOf(m_Notifications).getNotification("day1", 0);
		assertEquals("Sydatro", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		assertEquals("sydatro_notifications", notification.getChannelId());
		assertEquals("android.resource://com.sydatro/raw/ding", m_Notifications.getNotificationChannel("sydatro_notifications").getSound().toString());
	}

	@Test
	public void aCancelledNotificationNeverFires()
	{
		Host.command(40, "day1\u000BCome back!", 60);
		Host.command(41, "day1", 0);

		assertNull(m_Alarms.peekNextScheduledAlarm());
	}

	@Test
	public void dataWithoutTheSeparatorSchedulesNothing()
	{
		Host.command(40, "day1 Come back!", 60);

		assertNull(m_Alarms.peekNextScheduledAlarm());
	}
}
