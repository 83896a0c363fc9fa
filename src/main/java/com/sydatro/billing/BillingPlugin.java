/*
 * Bridges the game's in-app purchase commands to the Android billing service, which it reaches
 * over an AIDL binder. OnActivityCreate binds the service and reserves two activity request codes.
 * The connection callbacks set or clear the shared m_Service, and each command checks it before
 * use. OnCommand sends buy, restore and price commands to worker threads, which call the service,
 * launch the purchase screen with startIntentSenderForResult or post results. The screen's outcome
 * comes back through OnChildActivityResult, matched by request code, and results reach the game as
 * NativeBridge.PostMessage messages. Price requests made before the connection are held and
 * replayed in onServiceConnected.
 */
package com.sydatro.billing;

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
import com.sydatro.BaseActivity;
import com.sydatro.BasePlugin;
import com.sydatro.NativeBridge;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own ServiceConnection, so the instance passed to bindService in OnActivityCreate is
 * the same one passed to unbindService in OnActivityDestroy.
 */
public class BillingPlugin extends BasePlugin implements ServiceConnection
{

	/**
	 * Binder proxy to the billing service. It is null before onServiceConnected and after
	 * onServiceDisconnected, and worker threads read it, so each entry point checks it before
	 * starting work.
	 */
	private IInAppBillingService m_Service;
	

	/**
	 * Request codes from ctx.reserveRequestID(), assigned in OnActivityCreate. The two purchase
	 * paths pass them to startIntentSenderForResult, and OnChildActivityResult uses them to tell
	 * the consumable flow from the entitlement flow.
	 */
	private int m_ConsumableRequestID = 0;
	private int m_EntitlementRequestID = 0;
		
	/**
	 * Commands
	 */	
	private static final int CF_OS_COMMAND_IAP_RESTORE             = 60;
	private static final int CF_OS_COMMAND_IAP_BUY_CONSUMABLE      = 61;         //* data = product id
	private static final int CF_OS_COMMAND_IAP_BUY_NON_CONSUMABLE  = 62;         //* data = product id
    private static final int CF_OS_COMMAND_IAP_REQUEST_PRICES      = 63;         //* data = json object with an "items" array of product ids; fetches prices and sends formatted texts to the game for display
	
	/**
	 * Messages
	 */	
	private static final int CF_GAME_MESSAGE_IAP_FAILED            = 31;         //* This message is sent when a purchase did not go through.
	private static final int CF_GAME_MESSAGE_IAP_IMPOSSIBLE        = 30;
	private static final int CF_GAME_MESSAGE_IAP_RESTORED          = 32;
	private static final int CF_GAME_MESSAGE_IAP_RESTORING_OVER    = 34;
	private static final int CF_GAME_MESSAGE_IAP_SUCCEEDED         = 33;
	/**
	 * Carries the text of a JSON object that maps each product id to its formatted price, built in
	 * SendPrices.
	 */
	private static final int CF_GAME_MESSAGE_IAP_PRICES_INFO       = 35;


	/**
	 * API version passed as the first argument of every service call; "inapp" is the item type
	 * used in every query and purchase.
	 */
	private static final int IAP_VERSION = 3;
	private static final String IAP_PURCHASE_TYPE = "inapp";

	/**
	 * Holds at most one price request made while m_Service was null; a later early request
	 * overwrites it, and onServiceConnected replays and clears it.
	 */
	private BaseActivity m_RequestOnConnectActivity;
	private String m_RequestOnConnectJSON;
			
	/**
	 * Registers the four command ids that OnCommand handles.
	 */
	public BillingPlugin()
	{
		registerCommand(CF_OS_COMMAND_IAP_RESTORE);	
		registerCommand(CF_OS_COMMAND_IAP_BUY_CONSUMABLE);	
		registerCommand(CF_OS_COMMAND_IAP_BUY_NON_CONSUMABLE);
		registerCommand(CF_OS_COMMAND_IAP_REQUEST_PRICES);	
	}
	
	@Override
	public void onServiceConnected(ComponentName name, 
						IBinder service)
	{
		
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::onServiceConnected( )");
		}
		
