// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
	private final Status m_Status;

	public ApiException(Status status)
	{
		super(status.getStatusCode() + ": " + status.getStatusMessage());
		m_Status = status;
	}

	public int getStatusCode()
	{
		return m_Status.getStatusCode();
	}
}
