// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult
{
	private final Status m_Status;

	public GoogleSignInResult(Status status)
	{
		m_Status = status;
	}

	public Status getStatus()
	{
		return m_Status;
	}
}
