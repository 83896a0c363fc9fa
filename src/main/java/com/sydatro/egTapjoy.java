/*
 * Connects to Tapjoy, runs at most one content placement at a time, and reports outcomes and
 * earned currency to the native side through egNative.PostMessage. triggerEvent starts a placement
 * only when connected and idle. The placement callbacks finish it through EndPendingContent, which
 * clears the pending placement and refreshes the currency balance. A refresh queries the balance
 * at once and again through two Timers, whose tasks hop to the UI thread through m_timerCall. The
 * host activity must forward onStart, onStop, onPause and onResume.
 */
package com.sydatro;

import android.app.Activity;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.util.Timer;
import java.util.TimerTask;

public class egTapjoy implements TJConnectListener, TJPlacementListener, TJEarnedCurrencyListener, TJGetCurrencyBalanceListener
{
	private static final boolean DEBUG_MODE = egNative.GetDebugMode();

	/**
	 * Each timer is created on demand in refreshPoints and is cancelled and nulled in onStop.
	 */
	private Timer m_refreshTimer_5;
	private Timer m_refreshTimer_1;
	/**
	 * Built once in the constructor; the tasks on both timers share it.
	 */
	private Runnable m_timerCall;
	
	/**
	 * Plain int constants. m_State goes to CONNECTING in the constructor, then to CONNECTED or
	 * DISCONNECTED from the connect callbacks.
	 */
	private class State
	{
	    private static final int STATE_NONE = 0;
	    private static final int STATE_CONNECTING = 1;
	    private static final int STATE_CONNECTED = 2;
	    private static final int STATE_DISCONNECTED = 3;
	}
	
	private int m_State = State.STATE_NONE;
	
	/**
	 * Non-null while a placement request is in progress. triggerEvent refuses new events while it
	 * is set, and EndPendingContent clears it.
	 */
	private TJPlacement m_PendingPlacement;
	
	public egTapjoy(Activity activity, String apikey)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::egTapjoy( " + apikey + " )");
		
