/*
 * Bridges the web page to Android: MainActivity registers it as a JavaScript interface, and each
 * annotated method runs on the WebView's bridge thread when the page calls it. It forwards
 * purchases to the activity, backs a page-side localStorage with the activity's private
 * preferences, reports viewport size, switches and saves the app language, opens store pages and
 * loads other asset pages into the same WebView.
 */
package com.pelvavik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

public class JsObject {
	
	MainActivity activity = null;
	WebView webView = null;
	
		
	public JsObject(MainActivity activity, WebView webView) 
	{
		this.activity = activity;
		this.webView = webView;
	}
	
	
	@JavascriptInterface
	public String GetString(String id) 
	{
		String packageName = activity.getPackageName();
		int resId = activity.getResources().getIdentifier(id, "string", packageName);
		// A missing name gives id 0, and getString then throws Resources.NotFoundException.
		return activity.getString(resId);
	}
	
	@JavascriptInterface
	public boolean PurchaseItem(String itemID)
	{
		return activity.PurchaseItem(itemID);
	}
	

	@JavascriptInterface
	public String GetPurchasePrice(String itemID)
	{
		return activity.GetPurchasePrice(itemID);
	}
	
	@JavascriptInterface
	public boolean IsItemPurchased(String itemID)
	{
		return activity.IsItemPurchased(itemID);
	}
	
	
	/**
	 * Fetched lazily by the three localStorage methods and kept; getPreferences gives a file tied
	 * to the activity, separate from the default preferences that hold the language.
	 */
	SharedPreferences sharedPref = null; 
	
	@JavascriptInterface
	public String localStorage_getItem(String key)
	{
		if(sharedPref == null)
		{
			sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
		}
		// Null for a missing key, matching web localStorage.getItem.
		return sharedPref.getString(key, null);
	}
	
	@JavascriptInterface
	public void localStorage_setItem(String keyID, String value)
	{
		if(sharedPref == null)
		{
			sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
		}
		// commit writes synchronously before returning to the page.
		sharedPref.edit().putString(keyID, value).commit();
	}
	
	@JavascriptInterface
	public int GetViewportWidth()
	{
		Rect r = new Rect();
		webView.getWindowVisibleDisplayFrame(r);
		
		// Width comes from the window's visible frame, while the height below is the WebView's own
		// size.
		int val = r.width();
		Log.d("WIDTH", "" + val);
		return val;
	}
	
	@JavascriptInterface
	public int GetViewportHeight()
	{
		int val = webView.getHeight();
		
		Log.d("HEIGHT", "" + val);
		return val;
	}
	
	@JavascriptInterface
	public void localStorage_clear() 
	{
		if(sharedPref == null)
		{
			sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
		}
		// Clears only this activity's preference file; the saved language in the default
		// preferences survives.
		sharedPref.edit().clear().commit();
	}
	
	public void showToolbar() 
	{
	}
	
	@JavascriptInterface
	public void setCurrentLanguage(String newLanguage) 
	{
		Locale locale = new Locale(newLanguage); 
	    Locale.setDefault(locale);
		
		Configuration config = new Configuration();
		config.locale = locale;
		
		// Updates the base, application and activity resources so strings looked up through any of
		// them use the new locale.
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
		
		activity.getApplicationContext().getResources().updateConfiguration(config, 
				activity.getBaseContext().getResources().getDisplayMetrics());
		
		activity.getResources().updateConfiguration(config, 
				activity.getBaseContext().getResources().getDisplayMetrics());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		 
		SharedPreferences.Editor editor = prefs.edit();
		// MainActivity.onConfigurationChanged reads this key back to reapply the choice.
		editor.putString("languagePref", newLanguage);
		editor.commit();
	}
	
	@JavascriptInterface
	public String getCurrentLanguage()
	{
		String currentLanguage = Locale.getDefault().getLanguage();
		if (currentLanguage == null) 
		{
			currentLanguage = "en";
		}
		
		return currentLanguage;
	}
	
	
	@JavascriptInterface
	public void RateButtonPressed()
	{
		OpenMarketApp(activity.getPackageName());	
	}
	
	@JavascriptInterface
	public void OpenMarketApp(String packageName)
	{
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
	    // Needed because the intent is started from the base context, not the activity; with no
	    // store app installed, ActivityNotFoundException is thrown.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    activity.getBaseContext().startActivity(intent);
	}
	
	@JavascriptInterface
	public void Exit()
	{
		activity.finish();
	}
	
	@JavascriptInterface
	public void LogMessage(String str)
	{
		Log.d("WWW", str);
	}
			
	
	public void OpenActivity(final String PageName, Object arg2){
		webView.getHandler().post(new Runnable() 
		{

			@Override
			public void run() {
				webView.loadUrl("file:///android_asset/" + PageName + ".html");
			}
		});
	}
	
	@JavascriptInterface
	public void OpenActivity(final String PageName) {
		// Bridge calls arrive off the UI thread and WebView methods must run on it, so the load is
		// posted.
		webView.post(new Runnable() 
		{

			@Override
			public void run() {
				webView.loadUrl("file:///android_asset/" + PageName + ".html");
			}
		});
	}
	
	
	@JavascriptInterface
	public void CloseActivity()
	{
		activity.finish();
	}
}
