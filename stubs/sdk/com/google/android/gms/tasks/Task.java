// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
// A task here is complete when it is made: listeners run at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T>
{
	private final T m_Result;
	private final Exception m_Exception;

	private Task(T result, Exception exception)
	{
		m_Result = result;
		m_Exception = exception;
	}

	public static <T> Task<T> forResult(T result)
	{
		return new Task<>(result, null);
	}

	public static <T> Task<T> forException(Exception exception)
	{
		return new Task<>(null, exception);
	}

	public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener)
	{
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful()
	{
		return m_Exception == null;
	}

	public T getResult()
	{
		// A failed task throws IllegalStateException here; Play services throws
		// RuntimeExecutionException.
		if(m_Exception != null)
			throw new IllegalStateException(m_Exception);

		return m_Result;
	}

	public <X extends Throwable> T getResult(Class<X> exceptionType) throws X
	{
		if(exceptionType.isInstance(m_Exception))
			throw exceptionType.cast(m_Exception);

		return getResult();
	}

	public Exception getException()
	{
		return m_Exception;
	}
}