		try
		{
			// For custom events you also need to make TAPJOY CALLS in the onStart(), onStop(), onResume(), onPause() functions
			
			Tapjoy.connect( activity, apikey, TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, this );
			Tapjoy.setDebugEnabled(DEBUG_MODE);
			
			m_timerCall = BuildTimerCallMethod( activity, this );
			
			m_State = State.STATE_CONNECTING;
		}
		catch( Exception e )
		{
			egNative.LogMessage("egTapjoy::egTapjoy(  ) exception thrown:" + e);
		}		
	}
	
	public void onStart(Activity activity)
	{
		Tapjoy.onActivityStart(activity);
	}

	public void onStop(Activity activity)
	{
        // A cancelled Timer cannot accept new tasks, so the field is nulled and the next
        // refreshPoints builds a fresh one.
        if( m_refreshTimer_5 != null )
        {
	        m_refreshTimer_5.cancel();
	        m_refreshTimer_5 = null;
        }
		
        if( m_refreshTimer_1 != null )
        {
	        m_refreshTimer_1.cancel();
	        m_refreshTimer_1 = null;
        }
        
		Tapjoy.onActivityStop(activity);
	}
	
	public void onPause()
	{
        // purge only removes tasks that were already cancelled, so delayed queries still queued
        // will still run.
        if( m_refreshTimer_5 != null )
		m_refreshTimer_5.purge();
       
        if( m_refreshTimer_1 != null )
		m_refreshTimer_1.purge(); 
	}
	
	public void onResume()
	{
		// refreshPoints does nothing until the connection has succeeded.
		refreshPoints();
	}

	@Override
	public void onConnectFailure()
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onConnectFailure( )");

		m_State = State.STATE_DISCONNECTED;
	}

	@Override
	public void onConnectSuccess()
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onConnectSuccess( )");
		
		// The earned-currency listener is registered only after a successful connect, so
		// onEarnedCurrency cannot arrive before then.
		m_State = State.STATE_CONNECTED;
	    // Once you have successfully kept a handle to the connected instance you can now register for listener callbacks
	    Tapjoy.setEarnedCurrencyListener(this);
	}
	
	public void triggerEvent( Activity activity, String event_name )
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::triggerEvent( " + event_name + " )");

		if( DEBUG_MODE && m_PendingPlacement != null )
			egNative.LogMessage("m_PendingPlacement is not null!");

		if( DEBUG_MODE && m_State != State.STATE_CONNECTED )
			egNative.LogMessage("State is not CONNECTED");

		// When busy or not connected, it posts FAILED with status -1 at once and creates no
		// placement.
		if( m_PendingPlacement != null || m_State != State.STATE_CONNECTED )
		{
			// 42: trigger failed
			egNative.PostMessage( egNative.CF_GAME_MESSAGE_TAPJOY_FAILED, "", -1 );
			return;
		}
		
		m_PendingPlacement = new TJPlacement( activity, event_name, this );
		
		m_PendingPlacement.requestContent();		
	}
	
	/**
	 * Only onContentDismiss passes true, with status 0. The failure paths in onContentReady,
	 * onRequestFailure and onRequestSuccess pass false with -1.
	 */
	private void EndPendingContent( TJPlacement placement, boolean play_sound, int status )
	{
		m_PendingPlacement = null;
		
		// re-fetch points-count
		refreshPoints();
				
		// 41: trigger succeeded, 42: trigger failed
		if( play_sound )
			egNative.PostMessage( egNative.CF_GAME_MESSAGE_TAPJOY_CLOSE, "", status );
		else
			egNative.PostMessage( egNative.CF_GAME_MESSAGE_TAPJOY_FAILED, "", status );
	}

	// onContentReady will get called in the case that your content is able to load immediately
	// Otherwise onContentDismiss will be called if there is no content
	@Override
	public void onContentDismiss(TJPlacement placement) 
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onContentDismiss( )");

		EndPendingContent( placement, true, 0 );
	}
	
	@Override
	public void onContentReady(TJPlacement placement) 
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onContentReady( )");

		// Content that is missing or not ready ends the placement as a failure. Otherwise the
		// content is shown, and its later dismissal ends the placement.
		if( placement == null || ! placement.isContentAvailable() || ! placement.isContentReady() )
		{
			EndPendingContent( placement, false, -1 );
			return;
		}
		
		placement.showContent(); // Displays the content
	}

	@Override
	public void onGetCurrencyBalanceResponse(String currency_name, int balance)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onGetCurrencyBalanceResponse( "+currency_name+" = "+balance+" )");
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onGetCurrencyBalanceResponseFailure( "+error+" )");
	}
	
	@Override
	public void onContentShow(TJPlacement placement)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onContentShow( )");
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onPurchaseRequest( )");
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onRequestFailure( error = "+error.toString()+" )");
	
		EndPendingContent( placement, false, -1 );
	}

	@Override
	public void onRequestSuccess(TJPlacement placement)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onRequestSuccess( )");

		// Without content the placement ends as a failure. With content it stays pending until
		// onContentReady.
		if( placement == null || ! placement.isContentAvailable() )
		{
			if( DEBUG_MODE )
				egNative.LogMessage("egTapjoy::onRequestSuccess( ) -- no content here, exitting");

			EndPendingContent( placement, false, -1 );
			return;
		}

		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onRequestSuccess( ) -- content is available .. what now?");
	
		// No need, just wait for onContentReady callback to invoke
	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onRewardRequest( )");

		// rewards are reported through onEarnedCurrency()
	}
	

	@Override
	public void onEarnedCurrency( String currencyName, int amount )
	{
		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::onEarnedCurrency( amount = "+amount+" )");
		
		// 40: points updated
		egNative.PostMessage( egNative.CF_GAME_MESSAGE_TAPJOY_POINTS, "", amount );		
	}
	
	/**
	 * Timer tasks run on the timer's own thread, so this runnable posts an inner one to the
	 * activity's UI thread, which requests the balance with the given listener.
	 */
	private Runnable BuildTimerCallMethod( final Activity activity, final TJGetCurrencyBalanceListener tapjoy_notifier )
	{
		Runnable call = new Runnable() 
		{ 
	        @Override 
	        public void run() 
	        { 
	        	if( DEBUG_MODE )
	        		egNative.LogMessage("egTapjoy::timer::tick( )");

		        Runnable call_get_tp = new Runnable() 
		        { 
		        	@Override
		        	public void run() 
		        	{ 
			        	// make sure we do this on the UI thread
				        Tapjoy.getCurrencyBalance(tapjoy_notifier);
		        	} 
		        }; 
		        activity.runOnUiThread(call_get_tp);
	        } 
	    };
	    
	    return call;
	}
	
	private void refreshPoints() 
	{
		// Before the connection succeeds, nothing is queried or scheduled.
		if( m_State != State.STATE_CONNECTED )
		{
			if( DEBUG_MODE )
				egNative.LogMessage("egTapjoy::refreshPoints( ) called, but not connected yet, ignoring.");

			return;
		}

		if( DEBUG_MODE )
			egNative.LogMessage("egTapjoy::refreshPoints(  )");

        // call once, instantly
        Tapjoy.getCurrencyBalance(this);

        // sometimes the server doesn't immediately report new points...
        // So, also call the same query again after a delay
        try
        {
            // 5 second delay
            TimerTask task_1 = new TimerTask()
            {
                @Override
                public void run()
                {
                    m_timerCall.run();
                }
            };

            // Each timer is reused, and every call adds one more task. Two calls two seconds apart
            // give delayed queries at about 1, 3, 5 and 7 seconds.
            if( m_refreshTimer_5 == null )
            	m_refreshTimer_5 = new Timer();
			else
				m_refreshTimer_5.purge();

			m_refreshTimer_5.schedule( task_1, 5000 );
			
			// also query once more after 1 second
			{
				TimerTask task_2 = new TimerTask()
				{
					@Override
					public void run()
					{
						m_timerCall.run();
					}
				};
			
				if( m_refreshTimer_1 == null )
					m_refreshTimer_1 = new Timer();
				else
					m_refreshTimer_1.purge();

				// This timer fires after 1 second, giving queries at 0, 1 and 5 seconds.
				m_refreshTimer_1.schedule( task_2, 1000 );
			}		
        }
        catch( Exception e )
        {
        	// Only scheduling can fail here; the immediate query above has already been sent.
        	egNative.LogMessage("m_tapjoyRefreshTimer.schedule failed, error="+e);

        	e.printStackTrace();
        }
	}

}
