// Stand-in for Google Play services (sign-in, games, tasks), which no registry here serves: only the
// members the game services plugin calls.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore
{
	private final long m_RawScore;

	public LeaderboardScore(long rawScore)
	{
		m_RawScore = rawScore;
	}

	public long getRawScore()
	{
		return m_RawScore;
	}
}
