// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardScoreBuffer
{
	private List<LeaderboardScore> m_Scores;

	public LeaderboardScoreBuffer(List<LeaderboardScore> scores)
	{
		m_Scores = new ArrayList<>(scores);
	}

	public LeaderboardScore get(int index)
	{
		return m_Scores.get(index);
	}

	public void release()
	{
		m_Scores = new ArrayList<>();
	}
}
