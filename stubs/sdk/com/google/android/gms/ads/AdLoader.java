// Stand-in for the AdMob SDK (not served by any registry here): the ad network's answer to a load,
// given on the main looper as the SDK gives it: filled for a request with an ad unit id once
// MobileAds is initialised, an invalid request otherwise.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class AdLoader
{
	static void load(String unitID, AdRequest request, final AdListener listener, final Runnable onFilled)
	{
		// A missing unit id fails the load here, while the SDK throws.
		final boolean valid = request != null && unitID != null && !unitID.isEmpty() && MobileAds.isInitialized();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(valid)
					onFilled.run();
				if(listener == null)
					return;
				if(valid)
					listener.onAdLoaded();
				else
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		});
	}
}
