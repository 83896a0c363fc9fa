/*
 * Binds to the Play Store in-app billing service and runs purchases, restores and consumes through
 * it, reporting each outcome to native code with egNative.PostMessage. prepareBilling starts an
 * asynchronous bind; onServiceConnected stores the service in m_Service, which every purchase,
 * restore and consume path reads, so these calls only work once the connection is up. Blocking
 * service calls run on new background threads. A purchase that needs the user launches the store's
 * buy intent under a request code, and the host activity must forward its onActivityResult here so
 * the result can be parsed, reported and, for consumables, consumed.
 */
package com.sydatro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//! class that manages billing
public class egBilling implements ServiceConnection {

	/**
	 * Read once when the class loads, so later changes to the native debug setting are not seen
	 * here.
	 */
	private static final boolean DEBUG_MODE = egNative.GetDebugMode();
	/**
	 * Item type passed to every service call, which limits purchases and listings to one-time
	 * in-app products.
	 */
	private static final String IAP_PURCHASE_TYPE = "inapp";
	private static final int IAP_VERSION =  3;
	
	/**
	 * Codes compared against the "RESPONSE_CODE" entry of service bundles and the return value of
	 * consumePurchase.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE  = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE  = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR  = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED	 = 8;		
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; the purchase entry
	 * points test it before starting work.
	 */
	private IInAppBillingService m_Service;
	
		


	// Constructor
	public egBilling( Activity activity )
	{
		// Binding starts here, but the connection arrives later, so a purchase made right after
		// construction can still find m_Service null and fail.
		prepareBilling( activity );
	}
	
