// Stand-in for the AdMob SDK (not served by any registry here): only the members the plugins call.
package com.google.android.gms.ads;

public class AdSize
{
	/** Full screen width, height by screen size; the stand-in draws a 50dp strip. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int m_Width;
	final int m_Height;

	public AdSize(int width, int height)
	{
		m_Width = width;
		m_Height = height;
	}
}
