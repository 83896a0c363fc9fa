// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
	private final String m_Id;

	GoogleSignInAccount(String id)
	{
		m_Id = id;
	}

	public String getId()
	{
		return m_Id;
	}
}
