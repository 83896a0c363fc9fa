// Stand-in for the AdMob SDK (not served by any registry here): a full-screen ad whose screen, once
// started, the player closes at once; only the members the plugins call.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	public static final String ACTION_SHOW = "com.google.android.gms.ads.AdActivity";

	private final Context m_Context;
	private String m_UnitID;
	private AdListener m_Listener;
	private boolean m_bLoaded;

	public InterstitialAd(Context context)
	{
		m_Context = context;
	}

	public void setAdUnitId(String unitID)
	{
		// A second call replaces the id, while the SDK throws IllegalStateException.
		m_UnitID = unitID;
	}

	public void setAdListener(AdListener listener)
	{
		m_Listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		m_bLoaded = false;
		AdLoader.load(m_UnitID, request, m_Listener, new Runnable()
		{
			@Override
			public void run()
			{
				m_bLoaded = true;
			}
		});
	}

	public boolean isLoaded()
	{
		return m_bLoaded;
	}

	public void show()
	{
		if(!m_bLoaded)
			return;

		m_bLoaded = false;
		m_Context.startActivity(new Intent(ACTION_SHOW));
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(m_Listener != null)
					m_Listener.onAdClosed();
			}
		});
	}
}
