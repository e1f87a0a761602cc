// Stand-in for the Play Store's billing service, which is not to be had here. Its catalogue starts empty and
// nothing is owned: only a test's own call to addProduct or setOwned changes that.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StandInBillingService extends IInAppBillingService.Stub {

	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final Set<String> owned = new LinkedHashSet<String>();

	public StandInBillingService(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String price) {
		prices.put(sku, price);
	}

	public void setOwned(String sku) {
		owned.add(sku);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (!prices.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("packageName", packageName);
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				// Each detail holds only productId and price, while the Play Store's SKU details
				// also carry fields such as title, description and type.
				details.add(json(sku, "price", prices.get(sku)));
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(owned);
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : skus) {
			data.add(json(sku, "packageName", packageName));
			// No signature is made here, while the Play Store signs each purchase's data.
			signatures.add("");
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	private static String json(String sku, String key, String value) {
		try {
			return new JSONObject().put("productId", sku).put(key, value).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
