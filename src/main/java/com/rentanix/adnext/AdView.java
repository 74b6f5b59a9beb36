/*
 * Holds one ad's ImageView and its landing, impression and image URLs in a FrameLayout. Attaching
 * the view to a window sends a GET to impressionUrl. Detaching releases the controller when there
 * is one.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.HttpTask;

/**
 * Click URLs are built from this view's landingUrl and adlibKey.
 */
public class AdView extends FrameLayout{

	public String landingUrl;
	public ImageView image;
	
	public String impressionUrl;
	
	private String adlibKey;
	public String imageUrl;

	/**
	 * Set to true by AdImageLoadListener once a non-null bitmap arrives, and never reset here.
	 */
	public boolean loaded;
	private String bgColor;

	private NullAdController controller;

	public Context context;

	public void setAdListener(AdCallback adListener) {
	}

	protected AdView(Context context) {
		super(context);
		this.context = context;
	}

	public String getClickUrl(){
		// Uses the Context captured in the constructor, so it works before the view is attached.
		return AdPlatform.getInstance().buildUrl(context, landingUrl, adlibKey, 1, 2, 1);
	}

	public String getAdlibKey() {
		return adlibKey;
	}

	public void setTestMode(boolean testMode) {
		if(controller != null)
			controller.setDemoMode(testMode);
	}


	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getBgColor() {
		return bgColor;
	}

	@Override
	protected void onAttachedToWindow() {
		try {
			// The impression request is fire-and-forget: any exception is ignored, so the
			// superclass attach always runs.
			if(impressionUrl != null) new HttpTask().execute(impressionUrl, null, HttpTask.HttpMethod.GET);
		} catch(Exception e) {

		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if(controller != null)
			controller.release(context);
		else
			super.onDetachedFromWindow();
	}
}
