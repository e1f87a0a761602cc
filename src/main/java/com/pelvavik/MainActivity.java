/*
 * Runs a full-screen WebView that shows HTML pages from the app assets, exposing JsObject to them
 * as host_ANDROID. On creation it binds to the Play Store's in-app billing service, whose binder
 * arrives asynchronously in onServiceConnected; until then mService is null and the purchase
 * methods fall into their catch blocks and return their defaults. The page asks for purchases,
 * prices and ownership through JsObject, and purchase results come back via onActivityResult.
 * Configuration changes reapply the saved language and swap in a new AdMob banner, and the back
 * key is handed to the page's script.
 */
package com.pelvavik;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ServiceConnection {

	JsObject host = null;

	IInAppBillingService mService;

	private boolean mAlternateTitle = false;

	
	/**
	 * Same steps as JsObject.setCurrentLanguage, but does nothing for a null activity: sets the
	 * default locale, pushes it into three Resources objects and saves it under languagePref.
	 */
	public static void setCurrent(String newLanguage, Activity activity) 
	{
		if(activity != null)
		{
			Locale locale = new Locale(newLanguage); 
		    Locale.setDefault(locale);
			
			Configuration config = new Configuration();
			config.locale = locale;
			
			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
			
			activity.getApplicationContext().getResources().updateConfiguration(config, 
					activity.getBaseContext().getResources().getDisplayMetrics());
			
			activity.getResources().updateConfiguration(config, 
					activity.getBaseContext().getResources().getDisplayMetrics());
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			 
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("languagePref", newLanguage);
			editor.commit();
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Must precede setContentView; requesting a window feature after content is added throws
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		// Resolved by name; an unknown name gives 0 and setContentView then throws.
		setContentView(getBaseContext().getResources().getIdentifier("layout/main", null, getBaseContext().getPackageName()));
		
		
		/*********************************************************************
		 * 										INAPPS
		 *********************************************************************/
		
		try
		{
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Binding is asynchronous; any exception here is ignored and mService stays null.
			bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		}
		catch(Exception e)
		{
			
		}

		/*********************************************************************
		 * 										ADMOB
		 *********************************************************************/

		try
		{
			AdView adView = (AdView) this.findViewById(getBaseContext().getResources().getIdentifier("id/adView3", null, getBaseContext().getPackageName()));


			if(adView != null)
			{
				// Outside demo mode the banner is hidden; in demo mode an ad is requested, with
				// the listed devices receiving test ads.
				if(isDemo() == false)
				{
					adView.setVisibility(View.GONE);
				}
				else
				{
					AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("920CAFD70B29417630C9EB362EB09F82")
					.addTestDevice("A5BCDC7D04F5BEE0A104FCF355910247")
					.addTestDevice("7E612AC112CE16C298D63A741FF55724")
					.addTestDevice("F40E61B01FE8420A91463AB68E7BDF14")
					.addTestDevice("D88BF89A11100B92A4F2129C1430F994")
					.build();



					adView.loadAd(adRequest);

				}

			}
		}
		catch(Exception e) {}
		

		
		WebView wv = (WebView) findViewById
				(getBaseContext().getResources().getIdentifier("id/webView1", null, getBaseContext().getPackageName()));

		
		// Created once per activity instance and kept as the bridge for the page.
		if(host == null)
		{
			host = new JsObject(this, wv);
		}
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new MyWebViewClient());
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(true);
		
		// Page scripts see "ANDROID" as navigator.userAgent; with caching off, asset pages are
		// reloaded each time.
		ws.setUserAgentString("ANDROID"); 
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page scripts reach JsObject's annotated methods as window.host_ANDROID.
		wv.addJavascriptInterface(host, "host_ANDROID");
		
		
		// An activity can be started with a PageName extra; without one the index page loads.
		String PageName = null;
		Bundle b = this.getIntent().getExtras();
		if(b != null)
		{
			PageName = b.getString("PageName");	
		}
		
		if(PageName == null)
		{
			PageName = "index";
		}
		
		try
		{
			// Both setters exist only from API 16, hence the version check; they let file pages
			// load other local files from script.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				ws.setAllowUniversalAccessFromFileURLs(true);
				ws.setAllowFileAccessFromFileURLs(true);
			}
		}
		catch(Exception e)
		{}
		String pageUrl = "file:///android_asset/" + PageName + ".html";
		// Example: PageName "../x" gives path /android_asset/../x.html, which normalizes to
		// /x.html and fails the check, so index.html loads instead.
		if(!isAssetPage(pageUrl))
		{
			pageUrl = "file:///android_asset/index.html";
		}
		wv.loadUrl(pageUrl);
	}
	
	/**
	 * Accepts a URL only if its path, with backslashes turned into slashes and dot segments
	 * resolved, still starts with /android_asset/; a URISyntaxException counts as rejection.
	 */
	private static boolean isAssetPage(String url)
	{
		try
		{
			String path = new URI(url).getPath();
			if(path == null)
			{
				return false;
			}
			path = new URI(null, null, path.replace('\\', '/'), null).normalize().getPath();
			return path != null && path.startsWith("/android_asset/");
		}
		catch(URISyntaxException e)
		{
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 1001 is the request code PurchaseItem passes to startIntentSenderForResult.
		if (requestCode == 1001) 
		{           
			// Extras carry the billing response code, the purchase JSON and its signature.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	        if (resultCode == RESULT_OK) 
	        {
	            try {
	                JSONObject jo = new JSONObject(purchaseData);
	                String productId = jo.getString("productId");
	            }
	            catch (JSONException e) 
		        {
	                e.printStackTrace();
	            }
	        }
	    }
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// host exists only after onCreate; the saved language is reapplied because a configuration
		// change can bring back the system locale.
		if(host != null)
		{
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				 
				String userLanguage = prefs.getString("languagePref", null);
				
				if(userLanguage != null)
				{
					host.setCurrentLanguage(userLanguage);
				}
			}
			catch(Exception e)
			{
				
			}
		}
		

		/*********************************************************************
		 * 										ADMOB
		 *********************************************************************/
		
		try
		{
			AdView adView = (AdView) this.findViewById(getBaseContext().getResources().getIdentifier("id/adView3", null, getBaseContext().getPackageName()));

			if(adView != null)
			{
				if(isDemo() == false)
				{
					adView.setVisibility(View.GONE);
				}
				else
				{
					// Replace the banner with a fresh one so it fits the new configuration
					RelativeLayout parent = (RelativeLayout) adView.getParent();
					
					// The old view's layout params and id are carried over so sibling rules that
					// refer to adView3 keep working.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
					
					parent.removeView(adView);
					
					// Releases the old ad's resources once it is out of the layout.
					adView.destroy();
					
				    adView = new AdView(this);
				    // A smart banner takes its width from the screen, which is why a new view is
				    // built after rotation.
				    adView.setAdSize(AdSize.SMART_BANNER);
				    adView.setAdUnitId(getString(getBaseContext().getResources().getIdentifier("string/banner_ad_unit_id", null, getBaseContext().getPackageName())));
				    AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("920CAFD70B29417630C9EB362EB09F82")
					.addTestDevice("A5BCDC7D04F5BEE0A104FCF355910247")
					.addTestDevice("7E612AC112CE16C298D63A741FF55724")
					.build(); 
				    adView.setId(getBaseContext().getResources().getIdentifier("id/adView3", null, 
				    		getBaseContext().getPackageName()));
				    parent.addView(adView, layoutParams);
				    adView.loadAd(adRequest);
				}
				
			}
		}
		catch(Exception e) {}

	}
	
	/**
	 * Read by onCreate and onConfigurationChanged to hide or load adView3; it returns true.
	 */
	public boolean isDemo() 
	{
		return true;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Only unbinds while connected, since onServiceDisconnected clears mService.
		if (mService != null) 
		{
			unbindService(this);
		}
	}
	
	
	@Override 
    public boolean onKeyDown(int code, KeyEvent event)
    {
       // Back is not passed on: the page's _onBackButton function decides, and returning true
       // keeps the activity from finishing.
       if(code != KeyEvent.KEYCODE_BACK)
       {
           return super.onKeyDown(code, event);
       }
       WebView wv = (WebView) findViewById(getBaseContext().getResources().getIdentifier("id/webView1", null, getBaseContext().getPackageName()));
       wv.loadUrl("javascript:_onBackButton()");
       return true;
    }
	
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		// Wraps the binder in the billing AIDL interface; from here on the purchase methods can
		// reach the store.
		mService = IInAppBillingService.Stub.asInterface(service);

	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		mService = null;

	}
	
	/**
	 * Asks billing API version 3 for a buy intent for an "inapp" item. Response code 0 means
	 * success, and the store's purchase screen is then launched with request code 1001; the
	 * outcome reaches onActivityResult, while this method returns false on every path. Any
	 * failure, including mService still null before binding, is logged and swallowed.
	 */
	public boolean PurchaseItem(String itemID)
	{
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), itemID, "inapp", 
					"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

			int response = buyIntentBundle.getInt("RESPONSE_CODE");
					if(response == 0) 
					{
			    		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			    		startIntentSenderForResult(pendingIntent.getIntentSender(),
			            		1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
			            		Integer.valueOf(0));
					}
					else
					{
						Log.d("IN-APP", "PurchaseItem: response = " + response);
					}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Queries details for the single item and returns its "price" string as formatted by the
	 * store; null on a non-zero response, no matching productId or any exception.
	 */
	public String GetPurchasePrice(String itemID)
	{
		try 
		{
	    		ArrayList<String> skuList = new ArrayList<String> ();
	    		skuList.add(itemID);
	    		Bundle querySkus = new Bundle();
	    		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
	    		Bundle skuDetails = mService.getSkuDetails(3, this.getPackageName(), "inapp", querySkus);

	    		int response = skuDetails.getInt("RESPONSE_CODE");
	    		if (response == 0) 
	    		{
		   	     	ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

		   	     	for (String thisResponse : responseList) 
		   	     	{
		   	     		JSONObject object = new JSONObject(thisResponse);
		   	     		String sku = object.getString("productId");
		   	     		String price = object.getString("price");
		   	     		Log.d("IN-APP", "Available " + sku + " = " + price);
		   	     		if(sku.equals(itemID))
		   	     		{
		   	     			return price;
		   	     		}
		   	     	}
	    		}
	    		else
	    		{
	    			Log.d("IN-APP", "GetPurchasePrice: response = " + response);
	    		}
	    } 
	    catch (Exception e) 
	    {
	    		e.printStackTrace();
	    }
	    
		return null;
	}
	
	public boolean IsItemPurchased(String itemID)
	{
		try
		{
			// A null continuation token asks for the first page of owned items.
			Bundle ownedItems = mService.getPurchases(3, this.getPackageName(), "inapp", null);
		    int response = ownedItems.getInt("RESPONSE_CODE");
		    if (response == 0) 
		    {
		    	ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		    	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    	ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		    	String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

		    	// The three lists are parallel: index i in each belongs to the same purchase, so
		    	// they are read together.
		    	for (int i = 0; i < purchaseDataList.size(); ++i) 
		    	{
		    		String purchaseData = purchaseDataList.get(i);
		    		String signature = signatureList.get(i);
		    		String sku = ownedSkus.get(i);

		    		Log.d("IN-APP", purchaseData + " " + signature + " " + sku);
		    		// True as soon as an owned SKU equals the id; otherwise false, also on errors.
		    		if(sku.equals(itemID))
	   	     		{
		    			return true;
	   	     		}
		    	}
		    }
		    else
		    {
		    	Log.d("IN-APP", "IsItemPurchased: response = " + response);
		    }
		}
	    catch (Exception e) 
	    {
		    	e.printStackTrace();
	    }
		
		return false;
	}
	
	
}
