/*
 * Loads and shows full-screen interstitial ads on command. OnActivityCreate creates the
 * InterstitialAd and attaches a listener, so the prepare and show commands depend on it having run
 * first. The prepare command starts a load, and the show command displays the ad only if a load
 * has finished. Closing a shown ad starts the next load at once.
 */
package com.sydatro.admob;

import com.sydatro.BaseActivity;
import com.sydatro.NativeBridge;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

// ADMob support class
public class ADMobInterstitialPlugin extends ADMobBasePlugin
{
	public ADMobInterstitialPlugin( String admobAppID, String admobID )
	{
		super( admobAppID );
		m_admobID = admobID;
		
		registerCommand( NativeBridge.CF_OS_COMMAND_PREPARE_INTERSTITIAL ); // requestInterstitial
		registerCommand( NativeBridge.CF_OS_COMMAND_SHOW_INTERSTITIAL ); // showInterstitial
	}

	public void OnActivityStart( BaseActivity activity )
	{
	}

	public void OnActivityStop( BaseActivity activity )
	{
	}
	
	public void OnActivityPause( BaseActivity activity )
	{
	}

	public void OnActivityResume( BaseActivity activity )
	{
	}

	public boolean OnCommand( BaseActivity activity, int command, String commandStr, int commandData )
	{
		if( command == NativeBridge.CF_OS_COMMAND_PREPARE_INTERSTITIAL )
		{
			requestInterstitial( );
			return true;
		}
		else if( command == NativeBridge.CF_OS_COMMAND_SHOW_INTERSTITIAL )
		{
			showInterstitial( );
			return true;
		}

		return false;
	}
	
	public void OnActivityWindowFocusChanged( BaseActivity activity, boolean hasFocus )
	{
	}
	
	public void OnActivityCreate( BaseActivity activity )
	{
		super.OnActivityCreate( activity );
		
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "ADMobInterstitialPlugin preparing with id:" + m_admobID );
			
		// Both command handlers use this object without a null check, so commands are valid only
		// after OnActivityCreate.
		m_adInterstitial = new InterstitialAd( activity );

		m_adInterstitial.setAdUnitId( m_admobID );
		m_adInterstitial.setAdListener( new Listener( ) );
	}
	
	public void OnActivityDestroy( BaseActivity activity )
	{
	}
	
	private void showInterstitial( )
	{
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "ADMobInterstitialPlugin::showInterstitial( )" );
		// If no ad has finished loading, the show command does nothing, and OnCommand still
		// returns true.
		if( m_adInterstitial.isLoaded( ) )
			m_adInterstitial.show( );
	}
	
	private void requestInterstitial( )
	{
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "ADMobInterstitialPlugin::requestInterstitial( )" );
			
		// Each call builds a fresh request and starts a new load.
		AdRequest.Builder requestBuilder = new AdRequest.Builder( );
		requestBuilder.addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" );
		requestBuilder.addTestDevice( "373A3BBDCEC57DE05592D0434CB659FF" );
		requestBuilder.addTestDevice( "785C00BD7F2CA552063D2C84D05F8475" );
		m_adInterstitial.loadAd( requestBuilder.build( ) );
	}
	
	private class Listener extends AdListener
	{
		@Override
		public void onAdClosed( )
		{
			if( DEBUG_MODE )
				NativeBridge.LogMessage( "ADMobInterstitialPlugin::onAdClosed( )" );
			// Reloading on close keeps an ad ready for the next show command without a separate
			// prepare command.
			requestInterstitial( );
		}
	}
	
	private InterstitialAd m_adInterstitial;
	
	private String m_admobID;
}
