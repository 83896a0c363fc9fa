/*
 * Initializes MobileAds on the first OnActivityCreate; the static flag makes this happen once
 * across all plugin instances, with the first caller's app ID.
 */
package com.sydatro.admob;

import com.sydatro.BaseActivity;
import com.sydatro.BasePlugin;
import com.google.android.gms.ads.MobileAds;

public class ADMobBasePlugin extends BasePlugin
{
	ADMobBasePlugin( String admobAppID )
	{
		m_admobAppID = admobAppID;
	}
	
	public void OnActivityCreate( BaseActivity activity )
	{
		if( ! m_IsInitialized )
		{
			MobileAds.initialize( activity, m_admobAppID );
			m_IsInitialized = true;
		}
	}
	
	private static boolean m_IsInitialized;
	private String m_admobAppID;
}
