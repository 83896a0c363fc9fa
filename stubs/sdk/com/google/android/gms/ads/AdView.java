// Stand-in for the AdMob SDK (not served by any registry here): a banner view that shows a plain
// strip once an ad has loaded, only the members the plugins call.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private AdSize m_AdSize;
	private String m_UnitID;
	private AdListener m_Listener;
	private boolean m_bPaused;

	public AdView(Context context)
	{
		super(context);
	}

	/**
	 * Size and unit id can be set again here, while the SDK throws IllegalStateException.
	 */
	public void setAdSize(AdSize adSize)
	{
		m_AdSize = adSize;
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
		AdLoader.load(m_UnitID, request, m_Listener, new Runnable()
		{
			@Override
			public void run()
			{
				setBackgroundColor(Color.rgb(0xF2, 0xB1, 0x34));
			}
		});
	}

	public void pause()
	{
		m_bPaused = true;
	}

	public void resume()
	{
		m_bPaused = false;
	}

	public boolean isPaused()
	{
		return m_bPaused;
	}

	public void destroy()
	{
		m_Listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width = m_AdSize != null && m_AdSize.m_Width > 0 ? (int)(m_AdSize.m_Width * density) : MeasureSpec.getSize(widthMeasureSpec);
		int height = m_AdSize != null ? (int)(m_AdSize.m_Height * density) : 0;
		setMeasuredDimension(width, height);
	}
}
