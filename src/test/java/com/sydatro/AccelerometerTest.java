/*
 * Checks that the accelerometer has a listener only while the engine has asked for readings and
 * the activity is in the foreground, and that each reading reaches the engine as one call.
 * Host.launch builds the activity, Host.command sends commands 90 and 91 and idles the main
 * looper, and EngineShadow records engine calls as strings. Each test saves the call count first
 * and compares only the later calls. A device without the sensor must register nothing and log no
 * error.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

import standin.EngineShadow;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest
{
	@Test
	public void readingsReachTheEngineWhileRequestedAndInTheForeground() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		SensorManager sensors = (SensorManager)controller.get().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager device = shadowOf(sensors);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Command 90 asks for readings, and exactly one listener must follow.
		Host.command(90, "", 0);
		assertEquals(1, device.getListeners().size());
		int count = EngineShadow.calls().size();
		// The three axis values reach the engine unchanged, in one ReportAccelerometer call.
		device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 9.5f}).build());
		assertEquals(Arrays.asList("ReportAccelerometer(1.0, 2.0, 9.5)"), Host.callsAfter(count));

		// Pause drops the listener, and resume brings it back because readings are still
		// requested.
		controller.pause();
		assertEquals(0, device.getListeners().size());
		controller.resume();
		assertEquals(1, device.getListeners().size());

		// After command 91 no listener remains, and a pause and resume must not add one.
		Host.command(91, "", 0);
		assertEquals(0, device.getListeners().size());
		controller.pause().resume();
		assertEquals(0, device.getListeners().size());
		controller.pause().stop().destroy();
	}

	@Test
	public void aDeviceWithoutTheSensorReportsNothing() throws InterruptedException
	{
		ActivityController<egActivity> controller = Host.launch();
		SensorManager sensors = (SensorManager)controller.get().getSystemService(Context.SENSOR_SERVICE);
		// With the default accelerometer removed, command 90 and a resume must register nothing
		// and log no error.
		shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

		int count = EngineShadow.calls().size();
		Host.command(90, "", 0);
		controller.pause().resume();

		assertEquals(0, shadowOf(sensors).getListeners().size());
		assertTrue(Host.callsAfter(count).stream().noneMatch(call -> call.startsWith("LogError")));
		controller.pause().stop().destroy();
	}
}
