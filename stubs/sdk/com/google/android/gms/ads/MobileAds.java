// Stand-in for the AdMob SDK (not served by any registry here): only the members the plugins call.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	private static String s_AppID;

	public static void initialize(Context context, String appID)
	{
		s_AppID = appID;
	}

	static boolean isInitialized()
	{
		return s_AppID != null && !s_AppID.isEmpty();
	}
}
