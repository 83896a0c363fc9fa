// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class Auth
{
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static class SignInApi
	{
		public GoogleSignInResult getSignInResultFromIntent(Intent data)
		{
			try
			{
				GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
				// Keeps no account, unlike the SDK's result.
				return new GoogleSignInResult(new Status(0, "Success", null));
			}
			catch(ApiException e)
			{
				return new GoogleSignInResult(new Status(e.getStatusCode(), e.getMessage(), null));
			}
		}
	}
}
