// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
// The game's server is kept in memory: each leaderboard's best score per player and each
// achievement's steps per player, for as long as the process lives.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.Map;

public class Games
{
	public static final Scope SCOPE_GAMES = new Scope("games");

	/** leaderboard id, then player id, to the player's best score */
	static final Map<String, Map<String, Long>> s_Scores = new HashMap<>();
	/** achievement id, then player id, to the steps reached; an unlocked achievement holds 100 */
	static final Map<String, Map<String, Integer>> s_Achievements = new HashMap<>();

	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
	{
		return new AchievementsClient(account.getId());
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
	{
		return new LeaderboardsClient(account.getId());
	}
}
