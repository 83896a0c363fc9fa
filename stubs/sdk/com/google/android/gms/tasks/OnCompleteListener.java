// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T>
{
	void onComplete(Task<T> task);
}
