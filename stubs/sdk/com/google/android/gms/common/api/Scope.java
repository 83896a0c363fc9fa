// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.common.api;

public class Scope
{
	private final String m_Uri;

	public Scope(String uri)
	{
		m_Uri = uri;
	}

	@Override
	public String toString()
	{
		return m_Uri;
	}
}