	// Binds to the billing service
	public void prepareBilling( Activity activity ) 
	{
		
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::prepareBilling( )" );		
		
		try
		{
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Making the intent explicit to the store package is required, because Android 5.0 and
			// later reject bindService with an implicit intent.
			serviceIntent.setPackage("com.android.vending");
			// BIND_AUTO_CREATE starts the service if needed; the result is delivered later through
			// onServiceConnected on this object.
			activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);			
		}
		catch( Exception e )
		{
			// A failed bind is only logged; m_Service then stays null, so later purchases report
			// failure at once.
			egNative.LogMessage( "egBilling::prepareBilling( ) failed, error = " + e );
		}
		
	}
	
	
	// Prepare for closure	
	public void shutdownBilling( Activity activity )
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::shutdownBilling( )" );		

		try
		{
			// unbindService throws when this connection was never bound, for example after a
			// failed bind; the catch keeps shutdown from crashing.
			activity.unbindService(this);	
		}
		catch( Exception e )
		{
			egNative.LogMessage( "egBilling::shutdownBilling( ) failed, error = " + e );			
		}


	}
	
	// Will be called if service has been connected
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::onServiceConnected( )" );
		
		// Wraps the raw binder in the typed proxy used for every later billing call.
		m_Service = IInAppBillingService.Stub.asInterface(service);
	}


	// Called if service has been disconnected
	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::onServiceDisconnected( )" );
		
		// Clearing the reference makes purchases fail fast until the service connects again.
		m_Service = null;
	}
	
	
	// Called if item has been restored
	private void onItemRestored( String product_id)
	{
		egNative.LogMessage( "egBilling::onItemRestored( " + product_id + ")" );

		// Posted once per owned product id found during a restore.
		egNative.PostMessage( egNative.CF_GAME_MESSAGE_IAP_RESTORED, 
			product_id,
			0 ); 
		
	}
	
	
	// Called if restore operation has been finished
	private void onRestoreOver( )
	{
		egNative.LogMessage( "egBilling::onRestoreOver( )" );
		// Carries no product id, because it only marks the end of a restore run.
		egNative.PostMessage ( egNative.CF_GAME_MESSAGE_IAP_RESTORING_OVER, "" , 0);
	}
	
	
	// Called if purchase has been made
	private boolean onItemBought( String product_id)
	{
		egNative.LogMessage( "egBilling::onItemBuySuccess( " + product_id + ")" );

		egNative.PostMessage ( egNative.CF_GAME_MESSAGE_IAP_SUCCEEDED, product_id, 0);
		// Returns true so callers can assign its result to their success flag in one step.
		return true;
	}
	
	
	// Called if purchase failed
	private boolean OnPurchaseFailed( )
	{
		egNative.LogMessage( "egBilling::OnPurchaseFailed( )" );
		
		egNative.PostMessage( egNative.CF_GAME_MESSAGE_IAP_FAILED, "", 0);
		// Returns false so that "return OnPurchaseFailed()" both posts the failure and gives the
		// caller its result.
		return false;
	}
		
	
	// Starts restoring purchases on a background thread
	public void restorePurchases( final Activity activity)
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::restorePurchases( )" );
		
		// getPurchases is a blocking call to another process, so the restore runs off the calling
		// thread.
		Thread th = new Thread ()
		{
			@Override
			public void run ()
			{
				try
				{
					doRestorePurchases( activity );
					onRestoreOver( );
				}
				catch( Exception e )
				{
					// The end message is posted on the error path too; a null m_Service throws
					// NullPointerException, which also lands here, so native code always gets the
					// end message.
					onRestoreOver( );
					egNative.LogMessage( "egBilling::restorePurchases( ) error:" + e );
					e.printStackTrace();
				}
			}; 
		};
		
		th.start();
	}
	
	
	// Will restore all owned purchases, reporting each one
	private void doRestorePurchases( Activity activity) throws RemoteException
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::doRestorePurchases( )" );
		
		// Do it across pages
		String continue_token = null;
		// Results come in pages: each bundle may carry a continuation token for the next call. For
		// example, a first page returning token "t" and a second returning none gives two passes.
		do
		{
			// Retrieve purchases
			Bundle items = m_Service.getPurchases( IAP_VERSION , activity.getPackageName() , IAP_PURCHASE_TYPE, continue_token); 
			// A failed page ends the restore quietly; items already reported from earlier pages
			// stand.
			if( items.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK )
				break;
		
			// Restore purchases
			ArrayList<String> ownedSkus = items.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			// getPurchases lists only items currently owned, so consumed purchases are not
			// restored.
			for (int i = 0; i < ownedSkus.size(); ++i)								
				onItemRestored( ownedSkus.get(i) );
						
			continue_token = items.getString("INAPP_CONTINUATION_TOKEN");		
		}			
		while( continue_token != null );			
	}
	
	
	// Do a "buy" operation, return true if operation started
	public boolean purchaseEntitlement( final Activity activity, final String product_id)
	{	
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::purchaseEntitlement(" + product_id + ")" );				

		// No bound service means no attempt: post the failure and return false.
		if( m_Service == null )
			return OnPurchaseFailed( );
		
		
		// Returning true means only that the attempt started; the outcome arrives later as a
		// posted message.
		Thread th = new Thread ()
		{
			@Override
			public void run ()
			{
				try
				{
					doPurchaseEntitlement( activity , product_id );
				}
				catch( Exception	e )
				{
					// Any exception, including a null bundle or launch failure, is reported as a
					// single purchase failure.
					OnPurchaseFailed( );
					egNative.LogMessage( "egBilling::purchaseEntitlement(" + product_id + ") failed, exception=" +e );
					e.printStackTrace();
				}
			}; 
		};
		
		th.start();
		return true;
	}			
	

	// Do a "buy" operation, return true if operation started
	private boolean doPurchaseEntitlement( Activity activity, String sku ) throws RemoteException, IntentSender.SendIntentException, JSONException
	{	
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::doPurchaseEntitlement( " + sku + ")" );
		 
		// The SKU is also passed as the developer payload argument.
		Bundle buyIntentBundle = m_Service.getBuyIntent( IAP_VERSION , activity.getPackageName() ,
	           sku , IAP_PURCHASE_TYPE , sku );
		
	     if( DEBUG_MODE )
		  	 egNative.LogMessage( "getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt( "RESPONSE_CODE" ) );			   	
		     

	     boolean success;
	     switch( buyIntentBundle.getInt( "RESPONSE_CODE" ) )
	     {
	     // Purchase can continue
	     case BILLING_RESPONSE_RESULT_OK:
	     
	    	Intent new_intent = new Intent( );
	 		// On success the bundle holds a PendingIntent for the store's purchase screen; its
	 		// result comes back through onActivityResult with the entitlement request code.
	 		PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
	 		activity.startIntentSenderForResult( pendingIntent.getIntentSender( ) , egApplication.REQUEST_ID_PURCHASE_ENTITLEMENT , new_intent , 0 , 0 , 0 );
	 		success = true;
	     	break;

	     // Doesn't consume, so it's same as success here
	     case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: 
	     	// An owned entitlement needs no new payment, so it is reported as bought and the
	     	// method returns true.
	     	success = onItemBought( sku); 
	     	break;
	     	
	     // Not a success
	     default: 
	    	 // Cancellation, unavailable billing or items, and all other codes end as a failure.
	    	 success = OnPurchaseFailed( );
	     }
	     
	     return success;
	}
	
	// Do a "buy" operation, return true if operation started
	public boolean purchaseConsumable( final Activity activity, final String product_id)
	{			
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::purchaseConsumable(" + product_id + ")" );				

		// Not set up yet?
		if( m_Service == null )
			return OnPurchaseFailed( );

		
		Thread th = new Thread ()
		{
			@Override
			public void run ()
			{
				try
				{
					doPurchaseConsumable( activity , product_id );
				}
				catch( Exception	e )
				{
					OnPurchaseFailed( );
					egNative.LogMessage( "egBilling::purchaseConsumable(" + product_id + ") failed, exception=" +e );
					e.printStackTrace();
				}
			}; 
		};
		
		th.start();
		return true;
	}

	
	// Do a "buy" operation, return true if operation started
	private boolean doPurchaseConsumable( Activity activity , String sku ) throws RemoteException, IntentSender.SendIntentException, JSONException
	{	
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::doPurchaseConsumable( " + sku + ")" );
		 
		// Consume before buying anything..
		
		egNative.LogMessage( "egBilling::trying to consume first .. " );		
		
		// An earlier unconsumed purchase of the same SKU would make getBuyIntent answer
		// ITEM_ALREADY_OWNED, so consuming first clears it. The returned code is only logged;
		// ERROR is normal when nothing was owned.
		int try_consume = doConsumePurchaseBySKU( activity , sku );
		
		
		egNative.LogMessage( "egBilling::trying to consume, resulted in " + try_consume );		
		
		Bundle buyIntentBundle = m_Service.getBuyIntent( IAP_VERSION , activity.getPackageName() ,
	           sku , IAP_PURCHASE_TYPE , sku );
		
	     if( DEBUG_MODE )
		  	 egNative.LogMessage( "getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt( "RESPONSE_CODE" ) );			   	
		     

	     boolean success;
	     switch( buyIntentBundle.getInt( "RESPONSE_CODE" ) )
	     {
	     // Purchase can continue
	     case BILLING_RESPONSE_RESULT_OK:
	     
	    	Intent new_intent = new Intent( );
	 		PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
	 		// Uses the consumable request code so onActivityResult routes the result to
	 		// onBuyConsumableResult.
	 		activity.startIntentSenderForResult( pendingIntent.getIntentSender( ) , egApplication.REQUEST_ID_PURCHASE_CONSUMABLE , new_intent , 0 , 0 , 0 );
	 		success = true;
	     	break;

	     // Already owned: consume it and report it as bought
	     case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
	     {
		     if( DEBUG_MODE )
				   egNative.LogMessage( "egBilling::doPurchaseConsumable( " + sku + " ) -- BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, consuming .. " );	     	
		     
		     // Consume and report as bought
		     doConsumePurchaseBySKU( activity , sku );
		     // The owned copy is consumed and reported as bought without showing a purchase
		     // screen.
		     success = onItemBought( sku); 
		    
	     	break;
	     }
	     
	     // Not a success
	     default: 
	    	 success = OnPurchaseFailed( );
	     }
	     
	     return success;
	}
	
	
	// Central point to consume a purchase by SKU, returns the billing response code
	private int doConsumePurchaseBySKU( Activity activity , String target_sku ) throws RemoteException
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::doConsumePurchaseBySKU( " + target_sku + " )" );				
		
		// Do it across pages
		String continue_token = null;
		do
		{			
			// Fetch information about what is present in the purchases list
			Bundle items = m_Service.getPurchases( IAP_VERSION , activity.getPackageName() , IAP_PURCHASE_TYPE , continue_token);
			if( items.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK )
				break;

			// Iterate to get purchase information
			ArrayList<String> skuList = items.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
			// The SKU and data lists are parallel: index i in both describes the same purchase.
			ArrayList<String> dataList = items.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );									
			// Clamping to the shorter list keeps get(i) in range. For example, 3 data entries and
			// 2 SKUs give 2 iterations.
			int amount = dataList.size();
			if( amount > skuList.size() )
				amount = skuList.size();

			
			if( DEBUG_MODE )
				egNative.LogMessage( "egBilling::doConsumePurchaseBySKU( " + target_sku + " ) -- dataList.size = " + dataList.size( ) + 
						" skuList.size = " + skuList.size() );
					
			// Iterate to find the given product id
			for( int i = 0; i < amount; i++)
			{
				if( DEBUG_MODE )
					egNative.LogMessage( String.format( "egBilling::doConsumePurchaseBySKU( %s ) / %d / SKU=%s , DATA=%s" , target_sku , i , skuList.get(i) , dataList.get(i) )) ;							
					
				// The match is exact and case-sensitive; the first matching purchase is consumed
				// and the method returns its code.
				if( !target_sku.equals( skuList.get(i) ) )
					continue;
				
				// Consume it..
				return doConsume( activity.getPackageName( ) , dataList.get(i) );
			}
		
			continue_token = items.getString("INAPP_CONTINUATION_TOKEN");				
		}			
		while( continue_token != null );	
		
		// If we are here, item wasn't found anywhere
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::doConsumePurchaseBySKU( " + target_sku + " ) failed, item not found in purchases list?!" );						
		
		// ERROR covers both "not found in any page" and "a page request failed".
		return BILLING_RESPONSE_RESULT_ERROR;
	}
	
	// Really consume the item
	private int doConsume( final String package_name , final String purchase_data  )
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::doConsume( " + package_name + " , " + purchase_data + " )" );		

		// Starts as ERROR so any failure before the service call yields ERROR.
		int result = BILLING_RESPONSE_RESULT_ERROR;	
		try
		{
			// Parse purchase data to get the purchase token
			JSONObject json=new JSONObject( purchase_data );
			// Purchase data is a JSON string; a missing "purchaseToken" throws JSONException,
			// which the catch turns into ERROR.
			String purchaseToken=json.getString( "purchaseToken" );

			// Consume it!
			if( DEBUG_MODE )
				egNative.LogMessage( "Calling consume(" + IAP_VERSION + " , " + package_name + "," + purchaseToken + ")" );
			// The service's response code is returned as is; OK means the purchase is consumed and
			// can be bought again.
			result = m_Service.consumePurchase( IAP_VERSION , package_name, purchaseToken );	
																		
		}
		catch( Exception e )
		{
			egNative.LogMessage( "purchaseConsumableItem failed, exception=" +e );		
			e.printStackTrace();
			result = BILLING_RESPONSE_RESULT_ERROR ;
		}	
		
		return result;
	}

	

	// Dispatch purchase onActivityResult results
	public void onActivityResult( Activity activity , int requestCode, int resultCode, Intent data)
	{
		// These are separate checks, so any other request code is ignored and the host can forward
		// every result here.
		if( requestCode == egApplication.REQUEST_ID_PURCHASE_CONSUMABLE )
			onBuyConsumableResult( activity , resultCode , data );
		
		if( requestCode == egApplication.REQUEST_ID_PURCHASE_ENTITLEMENT )
			onBuyEntitlementResult( activity , resultCode , data );		
	}
	
	
	// Handle buy entitlement's onActivityResult
	private void onBuyEntitlementResult( Activity activity , int resultCode, Intent data)
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::onBuyEntitlementResult( )" );		
		
		try
		{
			// Success on app-store side.
			if (resultCode == Activity.RESULT_OK)
			{
				// Retrieve purchase data and communicate to native code
				String purchase_data = data.getStringExtra( "INAPP_PURCHASE_DATA" );
				if( DEBUG_MODE )
					egNative.LogMessage( "egBilling::onBuyEntitlementResult( )"  + " -- INAPP_PURCHASE_DATA = " +  purchase_data );		
				// Success is reported under the productId read from the store's purchase JSON, not
				// the SKU that was requested.
				onItemBought( new JSONObject( purchase_data ).getString( "productId" ) );
			}
			// Something went wrong
			else
				OnPurchaseFailed( );
		}
		catch( Exception e )
		{
			egNative.LogMessage( "onBuyEntitlementResult error:" + e );
			e.printStackTrace();
			
			// A null data intent or malformed JSON ends here, so a store-side success can still be
			// reported as a failure.
			OnPurchaseFailed( );
		}
	}

	
	// Handle buy consumable's onActivityResult
	private void onBuyConsumableResult( Activity activity , int resultCode, Intent data)
	{	
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::onBuyConsumableResult( )" );		
		
		try
		{
			// Success on app-store side.
			if (resultCode == Activity.RESULT_OK)
			{
								
				// Retrieve purchase data and communicate to native code
				String purchase_data = data.getStringExtra( "INAPP_PURCHASE_DATA" );
				
				if( DEBUG_MODE )
					egNative.LogMessage( "egBilling::onBuyConsumableResult( )"  + " -- INAPP_PURCHASE_DATA = " +  purchase_data );
				
				// Both fields are read before anything is posted, so malformed JSON posts only a
				// failure.
				JSONObject json =new JSONObject( purchase_data );
				String json_product_id = json.getString( "productId" );
				String purchaseToken=json.getString( "purchaseToken" );			
				
				// Bought is posted before consuming and is not withdrawn if the consume fails; the
				// leftover purchase is then consumed by the consume-first step of the next
				// purchaseConsumable for that SKU.
				onItemBought( json_product_id );					
				doConsumeProduct( activity , purchaseToken , json_product_id ); 			
			}
			// Something went wrong
			else
				OnPurchaseFailed( );
		}
		catch( Exception e )
		{
			egNative.LogMessage( "onBuyConsumableResult error:" + e );
			e.printStackTrace();
			
			OnPurchaseFailed( );
		}
	}

	
	// Consumes the given product on a background thread
	private void doConsumeProduct( final Activity activity , final String purchaseToken , final String product_id )
	{
		if( DEBUG_MODE )
			egNative.LogMessage( "egBilling::doConsumeProduct( " + purchaseToken + " , " + product_id + " )" );	
				
		// Without a bound service the consume is skipped silently; the purchase stays owned.
		if( m_Service == null )
			return;
				
				
		// consumePurchase is a blocking call and this runs from onActivityResult, so it is moved
		// to a new thread.
		Thread th = new Thread ()
		{
			@Override
			public void run ()
			{
				try
				{
					 // The returned response code is not checked; only exceptions are logged.
					 m_Service.consumePurchase( IAP_VERSION, activity.getPackageName(), purchaseToken);
				}
				catch( Exception e )
				{
					egNative.LogMessage( "egBilling::doConsumeProduct( " + purchaseToken + " , " + product_id + " ) error:" + e );
					e.printStackTrace();
				}
			}; 
		};
		th.start();
		
	}

}
