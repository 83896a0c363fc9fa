// Stand-in for the AdMob SDK (not served by any registry here): a full-screen ad that, once shown,
// is closed at once by the player; only the members the plugins call.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private String m_UnitID;
	private AdListener m_Listener;
	private boolean m_bLoaded;
	private int m_ShownCount;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String unitID)
	{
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
		m_ShownCount++;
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

	/** How many ads were shown; what a player would have seen. */
	public int getShownCount()
	{
		return m_ShownCount;
	}
}
