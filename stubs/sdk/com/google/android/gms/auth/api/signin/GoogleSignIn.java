// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
// The device keeps the signed-in account in the app's preferences, as the real service does; the
// sign-in screen is the only way in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	static final String EXTRA_ACCOUNT = "googleSignInAccount";
	static final int SIGN_IN_REQUIRED = 4;
	static final int SIGN_IN_CANCELLED = 12501;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		// The options are ignored here, while the SDK requests what they ask for.
		return new GoogleSignInClient(activity);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		String id = preferences(context).getString(EXTRA_ACCOUNT, null);
		return id == null ? null : new GoogleSignInAccount(id);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if(id == null)
			return Task.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled", null)));

		return Task.forResult(new GoogleSignInAccount(id));
	}

	/**
	 * The sign-in screen: the player picks the account, which is signed in, and the screen's
	 * result data is returned for the caller's onActivityResult.
	 */
	public static Intent signInScreenResult(Context context, String accountID)
	{
		preferences(context).edit().putString(EXTRA_ACCOUNT, accountID).commit();
		return new Intent().putExtra(EXTRA_ACCOUNT, accountID);
	}

	static void signOut(Context context)
	{
		preferences(context).edit().remove(EXTRA_ACCOUNT).commit();
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
	}
}
