/*
 * Keeps at most one egMusicStream per asset file name and drives them from native music commands
 * and the activity's pause and resume. startMusic replays a known file from the start or opens the
 * asset and starts a new stream; stopMusic drops one file. On pause, looping streams are only
 * paused and the rest are released; on resume, only looping streams play again. stopAllMusic
 * releases and forgets them all.
 */
package com.sydatro;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class egMusicPlayer {

    /**
     * Keyed by asset path, so starting the same file twice reuses one player.
     */
    private Map<String, egMusicStream> m_Players = new HashMap<String, egMusicStream>();

    public egMusicPlayer()
    {
    }

    public void startMusic(Activity activity, String filename, boolean loop)
    {
        try
        {
            if (m_Players.containsKey(filename))
            {
                egMusicStream mp = m_Players.get(filename);
                // The loop flag is ignored for a stream that already exists; it keeps the setting
                // from its first start.
                mp.restartPlay();
            }
            else
            {
                AssetFileDescriptor afd = activity.getAssets().openFd(filename);
                egMusicStream mp = new egMusicStream();
                mp.init(afd);
                // The descriptor can be closed once init has handed its file region to
                // setDataSource; playback begins later, when the asynchronous prepare completes.
                afd.close();
                mp.startPlay(loop);
                m_Players.put(filename, mp);
            }
        }
        catch (Exception e)
        {
            egNative.LogError("startMusic failed, error=" + e);
        }
    }

    public void stopMusic(String filename)
    {
        try
        {
            if (m_Players.containsKey(filename))
            {
                egMusicStream mp = m_Players.get(filename);
                mp.stopPlay();
                // The stream is paused, removed from the map and released.
                m_Players.remove(filename).release();
            }
        }
        catch (Exception e)
        {
            egNative.LogError("startMusic failed, error=" + e);
        }
    }

    public void pauseAllMusic()
    {
        Iterator<Map.Entry<String, egMusicStream>> it = m_Players.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, egMusicStream> entry = it.next();
            egMusicStream mp = entry.getValue();
            // Non-looping streams are released and removed here, so resumeAllMusic never replays a
            // finished sound effect; looping ones stay in the map, only paused.
            if (!mp.isLoop())
            {
                mp.stopPlay();
                mp.release();
                it.remove();
            }
            else
            {
                mp.stopPlay();
            }
        }
    }

    public void resumeAllMusic()
    {
        for (Map.Entry<String, egMusicStream> entry : m_Players.entrySet()) {
            egMusicStream mp = entry.getValue();
            if (mp.isLoop())
            {
                // restartPlay seeks to 0, so resumed music starts from the beginning, not where it
                // was paused.
                mp.restartPlay();
            }
        }
    }

    public void stopAllMusic()
    {
        try
        {
            for (Map.Entry<String, egMusicStream> entry : m_Players.entrySet()) {
                egMusicStream mp = entry.getValue();
                mp.release();
            }
            m_Players.clear();
        }
        catch (Exception e)
        {
            egNative.LogError("stopAllMusic failed, error=" + e);
        }
    }

}
