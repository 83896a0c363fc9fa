/*
 * Keeps one MusicStream per asset path in a map, creating it on the first start and restarting it
 * on later starts of the same path. pauseAllMusic releases and drops non-looping streams but only
 * pauses looping ones, and resumeAllMusic restarts just the looping ones. Failures are logged, not
 * thrown.
 */
package com.sydatro;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MusicPlayer
{
	/**
	 * Keyed by asset path; an entry lasts until stopMusic, stopAllMusic, or pauseAllMusic for a
	 * non-looping stream.
	 */
	private Map<String, MusicStream> m_Players;

	MusicPlayer()
	{
		m_Players = new HashMap<>();
	}

	public void startMusic(Activity activity, String file, boolean loop)
	{
		try
		{
			if(m_Players.containsKey(file))
			{
				// An existing stream restarts from the beginning, and the loop argument is ignored
				// for it.
				m_Players.get(file).restartPlay();
			}
			else
			{
				AssetFileDescriptor afd = activity.getAssets().openFd(file);
				MusicStream player = new MusicStream();
				player.init(afd);
				// The descriptor is closed right after setDataSource, before playback starts.
				afd.close();
				player.startPlay(loop);
				// Stored only after a successful openFd; if openFd throws, nothing enters the map.
				m_Players.put(file, player);
			}
		}
		catch(Exception e)
		{
			NativeBridge.LogError("startMusic failed, error=" + e);
		}
	}

	public void stopMusic(String file)
	{
		try
		{
			if(!m_Players.containsKey(file))
				return;

			m_Players.get(file).stopPlay();
			// The stream is paused, dropped from the map and released.
			m_Players.remove(file).release();
		}
		catch(Exception e)
		{
			NativeBridge.LogError("startMusic failed, error=" + e);
		}
	}

	public void pauseAllMusic()
	{
		Iterator<Map.Entry<String, MusicStream>> iter = m_Players.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, MusicStream> entry = iter.next();
			MusicStream player = entry.getValue();
			if(!player.isLoop())
			{
				player.stopPlay();
				player.release();
				iter.remove();
			}
			else
			{
				player.stopPlay();
			}
		}
	}

	public void resumeAllMusic()
	{
		for(Map.Entry<String, MusicStream> entry : m_Players.entrySet())
		{
			MusicStream player = entry.getValue();
			if(player.isLoop())
			{
				// Restarts from the beginning, not from the paused position.
				player.restartPlay();
			}
		}
	}

	public void stopAllMusic()
	{
		try
		{
			for(Map.Entry<String, MusicStream> entry : m_Players.entrySet())
			{
				MusicStream player = entry.getValue();
				// Each stream is released without pausing first, and the map is cleared
				// afterwards.
				player.release();
			}

			m_Players.clear();
		}
		catch(Exception error)
		{
			NativeBridge.LogError("stopAllMusic failed, error=" + error);
		}
	}
}
