/*
 * Base class for activity plugins: every hook is an empty default for subclasses to override, and
 * OnCommand reports a command as unhandled. Subclasses declare their command IDs with
 * registerCommand in their constructors, and BaseActivity.registerPlugin copies them into its
 * supported list.
 */
package com.sydatro;

import android.content.Intent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BasePlugin
{	
	/**
	 * Created on the first registerCommand call; null means the plugin registered no commands.
	 */
	private List<Integer> m_SupportedCommands;

	/**
	 * Read once, when the class is loaded.
	 */
	protected static boolean DEBUG_MODE = NativeBridge.GetDebugMode();
	
	public void OnActivityCreate(BaseActivity activity)
	{	
	}
	
	public void OnActivityDestroy(BaseActivity activity)
	{
	}
	
	public void OnActivityStart(BaseActivity activity)
	{	
	}
	
	public void OnActivityStop(BaseActivity activity)
	{	
	}
	
	public void OnActivityPause(BaseActivity activity)
	{
	}
	
	public void OnActivityResume(BaseActivity activity)
	{
	}

	public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
	{
	}
	
	public void OnChildActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data)
	{	
	}

	public boolean OnCommand(BaseActivity activity, int ID, String s, int param)
	{	
		// False tells BaseActivity.pluginCommand that this plugin did not handle the ID.
		return false;
	}

	protected void registerCommand(int ID)
	{
		if(m_SupportedCommands == null)
		{
			m_SupportedCommands = new ArrayList<>();
		}
		
		m_SupportedCommands.add(ID);
	}
	
	public void PrepareLayout(BaseActivity activity, FrameLayout layout)
	{
	}
	
	void RegisterSupportedCommands(List<Integer> list)
	{
		// A plugin with no commands adds nothing to the list.
		if(m_SupportedCommands == null)
			return;
			
		list.addAll(m_SupportedCommands);
	}
}
