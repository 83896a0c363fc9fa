package com.sydatro;

import android.view.Gravity;

import com.sydatro.admob.ADMobBannerPlugin;
import com.sydatro.admob.ADMobInterstitialPlugin;
import com.sydatro.billing.BillingPlugin;
import com.sydatro.game_services.GameServicesPlugin;

/**
 * The game's activity, launched from the manifest: the default plugin set, then the other plugins
 * of this version.
 */
public class egActivity extends BaseActivity
{
	@Override
	protected void initPlugins()
	{
		// The default plugin set is registered first, then this version's plugins in the order
		// below.
		super.initPlugins();

		registerPlugin(new NotificationPlugin(R.drawable.icon, R.string.app_name));
		registerPlugin(new BillingPlugin());
		registerPlugin(new GameServicesPlugin());
		// The banner sits at the bottom edge, centred horizontally. It shares the app id with the
		// interstitial on the next line.
		registerPlugin(new ADMobBannerPlugin(getString(R.string.admob_app_id), getString(R.string.admob_banner_id), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		registerPlugin(new ADMobInterstitialPlugin(getString(R.string.admob_app_id), getString(R.string.admob_interstitial_id)));
	}
}
