// Stand-in for the Play Store's billing service, bound for its BIND intent by the start and by tests:
// it sells the catalogue that whoever binds it gives, and nothing is owned until a payment completes.
// Only pay(), the payment screen, completes one, and only a test calls it.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Store extends IInAppBillingService.Stub
{
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_Context;
	private final String m_Currency;
	private final Map<String, Long> m_PriceMicros;
	/** product id to its purchase data */
	private final Map<String, JSONObject> m_Owned = new LinkedHashMap<>();

	public Store(Context context, String currency, Map<String, Long> priceMicros)
	{
		m_Context = context;
		m_Currency = currency;
		m_PriceMicros = priceMicros;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			// The details hold only productId, type, price_amount_micros and price_currency_code,
			// whereas the Play Store service also gives fields such as the formatted price, title
			// and description.
			if(m_PriceMicros.containsKey(sku))
				details.add(json("productId", sku, "type", type, "price_amount_micros", m_PriceMicros.get(sku), "price_currency_code", m_Currency).toString());
		}

		Bundle response = response(RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if(!m_PriceMicros.containsKey(sku))
			return response(RESULT_ITEM_UNAVAILABLE);
		if(m_Owned.containsKey(sku))
			return response(RESULT_ITEM_ALREADY_OWNED);

		Intent buy = new Intent(ACTION_BUY).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle response = response(RESULT_OK);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, sku.hashCode(), buy, PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<>(m_Owned.keySet());
		ArrayList<String> data = new ArrayList<>();
		for(JSONObject purchase : m_Owned.values())
			data.add(purchase.toString());

		Bundle response = response(RESULT_OK);
		// No INAPP_DATA_SIGNATURE_LIST or continuation token is returned, unlike the Play Store
		// service, and type and continuationToken are ignored.
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return response;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for(Map.Entry<String, JSONObject> purchase : m_Owned.entrySet())
		{
			if(purchase.getValue().optString("purchaseToken").equals(purchaseToken))
			{
				m_Owned.remove(purchase.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * The payment screen: the player pays for the product, which is then owned. Returns the
	 * screen's result data for the buyer's onActivityResult.
	 */
	public synchronized Intent pay(String sku)
	{
		// The purchase data has no developerPayload or orderId and no signature is returned,
		// unlike the Play Store service.
		JSONObject purchase = json("packageName", m_Context.getPackageName(), "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "purchaseToken", UUID.randomUUID().toString());
		m_Owned.put(sku, purchase);
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
	}

	public synchronized ArrayList<String> owned()
	{
		return new ArrayList<>(m_Owned.keySet());
	}

	private static Bundle response(int code)
	{
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	private static JSONObject json(Object... pairs)
	{
		try
		{
			JSONObject object = new JSONObject();
			for(int i = 0; i < pairs.length; i += 2)
				object.put((String)pairs[i], pairs[i + 1]);
			return object;
		}
		catch(JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