		// Wraps the raw binder in the typed interface; from here on the purchase, restore and
		// price paths can run instead of failing or deferring.
		m_Service = IInAppBillingService.Stub.asInterface(service);
		
		// If we have a request to send, do it now:
		if (m_RequestOnConnectActivity != null && m_RequestOnConnectJSON != null)
		{			
			// Replays the deferred request now that m_Service is set; the fields are cleared
			// afterward so a later reconnect does not send it again.
			requestPrices(m_RequestOnConnectActivity, m_RequestOnConnectJSON);
			m_RequestOnConnectActivity = null;
			m_RequestOnConnectJSON = null;
		}		
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::onServiceDisconnected( )");
		}
		
		// Clearing the proxy sends later commands down their not-connected branches: purchases
		// post a failure, restore ends at once, and price requests are deferred.
		m_Service = null;
	}
	
	//Preparing for billing
	@Override
	public void OnActivityCreate(BaseActivity ctx)
	{		
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin preparing..");
		}
		
		try
		{		
			// Setting the package makes the service intent explicit, which Android requires for
			// binding; a failure to bind is only logged and leaves m_Service null.
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			ctx.bindService(intent, this, Context.BIND_AUTO_CREATE);						
		}
		catch (Exception e)
		{
			NativeBridge.LogMessage("egBilling::prepareBilling( ) failed, error = " + e);
		}	
		
		// Reserved whether or not binding succeeded, so the two codes exist before any purchase
		// screen can return.
		m_ConsumableRequestID = ctx.reserveRequestID();
		m_EntitlementRequestID = ctx.reserveRequestID();
	}
			
	//Releasing the billing service
	@Override
	public void OnActivityDestroy(BaseActivity ctx)
	{		
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::OnActivityDestroy( )");
		}
		
		try
		{		
			// unbindService throws when this connection was never bound, for example after a
			// failed bindService; the exception is only logged.
			ctx.unbindService(this);						
		}
		catch (Exception e)
		{
			NativeBridge.LogMessage("BillingPlugin::OnActivityDestroy( ) failed, error = " + e);
		}			
	}	

	@Override
	public void OnChildActivityResult(BaseActivity ctx, int requestCode, int resultCode, Intent data)
	{				
		// Results with any other request code are ignored here; the consumable branch also passes
		// ctx, because that result handler consumes the item afterward.
		if (requestCode == m_ConsumableRequestID)
		{	
			onBuyConsumableResult(ctx, resultCode, data);
		}
		else if (requestCode == m_EntitlementRequestID)
		{	
			onBuyEntitlementResult(resultCode, data);
		}
	}
	
    @Override
    public boolean OnCommand(BaseActivity ctx, int id, String data, int data_param)
    {    	 	
		// Each recognised id returns true as soon as its work is started or deferred, not when it
		// completes; any other id returns false.
		if (id == CF_OS_COMMAND_IAP_BUY_CONSUMABLE)
		{
			purchaseConsumable(ctx, data);
			return true;
		}
		else if (id == CF_OS_COMMAND_IAP_BUY_NON_CONSUMABLE)
		{
			purchaseEntitlement(ctx, data);
			return true;
		}			
		else if (id == CF_OS_COMMAND_IAP_RESTORE)
		{
			restorePurchases(ctx);
			return true;
		}
    	else if (id == CF_OS_COMMAND_IAP_REQUEST_PRICES)
    	{
    		requestPrices(ctx, data);
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
	/**
	 * Returns -1 when the intent has no extras, as GetResponseCodeFromBundle does for a missing
	 * code; -1 matches none of the billing constants, so callers treat it as not OK.
	 */
	private int GetResponseCodeFromIntent(Intent i)
	{
		Bundle extras = i.getExtras();
		if (extras == null) {
			return -1; // Intent with no extras
		}
		
		return GetResponseCodeFromBundle(extras);
	}

	/**
	 * Reads the code as an Object so that either Integer or Long is accepted; a Long is narrowed
	 * with intValue, and a missing or differently typed value gives -1 and a log line.
	 */
	private int GetResponseCodeFromBundle(Bundle extras)
	{
		Object responseCode = extras.get(RESPONSE_CODE);
		if (responseCode == null) {
			NativeBridge.LogMessage("BillingPlugin::GetResponseCodeFromBundle( ). Intent with no response code");
			return -1;
		}
		else if (responseCode instanceof Integer) {
			return (Integer)responseCode;
		}
		else if (responseCode instanceof Long) {
			return ((Long)responseCode).intValue();
		}
		else {
			NativeBridge.LogMessage("BillingPlugin::GetResponseCodeFromBundle( ). Unexpected type for intent response code: " + responseCode.getClass().getName());
			return -1;
		}
	}	

	/**
	 * Each restored product id goes to the game as its own message; onRestoreOver then posts an
	 * empty-text message that marks the end of the list.
	 */
	private void onItemRestored(String product_id)
	{
		NativeBridge.LogMessage("BillingPlugin::onItemRestored( " + product_id + ")");
		NativeBridge.PostMessage(CF_GAME_MESSAGE_IAP_RESTORED, product_id, 0);
	}
	private void onRestoreOver()
	{
		NativeBridge.LogMessage("BillingPlugin::onRestoreOver( )");
		NativeBridge.PostMessage(CF_GAME_MESSAGE_IAP_RESTORING_OVER, "", 0);
	}

	/**
	 * Used both for a completed purchase and for an item the service reports as already owned.
	 */
	private void onItemBought(String product_id)
	{
		NativeBridge.LogMessage("BillingPlugin::onItemBuySuccess( " + product_id + ")");
		NativeBridge.PostMessage(CF_GAME_MESSAGE_IAP_SUCCEEDED, product_id, 0);
	}	
	
	/**
	 * Posts the failure with empty text, so no product id goes with it.
	 */
	private void OnPurchaseFailed()
	{
		NativeBridge.LogMessage("BillingPlugin::OnPurchaseFailed( )");
		NativeBridge.PostMessage(CF_GAME_MESSAGE_IAP_FAILED, "", 0);
	}
    
    /**
     * Response codes compared against the service's replies; only these three are told apart, and
     * the purchase paths handle any other value as a failure.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * Bundle and intent keys used to read service replies and to build the SKU details query.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST"; 
    
	/**
	 * Restore runs on a worker thread because service calls are blocking binder calls; the
	 * no-service path, the normal path and the exception path each end by posting the
	 * restoring-over message.
	 */
	private void restorePurchases(final BaseActivity ctx)
	{
		if (DEBUG_MODE)
		{		
			NativeBridge.LogMessage("BillingPlugin::restorePurchases( )");
		}	
		
		if (m_Service == null)
		{			
			onRestoreOver();
			return;
		}
		
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					doRestorePurchases(ctx);
					onRestoreOver();
				}
				catch (Exception e)
				{
					onRestoreOver();
					// just log..
					NativeBridge.LogMessage("BillingPlugin::restorePurchases( ) error:" + e);
					e.printStackTrace();
				}
			}
		}.start();				
	}

	/**
	 * Pages through owned items: each getPurchases call passes the previous continuation token,
	 * starting from null, and the loop stops when no token comes back. A non-OK page ends the walk
	 * quietly and keeps the items already reported. Example: two pages of 3 and 1 items post four
	 * restored messages.
	 */
	private void doRestorePurchases(BaseActivity ctx) throws RemoteException
	{
		if (DEBUG_MODE)
		{	
			NativeBridge.LogMessage("BillingPlugin::doRestorePurchases( )");
		}	
		
		String cToken = null;
		do
		{
			Bundle request = m_Service.getPurchases(IAP_VERSION, ctx.getPackageName(), IAP_PURCHASE_TYPE, cToken);
			int response = request.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return;
			}

			ArrayList<String> purchasedSkus =  request.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);			
			// An OK page with no item list posts nothing but still follows the continuation token.
			if ( purchasedSkus != null )
			{
				for(int i=0; i<purchasedSkus.size(); i++)
				{
					// just make the items restored..
					onItemRestored(purchasedSkus.get(i));
				}
			}

			cToken = request.getString(INAPP_CONTINUATION_TOKEN);
		}
		while ( cToken != null );		
	}

	/**
	 * Runs the purchase request off the calling thread; an exception from the service or from
	 * launching the purchase screen is reported to the game as a failure.
	 */
	private void purchaseEntitlement(final BaseActivity ctx, final String product_id)
	{
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::purchaseEntitlement(" + product_id + ")");
		}
		
		if (m_Service == null)
		{			
			OnPurchaseFailed();
			return;
		}

		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					doPurchaseEntitlement(ctx, product_id);
				}
				catch (Exception e)
				{
					OnPurchaseFailed();
					NativeBridge.LogMessage("BillingPlugin::purchaseEntitlement(" + product_id + ") failed, exception=" + e);
					e.printStackTrace();
				}
			}
		}.start();		
	}

	/**
	 * Asks the service for a buy intent, passing the product id both as the item and as the last
	 * argument. On OK with a pending intent it launches the purchase screen, and the outcome
	 * arrives later in onBuyEntitlementResult. An already-owned item is reported as bought at
	 * once; every other case, including OK without an intent, posts a failure.
	 */
	private void doPurchaseEntitlement(BaseActivity ctx, String product_id) throws RemoteException, IntentSender.SendIntentException
	{		
		if (DEBUG_MODE)
		{	
			NativeBridge.LogMessage("BillingPlugin::doPurchaseEntitlement( " + product_id + ")");
		}	
		
		Bundle buyIntentBundle = m_Service.getBuyIntent(IAP_VERSION, ctx.getPackageName(), product_id, IAP_PURCHASE_TYPE, product_id);
		
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt(RESPONSE_CODE));
		}
		
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			// Empty fill-in intent; the three zeros leave the intent flags unchanged.
			final Intent intent = new Intent();
			PendingIntent appPendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (appPendingIntent != null)
			{			
				ctx.startIntentSenderForResult(
						appPendingIntent.getIntentSender(), 
						m_EntitlementRequestID, 
						intent,
						0,
						0,
						0);
				return;
			}
		}
		else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
		{
			// already own this item..
			onItemBought(product_id);
			return;
		}
		OnPurchaseFailed();
	}
	
	/**
	 * Request purchase of a consumable item. The item is consumed once the purchase has gone through.
	 */
	private void purchaseConsumable(final BaseActivity ctx, final String product_id)
	{
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::purchaseConsumable(" + product_id + ")");
		}	
		
		if (m_Service == null)
		{			
			OnPurchaseFailed();
			return;
		}		
		
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					doPurchaseConsumable(ctx, product_id);
				}
				catch (Exception e)
				{
					OnPurchaseFailed();
					NativeBridge.LogMessage("BillingPlugin::purchaseConsumable(" + product_id + ") failed, exception=" + e);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Consumes any earlier unconsumed purchase of the same product first, because an owned
	 * consumable cannot be bought again until it is consumed; that call's result is only logged.
	 * When the service still reports the item as already owned, it consumes the item and reports
	 * it bought without showing the purchase screen.
	 */
	private void doPurchaseConsumable(BaseActivity ctx, String product_id) throws RemoteException, IntentSender.SendIntentException
	{		
		if (DEBUG_MODE)
		{	
			NativeBridge.LogMessage("BillingPlugin::doPurchaseConsumable( " + product_id + ")");
		}
		
		// we don't really care about the result here. we just want to try to consume, just in case there was something lingering around
		NativeBridge.LogMessage("BillingPlugin::trying to consume first .. "); 
		NativeBridge.LogMessage("BillingPlugin::trying to consume, resulted in " + doConsumePurchaseBySKU(ctx, product_id));			
		
		Bundle buyIntentBundle = m_Service.getBuyIntent(IAP_VERSION, ctx.getPackageName(), product_id, IAP_PURCHASE_TYPE, product_id);

		if (DEBUG_MODE)
			NativeBridge.LogMessage("getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt(RESPONSE_CODE));
		
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			final Intent intent = new Intent();
			PendingIntent appPendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (appPendingIntent != null)
			{			
				ctx.startIntentSenderForResult(
						appPendingIntent.getIntentSender(), 
						m_ConsumableRequestID, 
						intent,
						0,
						0,
						0);
				return;
			}
		}
		else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
		{
			if (DEBUG_MODE)
			{
				NativeBridge.LogMessage("BillingPlugin::doPurchaseConsumable( " + product_id + " ) -- BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, consuming .. ");
			}
			doConsumePurchaseBySKU(ctx, product_id);		
			onItemBought(product_id);
			return;
		}		
		
		OnPurchaseFailed();
	}
	
	/**
	 * Walks the owned items page by page to find the purchase record for sku, consumes it through
	 * doConsume and returns that call's response code. Returns BILLING_RESPONSE_RESULT_ERROR when
	 * sku is not owned or a page query is not OK.
	 */
	private int  doConsumePurchaseBySKU(BaseActivity ctx, String sku) throws RemoteException
	{
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + sku + " )");
		}	
		
		int result = BILLING_RESPONSE_RESULT_ERROR;
		
		String cToken = null;
		do 
		{
			Bundle purchaseQueryBundle = m_Service.getPurchases(IAP_VERSION, ctx.getPackageName(), IAP_PURCHASE_TYPE, cToken);
			
			if (purchaseQueryBundle.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> skuList = purchaseQueryBundle.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
				ArrayList<String> dataList = purchaseQueryBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);

				if ( dataList != null && skuList != null )
				{
					int dataCount = dataList.size();
					int skuCount = skuList.size();
					
					// Entries pair by index, and only indices present in both lists are compared:
					// with 3 SKUs and 2 data entries, only indices 0 and 1 are checked.
					int maxLen = dataCount>skuCount?skuCount:dataCount;
					
					if (DEBUG_MODE)
					{
						NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + sku + " ) -- dataList.size = " + dataList.size() + " skuList.size = " + skuList.size());
					}
					
					for(int i=0; i<maxLen; i++)
					{				
						if (DEBUG_MODE)
						{					
							NativeBridge.LogMessage( String.format(Locale.US, "BillingPlugin::doConsumePurchaseBySKU( %s ) / %d / SKU=%s , DATA=%s", sku, i, skuList.get(i), dataList.get(i)));
						}			
						// Stops at the first matching SKU, so only one purchase record is consumed
						// per call.
						if (sku.equals(skuList.get(i)))
						{
							result = doConsume(ctx.getPackageName(), dataList.get(i));					
							// done here, hopefully consumed ok.
							return result;
						}
					}			
				}			
				// A missing token ends the loop; a non-OK page breaks out instead, and the error
				// result is returned.
				cToken = purchaseQueryBundle.getString(INAPP_CONTINUATION_TOKEN);
			}
			else
				break;			
		}
		while (cToken != null);	
		
		// item not found, or the purchases query failed
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + sku + " ) failed, item not found in purchases list?!");
		}
		
		return result;
	}
	
	/**
	 * Consume a bought item.
	 * @param app_id app package name/id
	 * @param data purchase data string
	 */
	private int doConsume(String app_id, String data)
	{
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::doConsume( " + app_id + " , " + data + " )" );
		}
		
		int consumeRequestResult = BILLING_RESPONSE_RESULT_ERROR; 
		try
		{
			JSONObject jo = new JSONObject(data);
						
			String pToken = jo.getString("purchaseToken"); // Purchase token			
			if (DEBUG_MODE)
			{
				NativeBridge.LogMessage("Calling consume(" + IAP_VERSION + " , " + app_id + "," + pToken + ")");
			}
			
			consumeRequestResult = m_Service.consumePurchase(IAP_VERSION, app_id, pToken);
		}
		catch(Exception e)
		{
			NativeBridge.LogMessage("purchaseConsumableItem failed, exception=" + e);
			e.printStackTrace();
		}
		
		return consumeRequestResult;		
	}
	
	/**
	 * Handles the purchase screen's result for non-consumables. Success needs both
	 * Activity.RESULT_OK and a billing code of OK; the productId from the purchase record JSON is
	 * then reported as bought. A null data intent, missing extras or bad JSON each end in a
	 * failure message.
	 */
	private void onBuyEntitlementResult(int resultCode, Intent data)
	{		
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( )");
		}	
		
		try
		{
			int responseCode = GetResponseCodeFromIntent(data);			
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
			{
				String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
				// may be null..				
				if (purchaseData == null)
				{
					if (DEBUG_MODE)
					{
						NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( ): billing response is null");
					}					
					OnPurchaseFailed();
					return;
				}
				else
				{					
					if (DEBUG_MODE)
					{
						NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( ) -- INAPP_PURCHASE_DATA = " + purchaseData);
					}
					
					JSONObject jo = new JSONObject(purchaseData);					
					String sku = jo.getString("productId");

					onItemBought(sku);
				}
			}
			else
			{
				// Report as a failed purchase; log the response code only when the activity itself returned ok.
				if (resultCode == Activity.RESULT_OK)
				{
					NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( ): billing response is not ok: " + responseCode);
				}
				OnPurchaseFailed();
			}
		}
		catch (Exception e)
		{
			// just log..
			NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult error:" + e);
			e.printStackTrace();
			OnPurchaseFailed();
		}		
	}
	
	/**
	 * Unlike onBuyEntitlementResult, this checks only the activity result code, not the billing
	 * response code. On success the game is told first, and consumption follows on its own thread,
	 * so a consume that fails does not undo the success message.
	 */
	private void onBuyConsumableResult(BaseActivity ctx, int resultCode, Intent data)
	{
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult( )");
		}
		try
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);

				// may be null..
				if (purchaseData == null)
				{
					if (DEBUG_MODE)
					{
						NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult( ): billing response is null");
					}
					
					OnPurchaseFailed();
				}
				else
				{					
					if (DEBUG_MODE)
					{
						NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult( ) -- INAPP_PURCHASE_DATA = " + purchaseData);
					}
					
					JSONObject jo = new JSONObject(purchaseData);
					
					String sku = jo.getString("productId");
					// getString throws on a missing key; that routes to the catch and reports a
					// failure even when productId was already read.
					String pToken = jo.getString("purchaseToken"); // Purchase token					
					
					// immediately inform the game, that the product will be shipped shortly.
					onItemBought(sku);
					// then consume the item.. this can be done in a separate thread.
					doConsumeProduct(ctx, pToken, sku);
				}
			}
			else
			{
				OnPurchaseFailed();
			}
		}
		catch (Exception e)
		{
			// just log..
			NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult error:" + e);
			e.printStackTrace();
			OnPurchaseFailed();
		}
	}
	
	/**
	 * Consumes by the token taken straight from the purchase result, with no SKU lookup; it
	 * returns without consuming if the service has disconnected.
	 */
	private void doConsumeProduct(final BaseActivity ctx, final String purchaseToken, final String product_id)
	{
		if (DEBUG_MODE)
		{	
			NativeBridge.LogMessage("BillingPlugin::doConsumeProduct( " + purchaseToken + " , " + product_id + " )");
		}		

		if (m_Service == null)
			return;
		
		new Thread()
		{
			@Override
			public void run()
			{				
				try
				{
					m_Service.consumePurchase(IAP_VERSION, ctx.getPackageName(), purchaseToken);				
				}
				catch (Exception e)
				{
					// just log..
					NativeBridge.LogMessage("BillingPlugin::doConsumeProduct( " + purchaseToken + " , " + product_id + " ) error:" + e);
					e.printStackTrace();
				}
			}
		}.start();		
	}
	
	/**
	 * Defers the request while not connected; otherwise it starts the fetch on a worker thread,
	 * and errors from the query or from formatting are logged inside that thread, not in this
	 * catch.
	 */
	private void requestPrices(BaseActivity ctx, String data)
	{
		if (DEBUG_MODE)
		{
			NativeBridge.LogMessage("BillingPlugin::requestPrices( " + data + " )");
		}
		
		// not connected yet: remember the request and send it once the service is connected
		if (m_Service == null)
		{
			m_RequestOnConnectActivity = ctx;
			m_RequestOnConnectJSON = data;
			return;
		}
		
		try
		{
			doRequestPrices(ctx, data);
		}
		catch (Exception e)
		{
			NativeBridge.LogError("BillingPlugin::requestPrices(" + data + " ) failed, error=" + e);	
		}
	}
	
	/**
	 * Query and formatting run on a new thread because getSkuDetails is a blocking binder call.
	 * Any exception, including malformed input JSON, is logged as an error, and no prices message
	 * is sent.
	 */
	private void doRequestPrices(final BaseActivity ctx, final String json_items)
	{	
		new Thread(new Runnable() 
		{		
			@Override
			public void run()
			{				
				try					
				{	
					NativeBridge.LogMessage("Request prices thread started.");

					ArrayList<String> responses = GetSkuDetails(ctx, json_items);					
					SendPrices(responses);
				}
				catch (Exception e)
				{
					NativeBridge.LogError("BillingPlugin::doRequestPrices( ) failed, error=" + e);
				}			
			}
		}).start();
	}


    /**
     * Expects input such as {"items":["a","b"]}; the top-level value must be a JSON object or the
     * cast throws. The ids go into the query bundle under ITEM_ID_LIST. When the reply has no
     * DETAILS_LIST, the reason is logged and null is returned.
     */
    private ArrayList<String> GetSkuDetails(final BaseActivity ctx, String json_items) throws RemoteException, JSONException
    {
        ArrayList<String> skuList;

        NativeBridge.LogMessage("Request prices :: 1 .");

        JSONTokener tokener = new JSONTokener(json_items);
        JSONObject json_object = (JSONObject)tokener.nextValue();
        skuList = new ArrayList<String>();

        JSONArray json_array = json_object.getJSONArray("items");
        for (int i = 0; i < json_array.length(); ++i)
        {
            skuList.add(json_array.getString(i));
        }

        NativeBridge.LogMessage("Request prices :: 2 .");

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);

        Bundle skuDetails =
                m_Service.getSkuDetails(IAP_VERSION,
                        ctx.getPackageName(), IAP_PURCHASE_TYPE, querySkus);

        NativeBridge.LogMessage("Request prices :: 3 .");

        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
        {
            int response = GetResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                NativeBridge.LogMessage("BillingPlugin::doRequestPrices( ) :getSkuDetails( ) failed");
            }
            else
            {
                NativeBridge.LogMessage("BillingPlugin::doRequestPrices( ) getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
        }

        return skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
    }

	/**
	 * Builds one JSON object keyed by productId from the detail entries. Each price is
	 * price_amount_micros divided by one million, formatted in the entry's currency with US number
	 * formatting; for example, 990000 micros in USD becomes 0.99 and is shown as "$0.99". An entry
	 * that parses to null makes the method return without posting anything.
	 */
	private void SendPrices(ArrayList<String> responses) throws JSONException
	{
		JSONObject prices_object = new JSONObject();		
		JSONTokener tokener;
		JSONObject json_object;		
		for (String response : responses)
		{
			tokener = new JSONTokener(response);
			json_object = (JSONObject)tokener.nextValue();
			
			if (json_object == null)
				return;

			String price = json_object.getString("price_currency_code"); // currency code, needed to format the price properly
			double priceValue = json_object.getDouble("price_amount_micros") / 1E6;
			
	        //Format the price
	        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US); 
	        // Currency.getInstance throws for an unknown currency code, and that aborts the whole
	        // prices message.
	        formatter.setCurrency(Currency.getInstance(price));
	        
	        price =  formatter.format(priceValue);

			// A repeated productId overwrites the earlier price in the object.
			prices_object.put(json_object.getString("productId"), price);
		}
		
		NativeBridge.PostMessage(CF_GAME_MESSAGE_IAP_PRICES_INFO, prices_object.toString(), 0);					
	}

	/**
	 * Lifecycle hooks this plugin does not need; binding and unbinding happen only in
	 * OnActivityCreate and OnActivityDestroy.
	 */
	@Override
	public void OnActivityResume(BaseActivity ctx)
	{
	}
	@Override
	public void OnActivityPause(BaseActivity ctx)
	{
	}

	@Override
	public void OnActivityWindowFocusChanged(BaseActivity ctx, boolean hasFocus)
	{
	}

	@Override
	public void OnActivityStart(BaseActivity ctx)
	{
	}
	@Override
	public void OnActivityStop(BaseActivity ctx)
	{
	}
}
