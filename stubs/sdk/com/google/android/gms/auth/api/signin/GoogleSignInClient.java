// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
	private final Activity m_Activity;

	GoogleSignInClient(Activity activity)
	{
		m_Activity = activity;
	}

	public Intent getSignInIntent()
	{
		return new Intent(GoogleSignIn.ACTION_SIGN_IN);
	}

	public Task<GoogleSignInAccount> silentSignIn()
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_Activity);
		if(account == null)
			return Task.forException(new ApiException(new Status(GoogleSignIn.SIGN_IN_REQUIRED, "Sign in required", null)));

		return Task.forResult(account);
	}

	public Task<Void> signOut()
	{
		GoogleSignIn.signOut(m_Activity);
		return Task.forResult(null);
	}
}
