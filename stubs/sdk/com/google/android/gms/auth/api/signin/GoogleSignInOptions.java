// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions
{
	/**
	 * Empty here; Play services' version requests a games scope.
	 */
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>());

	private final List<Scope> m_Scopes;

	private GoogleSignInOptions(List<Scope> scopes)
	{
		m_Scopes = scopes;
	}

	public static class Builder
	{
		private final List<Scope> m_Scopes;

		public Builder(GoogleSignInOptions options)
		{
			m_Scopes = new ArrayList<>(options.m_Scopes);
		}

		public Builder requestScopes(Scope scope, Scope... scopes)
		{
			m_Scopes.add(scope);
			m_Scopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions(new ArrayList<>(m_Scopes));
		}
	}
}
