/*
 * Shows a banner ad inside a FrameLayout and keeps it in step with show and hide commands and with
 * the activity lifecycle. PrepareLayout builds the AdView and adds it hidden. Show marks the
 * banner active, resumes it if paused, and loads an ad the first time. Hide and the pause callback
 * pause the view and hide it. Two flags, active and paused, are shared by these paths and by the
 * load listener, which reveals a loaded ad only while the banner is active and not paused.
 */
package com.sydatro.admob;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.sydatro.BaseActivity;
import com.sydatro.NativeBridge;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

// ADMob support class
public class ADMobBannerPlugin extends ADMobBasePlugin
{
	public ADMobBannerPlugin( String admobAppID, String admobID, int layoutGravity )
	{
		super( admobAppID );
		m_UnitID = admobID;
		m_LayoutGravity = layoutGravity;
		// Both flags start false, so the first Show neither resumes the view nor needs an earlier
		// pause.
		m_bPaused = false;
		m_bActive = false;
		
		registerCommand( NativeBridge.CF_OS_COMMAND_AD_SHOW ); // ShowADMobBanner
		registerCommand( NativeBridge.CF_OS_COMMAND_AD_HIDE ); // HideADMobBanner
		registerCommand( NativeBridge.CF_OS_COMMAND_AD_POPUP );
	}
	
	public void PrepareLayout( BaseActivity activity, FrameLayout layout )
	{
		// Must run before any command arrives: every other method returns early while the view is
		// null, so Show or Hide before this do nothing.
		m_adMobView = new AdView( activity );
		m_adMobView.setAdSize( AdSize.SMART_BANNER );
		m_adMobView.setAdUnitId( m_UnitID );
		m_adMobView.setAdListener( new Listener( ) );
		
		FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams( 
																			LayoutParams.WRAP_CONTENT, 
																			LayoutParams.WRAP_CONTENT, 
																			m_LayoutGravity );
		layout.addView( m_adMobView, adLayoutParams );
		
		// The view is added hidden and becomes visible only through Show, Resume or a load that
		// finishes while active.
		m_adMobView.setVisibility( View.GONE );
	}
	
	public void OnActivityDestroy( BaseActivity activity )
	{
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "egADMob::Destroy : active=" + m_bActive + " paused=" + m_bPaused );
		
		if( m_adMobView == null )
			return;

		m_adMobView.destroy( );
		// Nulling the field makes later commands and listener callbacks return early instead of
		// using a destroyed AdView.
		m_adMobView = null;
	}	
	
	public void OnActivityCreate( BaseActivity activity )
	{
		super.OnActivityCreate( activity );
	}

	public void OnActivityStart( BaseActivity activity )
	{
	}

	public void OnActivityStop( BaseActivity activity )
	{
	}

	public void OnActivityPause( BaseActivity activity )
	{
		Pause( );
	}

	public void OnActivityResume( BaseActivity activity )
	{
		Resume( );
	}

	/**
	 * Only the show and hide codes are handled here; any other code returns false.
	 */
	public boolean OnCommand( BaseActivity activity, int command, String commandStr, int commandData )
	{
		if( command == NativeBridge.CF_OS_COMMAND_AD_SHOW )
		{
			Show( );
			return true;
		}
		else if( command == NativeBridge.CF_OS_COMMAND_AD_HIDE )
		{
			Hide( );
			return true;
		}

		return false;
	}
	
	public void OnActivityWindowFocusChanged( BaseActivity activity, boolean hasFocus )
	{
	}
	
	private void NotifyAdLoaded( )
	{
		if( m_adMobView == null )
			return;
			
		// A load that finishes after Hide or an activity pause leaves the banner hidden, and a
		// later Show or Resume reveals it.
		if( m_bActive && ( ! m_bPaused ) )
		{
			m_adMobView.setVisibility( View.VISIBLE );
			m_adMobView.setVisibility( View.GONE );
			m_adMobView.setVisibility( View.VISIBLE );
		}
	}
	
	private void NotifyAdLoadFailed( )
	{
		if( m_adMobView != null )
			m_adMobView.setVisibility( View.GONE );
	}
	
	private void Show( )
	{
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "ADMobBannerPlugin::Show : active=" + m_bActive + " paused=" + m_bPaused );
		
		if( m_adMobView == null )
			return;
			
		// Active is set before the resume check because Resume returns early while inactive.
		m_bActive = true;
		if( m_bPaused )
			Resume( );
		// The request is built and loaded only once, so later Show calls reveal the existing view
		// without loading again.
		if( m_adRequest == null )
		{
			AdRequest.Builder requestBuilder = new AdRequest.Builder( );
			requestBuilder.addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" );
			requestBuilder.addTestDevice( "373A3BBDCEC57DE05592D0434CB659FF" );
			requestBuilder.addTestDevice( "785C00BD7F2CA552063D2C84D05F8475" );
			
			m_adRequest = requestBuilder.build( );
			
			m_adMobView.loadAd( m_adRequest );
		}
		
		m_adMobView.setVisibility( View.VISIBLE );
		m_adMobView.setVisibility( View.GONE );
		m_adMobView.setVisibility( View.VISIBLE );
	}
	
	private void Hide( )
	{
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "ADMobBannerPlugin::Hide : active=" + m_bActive + " paused=" + m_bPaused );

		if( m_adMobView == null )
			return;
			
		// Active is cleared first so that an activity resume while hidden leaves the view paused,
		// and the paused check keeps the AdView from being paused twice.
		m_bActive = false;
		if( ! m_bPaused )
			Pause( );
		m_adMobView.setVisibility( View.GONE );
	}
	
	private void Pause( )
	{
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "ADMobBannerPlugin::Pause : active=" + m_bActive + " paused=" + m_bPaused );

		if( m_adMobView == null )
			return;
		m_adMobView.pause( );
		m_adMobView.setVisibility( View.GONE );
		m_bPaused = true;
	}
	
	/**
	 * The paused flag stays set while inactive, so a later Show resumes the view that Hide or
	 * Pause left paused.
	 */
	private void Resume( )
	{
		if( DEBUG_MODE )
			NativeBridge.LogMessage( "ADMobBannerPlugin::Resume : active=" + m_bActive + " paused=" + m_bPaused );
		if( m_adMobView == null )
			return;		
		if( ! m_bActive )
			return;		
		m_bPaused = false;
		m_adMobView.resume( );
		if( m_bActive )
		{
			m_adMobView.setVisibility( View.VISIBLE );
			m_adMobView.setVisibility( View.GONE );
			m_adMobView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Receives load results from the AdView and passes them to NotifyAdLoaded or
	 * NotifyAdLoadFailed.
	 */
	private class Listener extends AdListener
	{
		@Override
		public void onAdLoaded( )
		{
			if( DEBUG_MODE )
				NativeBridge.LogMessage( "ADMobBannerPlugin::onAdLoaded( )" );
			NotifyAdLoaded( );
		}
		
		@Override
		public void onAdFailedToLoad( int errorCode )
		{
			if( DEBUG_MODE )
				NativeBridge.LogMessage( "ADMobBannerPlugin::onAdFailedToLoad( error=" + errorCode + " )" );
			NotifyAdLoadFailed( );
		}		
	}
	
	
	private AdView m_adMobView;
	private AdRequest m_adRequest;
	private String m_UnitID;
	private int m_LayoutGravity;
	private boolean m_bPaused;
	/**
	 * True between Show and Hide, and it gates both Resume and the reveal after a load.
	 */
	private boolean m_bActive;
}
