// The start: runs the program under Robolectric, the host of this layer here. It binds the store
// for the billing BIND intent, gives the device an accelerometer and a media player, launches
// egActivity, then plays the engine: each line on stdin is one call the engine makes into
// NativeBridge, as name|argument|..., for example executeCommand|70|hello|0. What the engine is
// told is printed by EngineShadow; what the app shows (screens, notifications) is printed here. At
// the end of input the activity is paused, stopped and destroyed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.sydatro.NativeBridge;
import com.sydatro.egActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

public class Start
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Run.class);
		for(Failure failure : result.getFailures())
			System.out.println("failed: " + failure.getTrace());
		// Robolectric's main thread never ends by itself.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The device the program runs on: the store bound for the billing BIND intent, selling
	 * "gold" for $0.99 and "gem" for $1.99, an accelerometer, and a media player that plays any
	 * data source for a minute; the engine and GL threads of earlier runs in this process are
	 * done with.
	 */
	public static Store prepareDevice()
	{
		EngineShadow.reset();
		GLThreadShadow.reset();
		Application app = RuntimeEnvironment.getApplication();
		Map<String, Long> catalogue = new LinkedHashMap<>();
		catalogue.put("gold", 990000L);
		catalogue.put("gem", 1990000L);
		Store store = new Store(app, "USD", catalogue);
		Intent bind = new Intent(Store.ACTION_BIND).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", Store.class.getName()), store);

		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return store;
	}

	/** Lets the main looper and the app's own threads run for about the given time. */
	public static void settle(long millis) throws InterruptedException
	{
		for(long waited = 0; waited < millis; waited += 10)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run
	{
		@Test
		public void play() throws Exception
		{
			prepareDevice();
			ActivityController<egActivity> controller = Robolectric.buildActivity(egActivity.class).setup();
			settle(200);
			show(controller.get());

			BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while((line = input.readLine()) != null)
			{
				if(line.isEmpty())
					continue;

				// The engine calls in from a thread of its own.
				String[] call = line.split("\\|", -1);
				Thread engine = new Thread(() -> System.out.println(perform(call)), "engine");
				engine.start();
				engine.join();
				settle(300);
				show(controller.get());
			}

			controller.pause().stop().destroy();
			System.out.println("frames rendered: " + EngineShadow.frames());
		}
	}

	private static String perform(String[] call)
	{
		try
		{
			switch(call[0])
			{
				case "executeCommand":
					NativeBridge.executeCommand(Integer.parseInt(call[1]), call[2], Integer.parseInt(call[3]));
					return "> executeCommand(" + call[1] + ", \"" + call[2] + "\", " + call[3] + ")";
				case "startMusic":
					NativeBridge.startMusic(call[1], Boolean.parseBoolean(call[2]));
					return "> startMusic(\"" + call[1] + "\", " + Boolean.parseBoolean(call[2]) + ")";
				case "stopMusic":
					NativeBridge.stopMusic(call[1]);
					return "> stopMusic(\"" + call[1] + "\")";
				case "loadResource":
					byte[] bytes = NativeBridge.loadResource(call[1]);
					return "> loadResource(\"" + call[1] + "\") = " + (bytes == null ? "null" : bytes.length + " bytes");
				case "getAppPath":
					return "> getAppPath(\"" + call[1] + "\") = " + NativeBridge.getAppPath(call[1]);
				case "getLocale":
					return "> getLocale() = " + NativeBridge.getLocale();
				case "setSecureValue":
					NativeBridge.setSecureValue(call[1], call[2]);
					return "> setSecureValue(\"" + call[1] + "\", \"" + call[2] + "\")";
				case "getSecureValue":
					return "> getSecureValue(\"" + call[1] + "\") = \"" + NativeBridge.getSecureValue(call[1]) + "\"";
				case "quitApp":
					NativeBridge.quitApp();
					return "> quitApp()";
				default:
					return "unknown call: " + String.join("|", call);
			}
		}
		catch(RuntimeException e)
		{
			return "bad call " + String.join("|", call) + ": " + e;
		}
	}

	/** Prints the screens the app started, fires the alarms that are due and prints the notifications posted. */
	private static void show(egActivity activity) throws InterruptedException
	{
		Intent started;
		while((started = shadowOf(activity).getNextStartedActivity()) != null)
		{
			Intent shown = started.hasExtra(Intent.EXTRA_INTENT) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
			System.out.println("app: screen " + started.getAction() + " " + (shown.getDataString() != null ? shown.getDataString() : shown.getStringExtra(Intent.EXTRA_TEXT)));
		}
		if(activity.isFinishing())
			System.out.println("app: finishing");

		ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		while(alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().getTriggerAtMs() <= System.currentTimeMillis())
		{
			try
			{
				alarms.getNextScheduledAlarm().operation.send();
			}
			catch(android.app.PendingIntent.CanceledException e)
			{
				System.out.println("app: alarm cancelled");
			}
		}
		settle(50);

		NotificationManager notifications = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for(android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications())
		{
			Notification notification = posted.getNotification();
			System.out.println("app: notification " + posted.getTag() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			notifications.cancel(posted.getTag(), posted.getId());
		}
	}
}
