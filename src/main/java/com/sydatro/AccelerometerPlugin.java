/*
 * Turns accelerometer readings on and off when the native side asks, and forwards each reading to
 * NativeBridge.ReportAccelerometer. Two flags hold the state: m_bRequested records what the native
 * side asked for, and m_bActive records whether a listener is really registered with the
 * SensorManager. Pause and stop always unregister, while start and resume re-register only if a
 * request is still standing. A backgrounded activity therefore stops reporting and picks up again
 * when it returns. Start and stop can be called repeatedly because m_bActive turns extra calls
 * into no-ops.
 */
package com.sydatro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerPlugin extends BasePlugin implements SensorEventListener
{
	/**
	 * Set by the start command and cleared only by the stop command, so it outlives pause and stop
	 * and tells resume whether to re-register.
	 */
	private boolean m_bRequested;
	/**
	 * True only after registerListener has run; guards against registering twice or unregistering
	 * when nothing is registered.
	 */
	private boolean m_bActive = false;

	public AccelerometerPlugin()
	{
		registerCommand(NativeBridge.CF_OS_COMMAND_START_ACCELEROMETER);
		registerCommand(NativeBridge.CF_OS_COMMAND_STOP_ACCELEROMETER);
	}

	@Override
	public void OnActivityCreate(BaseActivity activity)
	{
	}

	@Override
	public void OnActivityDestroy(BaseActivity activity)
	{
	}

	@Override
	public void OnActivityStart(BaseActivity activity)
	{
		if(m_bRequested)
			startAccelerometer(activity);
	}

	@Override
	public void OnActivityStop(BaseActivity activity)
	{
		stopAccelerometer(activity);
	}

	@Override
	public void OnActivityPause(BaseActivity activity)
	{
		// Unregisters but leaves m_bRequested untouched, so OnActivityResume can restart the
		// readings.
		stopAccelerometer(activity);
	}

	@Override
	public void OnActivityResume(BaseActivity activity)
	{
		if(m_bRequested)
			startAccelerometer(activity);
	}

	@Override
	public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
	{
	}

	@Override
	public boolean OnCommand(BaseActivity activity, int ID, String s, int param)
	{
		// Command 90: start accelerometer updates
		if(ID == NativeBridge.CF_OS_COMMAND_START_ACCELEROMETER)
		{
			m_bRequested = true;
			startAccelerometer(activity);
			return true;
		}

		// Command 91: stop accelerometer updates
		if(ID == NativeBridge.CF_OS_COMMAND_STOP_ACCELEROMETER)
		{
			m_bRequested = false;
			stopAccelerometer(activity);
			return true;
		}

		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Passes the x, y and z values in that order.
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			NativeBridge.ReportAccelerometer(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i)
	{
	}

	private void startAccelerometer(BaseActivity activity)
	{
		if(m_bActive)
			return;

		try
		{
			SensorManager sClient = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			// A missing service or sensor returns quietly with m_bActive still false, so a later
			// start tries again.
			if(sClient == null)
				return;

			Sensor sensor = sClient.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(sensor == null)
				return;

			sClient.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			m_bActive = true;
		}
		catch(Exception error)
		{
			NativeBridge.LogError("startAccelerometer( ) failed: " + error);
		}
	}

	private void stopAccelerometer(BaseActivity activity)
	{
		if(!m_bActive)
			return;

		try
		{
			SensorManager sClient = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			if(sClient == null)
				return;

			// unregisterListener(this) drops this listener from every sensor it was registered
			// for.
			sClient.unregisterListener(this);
			m_bActive = false;
		}
		catch(Exception error)
		{
			NativeBridge.LogError("stopAccelerometer( ) failed: " + error);
		}
	}
}
