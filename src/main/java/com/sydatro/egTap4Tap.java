/*
 * Wraps a TapForTap fullscreen interstitial ad. The constructor initializes the SDK with the app
 * name and creates the interstitial with this object as its listener. showFullscreenAD then
 * displays it.
 */
package com.sydatro;

import android.app.Activity;

import com.tapfortap.Interstitial;
import com.tapfortap.TapForTap;

class egTap4Tap implements Interstitial.InterstitialListener
{
    Interstitial m_interstitial;

    public egTap4Tap( Activity activity, String appname )
    {
    	TapForTap.initialize( activity, appname );
    	m_interstitial = Interstitial.create( activity, this );
    }
    
    public void showFullscreenAD()
    {
    	m_interstitial.show();
    }
    
    /**
     * All five listener callbacks are empty, so load, failure, show, tap and dismiss events cause
     * no action.
     */
    @Override
    public void interstitialOnReceive(Interstitial ad) 
    {
    }
    
    @Override
    public void interstitialOnFail(Interstitial ad, String error, Throwable t) 
    {
    }
    
    @Override
    public void interstitialOnShow(Interstitial ad) 
    {
    }
    
    @Override
    public void interstitialOnTap(Interstitial ad) 
    {
    }
    
    @Override
    public void interstitialOnDismiss(Interstitial ad) 
    {
    }
};
