/*
 * MediaPlayer subclass that plays one asset. init sets the data source and registers the stream as
 * its own prepared listener, startPlay sets looping and prepares asynchronously, and onPrepared
 * starts playback once it is ready. Errors are logged, and m_bLoop keeps the looping choice for
 * MusicPlayer.
 */
package com.sydatro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class MusicStream extends MediaPlayer implements MediaPlayer.OnPreparedListener
{
	/**
	 * Stays true until startPlay sets the caller's choice.
	 */
	private boolean m_bLoop = true;

	MusicStream()
	{
	}

	public void init(AssetFileDescriptor afd)
	{
		try
		{
			super.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			super.setOnPreparedListener(this);
		}
		catch(Exception e)
		{
			NativeBridge.LogError("egMusicStream::init failed, error=" + e);
		}
	}

	public void startPlay(boolean loop)
	{
		try
		{
			m_bLoop = loop;
			setLooping(loop);
			// prepareAsync returns at once; playback begins in onPrepared.
			prepareAsync();
		}
		catch(Exception e)
		{
			NativeBridge.LogError("egMusicStream::startPlay failed, error=" + e);
		}
	}

	public void restartPlay()
	{
		try
		{
			if(isPlaying())
				pause();

			// Seeking to 0 before start makes this a restart from the beginning.
			seekTo(0);
			start();
		}
		catch(Exception e)
		{
			NativeBridge.LogError("egMusicStream::restartPlay failed, error=" + e);
		}
	}

	public void stopPlay()
	{
		try
		{
			// Pausing keeps the position and the resources; MusicPlayer releases them.
			pause();
		}
		catch(Exception e)
		{
			NativeBridge.LogError("egMusicStream::stopPlay failed, error=" + e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
	}

	public boolean isLoop()
	{
		return m_bLoop;
	}
}
