// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.games;

public class AnnotatedData<T>
{
	private final T m_Data;

	AnnotatedData(T data)
	{
		m_Data = data;
	}

	public T get()
	{
		return m_Data;
	}
}
