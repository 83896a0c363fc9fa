// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class Status
{
	private final int m_StatusCode;
	private final String m_StatusMessage;
	private final PendingIntent m_Resolution;

	public Status(int statusCode, String statusMessage, PendingIntent resolution)
	{
		m_StatusCode = statusCode;
		m_StatusMessage = statusMessage;
		m_Resolution = resolution;
	}

	public int getStatusCode()
	{
		return m_StatusCode;
	}

	public String getStatusMessage()
	{
		return m_StatusMessage;
	}

	public boolean hasResolution()
	{
		return m_Resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		// No resolution throws NullPointerException here; Play services does nothing.
		activity.startIntentSenderForResult(m_Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
