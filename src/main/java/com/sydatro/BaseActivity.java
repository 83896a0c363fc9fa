/*
 * Abstract activity that hosts a RenderView, a MusicPlayer and a list of plugins, and relays each
 * lifecycle event, activity result and command to every plugin in registration order. Plugins are
 * registered before the render view and layout are built, so their commands and layout hooks are
 * already in place. Sound is muted when the activity pauses or stops, and unmuted only when it is
 * both resumed and focused, as tracked by m_bPaused and m_bFocused. Each mute or unmute also posts
 * a message to the native side. onDestroy closes the native bridge and then ends the whole
 * process.
 */
package com.sydatro;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends Activity
{
	/**
	 * Plugins in registration order; every relay loop walks this order.
	 */
	private List<BasePlugin> m_Plugins;
	/**
	 * Union of the command IDs of all registered plugins; duplicates are kept.
	 */
	private List<Integer> m_SupportedCommands;

	private RenderView m_RenderView;
	private FrameLayout m_MainLayout;
	private MusicPlayer m_MusicPlayer;
	/**
	 * Next ID handed out by reserveRequestID, starting at 1000.
	 */
	private int m_RequestIDCounter;

	private boolean m_bFocused;
	private boolean m_bPaused;

	public BaseActivity()
	{
		m_Plugins = new ArrayList<>();
		m_SupportedCommands = new ArrayList<>();
		m_RequestIDCounter = 1000;
		// Starts out focused so the first onResume unmutes without waiting for a focus event.
		m_bFocused = true;
		m_bPaused = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		NativeBridge.init(this);
		// Must run before initMainLayout, which calls each registered plugin's PrepareLayout.
		initPlugins();

		super.onCreate(savedInstanceState);

		// The render view must exist before initMainLayout adds it to the layout.
		m_RenderView = initRenderView();
		m_MainLayout = initMainLayout();

		if(m_MusicPlayer == null)
		{
			m_MusicPlayer = new MusicPlayer();
		}

		for(BasePlugin plugin : m_Plugins)
			plugin.OnActivityCreate(this);

		setContentView(m_MainLayout);

		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy()
	{
		for(BasePlugin plugin : m_Plugins)
			plugin.OnActivityDestroy(this);

		muteSound();

		super.onDestroy();

		if(m_RenderView != null)
		{
			// Waits for the render view to shut down before the native bridge is closed.
			m_RenderView.WaitShutdown();
			m_RenderView = null;
		}

	    NativeBridge.close();

		// Ends the whole process, so nothing outlives the activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		for(BasePlugin plugin : m_Plugins)
			plugin.OnActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		for(BasePlugin plugin : m_Plugins)
			plugin.OnActivityStop(this);

		// m_bPaused stops onPause followed by onStop from muting twice.
		if(!m_bPaused)
		{
			muteSound();
			m_bPaused = true;
		}

		super.onStop();
	}

	@Override
	protected void onPause()
	{
		for(BasePlugin plugin : m_Plugins)
			plugin.OnActivityPause(this);

		NativeBridge.RenderPause();

		if(!m_bPaused)
		{
			muteSound();
			m_bPaused = true;
		}

		m_RenderView.onPause();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		m_RenderView.onResume();

		m_bPaused = false;
		// If the window is not focused yet, onWindowFocusChanged(true) unmutes later instead.
		if(m_bFocused)
		{
			unmuteSound();
		}

		for(BasePlugin plugin : m_Plugins)
			plugin.OnActivityResume(this);

		NativeBridge.RenderResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		for(BasePlugin plugin : m_Plugins)
			plugin.OnActivityWindowFocusChanged(this, hasFocus);

		m_bFocused = hasFocus;
		// Gaining focus while paused leaves sound muted until onResume.
		if(m_bFocused && !m_bPaused)
		{
			unmuteSound();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		for(BasePlugin plugin : m_Plugins)
			plugin.OnChildActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(m_RenderView == null)
			return false;

		return m_RenderView.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(m_RenderView == null)
			return false;

		return m_RenderView.onKeyDown(keyCode, event);
	}

	void muteSound()
	{
		if(m_MusicPlayer != null)
		{
			m_MusicPlayer.pauseAllMusic();
		}

		// Message 5: music paused
		NativeBridge.PostMessage(NativeBridge.CF_GAME_MESSAGE_MUTE, "", 0);
	}

	void unmuteSound()
	{
		if(m_MusicPlayer != null)
		{
			m_MusicPlayer.resumeAllMusic();
		}

		// Message 6: music resumed
		NativeBridge.PostMessage(NativeBridge.CF_GAME_MESSAGE_UNMUTE, "", 0);
	}

	void startMusic(String file, boolean loop)
	{
		if (m_MusicPlayer != null)
			m_MusicPlayer.startMusic(this, file, loop);
	}

	void stopMusic(String file)
	{
		if (m_MusicPlayer != null)
			m_MusicPlayer.stopMusic(file);
	}

	protected void initPlugins()
	{
		// Append the default plugin set
		registerPlugin(new FullScreenPlugin());
		registerPlugin(new AccelerometerPlugin());
		registerPlugin(new CommonPlugin());
	}

	public int reserveRequestID()
	{
		// Post-increment returns the current value, so the first call gives 1000 and the next
		// gives 1001.
		return m_RequestIDCounter++;
	}

	public boolean isCommandSupported(int ID)
	{
		for(Integer id : m_SupportedCommands)
		{
			// The Integer is unboxed, so IDs compare by value.
			if(id == ID)
				return true;
		}

		return false;
	}

	public void pluginCommand(int cmdId, String s1, int arg2)
	{
		boolean isProcessed = false;
		// Every plugin sees the command even after one has handled it; an error is logged only if
		// none returned true.
		for(BasePlugin plugin : m_Plugins)
		{
			if(plugin.OnCommand(this, cmdId, s1, arg2))
			{
				isProcessed = true;
			}
		}

		if(!isProcessed)
		{
    		NativeBridge.LogError("Command " + cmdId + " not processed by any plugin.");
		}
	}
	
	protected void registerPlugin(BasePlugin plugin)
	{
		m_Plugins.add(plugin);
		// Commands are copied at registration, so a command a plugin registers afterwards is not
		// listed.
		plugin.RegisterSupportedCommands(m_SupportedCommands);
	}

	protected RenderView initRenderView()
	{
		return new RenderView(getApplication(), false, 16, 8);
	}

	protected FrameLayout initMainLayout()
	{
		// Create the mainLayout
		FrameLayout layout = new FrameLayout(getApplicationContext());
		// The render view is the first child, so views that plugins add in PrepareLayout sit above
		// it.
		layout.addView(m_RenderView);
		
		// Allow plugins to modify the layout before the view is shown
		for(BasePlugin plugin : m_Plugins)
			plugin.PrepareLayout(this, layout);

		return layout;
	}

	protected FrameLayout getMainLayout()
	{
		return m_MainLayout;
	}
}
