/*
 * Shows a banner strip that starts with a house ad picked from bitmaps in the assets "ads" folder
 * and, when Google ads are on, an AdMob view layered in the same RelativeLayout. The AdMob view,
 * fallback image, request and chosen package are static, so every instance shares them, and each
 * initialised instance moves them out of their old parent into itself. A background thread waits
 * ten seconds before asking AdMob for an ad on the UI thread, and a successful load hides the
 * house image. Clicking the image opens the store page of the package encoded in the chosen
 * asset's file name.
 */
package com.pelvavik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AdViewEx extends RelativeLayout {


	/**
	 * Checked by every constructor; when true init is skipped and the layout stays empty.
	 */
	static boolean isDisabled = false;
	/**
	 * When false, no AdMob view is created or added and only the house image is shown.
	 */
	static boolean useGoogleAds = true;
	
	/**
	 * Store package of the house banner on screen; null when none was chosen, which makes clicks
	 * on the image do nothing.
	 */
	static String currentAdPackage = null;
	static AdView adView = null;
	static ImageViewEx image = null;
	static AdRequest request = null;
	
	/**
	 * Written on the UI thread inside the posted runnable and read by the polling thread, hence
	 * volatile; once true the loop ends.
	 */
	volatile boolean isAdmobRequested = false;
	
	Activity currentActivity = null;
	
	
	/**
	 * Started only by the instance that first creates adView. Each pass sleeps 10 s first, so the
	 * first request goes out at least ten seconds after init, and loadAd is posted to the UI
	 * thread because the AdView must be touched there.
	 */
	Thread thread = new Thread()
    {
        @Override
        public void run() {
            try {
                while(!isAdmobRequested) {
                    sleep(10000);
                    if(adView != null && isAdmobRequested == false && currentActivity != null)
                    {
                    	currentActivity.runOnUiThread(new Runnable() {
        				    @Override
        				    public void run() {
        				    	adView.loadAd(request);
        				    	isAdmobRequested = true;
        				    }
        				});
                    }
                }
            } catch (Exception e) {
                // An interrupt during sleep lands here and ends the thread without a request.
                e.printStackTrace();
            }
        }
    };
    
    public AdViewEx(Context context) throws Exception {
        super(context);
        if(isDisabled == false)
        {
            init(context, null);    	
        }
    }
    
	public AdViewEx(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
        if(isDisabled == false)
        {
            init(context, attrs);
        }
	}

	public AdViewEx(Context context, AttributeSet attrs, int defStyle) throws Exception {
		super(context, attrs, defStyle);
		if(isDisabled == false)
        {
            init(context, attrs);    	
        }
	}
	
	
	
	class MyBanner
	{
		public String fileName;
		public int width;
		public int height;
		public String packageName;
		
		// Asset file names look like "<width>.<height>.<package parts>.<extension>"
		public MyBanner(String fileName)
		{
			this.fileName = fileName;
			
			// Example: "320.50.com.foo.game.png" splits into 320, 50, com, foo, game, png; the
			// last part is dropped and the middle ones rejoined, giving width 320, height 50 and
			// package "com.foo.game". A name whose first two parts are not integers throws
			// NumberFormatException, which nothing in this class catches.
			String[] parts = fileName.split("\\.");
			this.width = Integer.parseInt(parts[0]);
			this.height = Integer.parseInt(parts[1]);
			
			packageName = "";
			for (int i = 2; i < parts.length-1; i++) 
			{
				if(i != 2)
				{
					packageName += ".";
				}
				packageName += parts[i];
			}
		}
	}
	
	
	/**
	 * Builds one MyBanner per file in assets/ads, read through currentActivity; an IOException
	 * from listing yields an empty list.
	 */
	List<MyBanner> getBanners(Activity activity)
	{
		List<MyBanner> result = new ArrayList<MyBanner>();
	
		try 
		{
			
		    String[] files = currentActivity.getAssets().list("ads");
		    
		    for (String file : files) 
		    {
		    	MyBanner banner = new MyBanner(file);
		    	result.add(banner);
		    }
		} 
		catch (IOException e) 
		{
		    e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Before the first layout getWidth() is 0, so the first filter matches no banner of positive
	 * width and the 320-pixel fallback decides; onSizeChanged reruns this once a real width is
	 * known.
	 */
	void setRandomBanner()
	{
		if(currentActivity == null)
		{
			return;
		}
		
		// Cleared first so a pass that finds nothing leaves clicks disabled.
		currentAdPackage = null;
		
		try 
		{
			List<MyBanner> banners = getBanners(currentActivity);
			
			List<MyBanner> filteredAds = new ArrayList<MyBanner>();
			
			for (MyBanner myBanner : banners) 
			{
				if(myBanner.width <= getWidth())
				{
					filteredAds.add(myBanner);
				}
			}
			
			if(filteredAds.size() == 0)
			{
				for (MyBanner myBanner : banners) 
				{
					if(myBanner.width <= 320)
					{
						filteredAds.add(myBanner);
					}
				}
			}
			if(filteredAds.size() != 0)
			{
				// Random.nextInt is never negative, so the remainder is a valid index: with 3
				// candidates and a draw of 7, 7 % 3 picks index 1.
				MyBanner randomAd = filteredAds.get(Random.nextInt() % filteredAds.size());
				
				// Prefer the widest variant of the chosen package
				for (MyBanner myBanner : filteredAds) 
				{
					if(myBanner.packageName.equals(randomAd.packageName))
					{
						Log.d("ADS", "variant  = " + myBanner.fileName);
						// Example: if the draw picked 320.50 of a package and 468.60 of the same
						// package also passed the filter, the 468 one replaces it.
						if(myBanner.width > randomAd.width)
						{
							Log.d("ADS", "is better  = " + myBanner.fileName);
							randomAd = myBanner;
						}
					}
				}
				
				currentAdPackage = randomAd.packageName;
				
				InputStream is = currentActivity.getAssets().open("ads/" + randomAd.fileName);
				
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				
				Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
				is.close();
				// Writes to the shared static image, so every AdViewEx shows the same banner.
				image.setImageBitmap(bmp);
			}
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * image must exist before setRandomBanner, which writes into it, and is only filled here when
	 * the context is an Activity, since asset access goes through currentActivity.
	 */
	void init(Context context, AttributeSet attrs) throws Exception
	{
		if(context instanceof Activity)
        {
			currentActivity = (Activity) context;
        }
		
		
		if(image == null)
		{
			image = new ImageViewEx(context);
			
			image.scaleImage = true;
			
			if(context instanceof Activity)
			{
				setRandomBanner();
			}
            
            
            image.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            
            image.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					
					if(currentAdPackage != null)
					{
						try
						{
							context.startActivity(new Intent(
									Intent.ACTION_VIEW, 
									Uri.parse("market://details?id=" + currentAdPackage)));
						}
						catch(ActivityNotFoundException e)
						{
							context.startActivity(new Intent(
									  Intent.ACTION_VIEW, 
									  Uri.parse("http://play.google.com/store/apps/details?id=" + currentAdPackage)));
						}
					}
				}
			});
	    }
		
		// Created once per process; later instances reuse the same AdView.
		if(adView == null && useGoogleAds)
		{
			// Resolves the ad unit id by name; getIdentifier returns 0 if the string is absent,
			// and getText then throws Resources.NotFoundException out of init.
			String bannerUnitID = context.getResources().getText(context.getResources().getIdentifier(
	        					"string/banner_ad_unit_id", null, context.getPackageName())).toString();
			
			if(currentActivity != null)
			{
				adView = new AdView(currentActivity);
	            adView.setAdSize(AdSize.SMART_BANNER);
	            adView.setAdUnitId(bannerUnitID);
			}
			else
			{
				// Without an Activity the view takes its size and unit id from the layout
				// attributes.
				adView = new AdView(context, attrs);
			}
			
			
			adView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
		  	// isInEditMode is true in the layout editor preview, where no listener or polling
		  	// thread is set up.
		  	if (!isInEditMode()) 
		  	{
		  		adView.setAdListener(new AdListener() 
		  		{
		  			@Override
		  			public void onAdLoaded() 
		  			{
		  				// A real ad hides the house banner; a failed load leaves it showing.
		  				image.setVisibility(View.GONE);
		  			}
		  			
		  			@Override
		  			public void onAdFailedToLoad(int errorCode) {
		  			}
		  		});
		  	}
		  	
		  	// Built once and reused by the polling thread; devices with the listed ids receive
		  	// test ads.
		  	if(request == null)
		  	{
		  		request = new AdRequest.Builder()
		        		.addTestDevice("920CAFD70B29417630C9EB362EB09F82")
		        		.addTestDevice("A5BCDC7D04F5BEE0A104FCF355910247")
		        		.addTestDevice("7E612AC112CE16C298D63A741FF55724")
		        		.addTestDevice("F40E61B01FE8420A91463AB68E7BDF14")
		        		.addTestDevice("D88BF89A11100B92A4F2129C1430F994")
		        		.build();
	
		  	}
		  	
		  	if (!isInEditMode()) 
		  	{
		  		// The ad is requested later from the background thread
		  		thread.start();
		  	}
		  	
		}
		
		
		if(useGoogleAds)
		{
			// A view can have only one parent and addView throws IllegalStateException otherwise,
			// so the shared view is detached from the previous AdViewEx first.
			ViewGroup oldAdViewParent = (ViewGroup) adView.getParent();
			if(oldAdViewParent != null)
			{
				oldAdViewParent.removeView(adView);
			}
			addView(adView);
		}
		
		ViewGroup oldImageParent = (ViewGroup) image.getParent();
        if(oldImageParent != null)
        {
        	oldImageParent.removeView(image);
        }
		// Added after adView, so the image is drawn above it until onAdLoaded hides it.
		addView(image);
	}
	
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only width changes matter because the banner filter depends only on width.
		if(oldw != w)
		{
			setRandomBanner();
		}
	}
	

}
