// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	/**
	 * Unlocks at 100 steps here, not at each achievement's own step total.
	 */
	private static final int UNLOCKED = 100;

	private final String m_PlayerId;

	AchievementsClient(String playerId)
	{
		m_PlayerId = playerId;
	}

	public Task<Intent> getAchievementsIntent()
	{
		return Task.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
	}

	/** Steps only rise; answers whether the achievement is unlocked. */
	public Task<Boolean> setStepsImmediate(String id, int numSteps)
	{
		synchronized(Games.s_Achievements)
		{
			Map<String, Integer> players = Games.s_Achievements.computeIfAbsent(id, key -> new HashMap<>());
			int steps = Math.max(players.getOrDefault(m_PlayerId, 0), numSteps);
			players.put(m_PlayerId, steps);
			return Task.forResult(steps >= UNLOCKED);
		}
	}

	public Task<Void> unlockImmediate(String id)
	{
		setStepsImmediate(id, UNLOCKED);
		return Task.forResult(null);
	}
}
