// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient
{
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

	private final String m_PlayerId;

	LeaderboardsClient(String playerId)
	{
		m_PlayerId = playerId;
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		return Task.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId)
	{
		return Task.forResult(new Intent(ACTION_SHOW_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
	}

	/** Keeps the player's best score. */
	public void submitScore(String leaderboardId, long score)
	{
		synchronized(Games.s_Scores)
		{
			Map<String, Long> players = Games.s_Scores.computeIfAbsent(leaderboardId, key -> new HashMap<>());
			// Higher always wins here; a Play Games leaderboard may rank lower scores as better.
			players.put(m_PlayerId, Math.max(players.getOrDefault(m_PlayerId, Long.MIN_VALUE), score));
		}
	}

	/** The best scores of all time, highest first; the span and collection are those the game asks for. */
	public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		// Span and collection are ignored here; Play services filters by them.
		List<LeaderboardScore> scores = new ArrayList<>();
		synchronized(Games.s_Scores)
		{
			List<Long> values = new ArrayList<>(Games.s_Scores.getOrDefault(leaderboardId, new HashMap<>()).values());
			values.sort((a, b) -> Long.compare(b, a));
			for(Long value : values.subList(0, Math.min(maxResults, values.size())))
				scores.add(new LeaderboardScore(value));
		}
		return Task.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(scores))));
	}

	/** The player's best score, or no data when the player has none. */
	public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection)
	{
		Long score;
		synchronized(Games.s_Scores)
		{
			score = Games.s_Scores.getOrDefault(leaderboardId, new HashMap<>()).get(m_PlayerId);
		}
		return Task.forResult(new AnnotatedData<>(score == null ? null : new LeaderboardScore(score)));
	}

	public static class LeaderboardScores
	{
		private final LeaderboardScoreBuffer m_Scores;

		LeaderboardScores(LeaderboardScoreBuffer scores)
		{
			m_Scores = scores;
		}

		public LeaderboardScoreBuffer getScores()
		{
			return m_Scores;
		}
	}
}
