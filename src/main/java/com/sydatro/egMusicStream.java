/*
 * MediaPlayer that plays one region of an asset file: init sets the data source and registers the
 * object as its own prepared listener, startPlay sets looping and prepares asynchronously, and
 * onPrepared starts playback. init must run before startPlay; a call in the wrong player state
 * throws inside MediaPlayer and is only logged.
 */
package com.sydatro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class egMusicStream extends MediaPlayer implements MediaPlayer.OnPreparedListener  {

    /**
     * Stays true until startPlay sets it; egMusicPlayer reads it to decide what pausing and
     * resuming do.
     */
    private boolean m_bLoop = true;

    public void init(AssetFileDescriptor file_descriptor)
    {
        try
        {
            setDataSource(file_descriptor.getFileDescriptor(), file_descriptor.getStartOffset(), file_descriptor.getLength());
            setOnPreparedListener(this);
        }
        catch (Exception e)
        {
            egNative.LogError("egMusicStream::init failed, error="+e);
        }
    }

    public void startPlay(boolean loop)
    {
        try
        {
            m_bLoop = loop;
            setLooping(loop);
            // Returns at once; sound starts only when onPrepared runs.
            prepareAsync();
        }
        catch (Exception e)
        {
            egNative.LogError("egMusicStream::startPlay failed, error="+e);
        }
    }

    public void restartPlay()
    {
        try
        {
            if (isPlaying())
            {
                pause();
            }
            // Rewinding before start replays from the beginning whether the stream was playing,
            // paused or had finished.
            seekTo(0);
            start();
        }
        catch (Exception e)
        {
            egNative.LogError("egMusicStream::restartPlay failed, error="+e);
        }
    }

    public void stopPlay()
    {
        try
        {
            // pause rather than stop keeps the player prepared, so restartPlay can start it again
            // without preparing.
            pause();
        }
        catch (Exception e)
        {
            egNative.LogError("egMusicStream::stopPlay failed, error="+e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        player.start();
    }

    public boolean isLoop()
    {
        return m_bLoop;
    }
}
