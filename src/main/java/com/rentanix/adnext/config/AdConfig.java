/*
 * Holds ad configuration values: request and demo URLs per ad source, JSON blocks, banner times
 * and orders, request shares, preload timings and Wi-Fi flags. The class is final and its fields
 * are protected, so only code in this package can assign them. Callers outside the package read
 * values through the getters only. Fields with no initializer start at null, 0 or false until
 * assigned.
 */
package com.rentanix.adnext.config;

import org.json.JSONObject;

/**
 * @class AdConfig
 * @brief 광고 설정값을 보관하는 클래스
 */
public final class AdConfig {
		
	/**
	 * Returned as is by getDate; it stays null until code in this package sets it.
	 */
	protected String date;
	
	/**
	 * Starts at -1; no other value is assigned in this class. AdPlatform.applyConfig sets it to
	 * the apply time in ms (config_data_utime).
	 */
	protected long updateDate = -1;		
	
	/**
	 * The shares (1..100) of interstitial and banner requests that go out; both default to 100,
	 * so every request goes out until the schedule says otherwise.
	 */
	protected int primaryPercent = 100;			
	
	protected int fallbackPercent = 100;		

	protected String smartRequestUrl;
		
	protected String gappingRequestUrl;
	
	protected int smartBannerTime;
		
	/**
	 * Returned by getIntervalSeconds; the default 600 is ten minutes if read as seconds.
	 */
	protected int preloadInterval = 600;			
	
	/**
	 * Returned by getDelaySeconds; the default 7200 is two hours if read as seconds.
	 */
	protected int preloadCheck = 7200;		
	
	/**
	 * Returned by getInitialDelaySeconds; the default 604800 is seven days if read as seconds.
	 */
	protected int preloadDisplay = 604800;

	protected boolean dailyLimitEnabled;
	
	protected String smartDemoUrl;
	
	/**
	 * The JSON blocks have no getters here and stay null until assigned.
	 */
	protected JSONObject smartJson;
	
	protected JSONObject nativeJson;
	
	protected String clickUrl;
	
	protected String nativeDemoUrl;
	
	protected String rtbNativeRequestUrl;
	
	protected String configUrl;

	protected String nativeRequestUrl;
			
	protected int nativeBannerTime;
	
	protected JSONObject rtbNativeJson;
	
	protected JSONObject commonJson;
	
	protected String rtbNativeDemoUrl;
	
	protected JSONObject interstitialJson;
	
	protected String gappingDemoUrl;

	/**
	 * The order and time ints default to 0; the order fields have no getter here.
	 */
	protected int rtbNativeIntersOrder;

	protected int rtbNativeBannerTime;

	protected int rtbNativeBannerOrder;

	/**
	 * isWifiOnly returns this native flag, while isDownloadRestricted returns gappingWifiOnly;
	 * both default to false.
	 */
	protected boolean nativeWifiOnly = false;
	
	protected boolean gappingWifiOnly = false;
	
	protected String gappingEngine;
	
	protected int gappingBannerTime;
	
	protected int nativeIntersOrder;

	protected int nativeBannerOrder;
	
	protected int smartIntersOrder;
	
	protected int smartBannerOrder;
	
	protected JSONObject gappingJson;
	
	protected int gappingIntersOrder;
	
	protected int gappingBannerOrder;

	
 
	public final String getConfigUrl() {
		return configUrl;
	}
	
	public final String getDate() {
		return date;
	}
	
	
	public final int getPrimaryPercent() {
		return primaryPercent;
	}
	
	
	public final int getFallbackPercent() {
		return fallbackPercent;
	}

	public final boolean isDailyLimitEnabled() {
		return dailyLimitEnabled;
	}

	public final int getIntervalSeconds() {
		return preloadInterval;
	}

	public final int getDelaySeconds() {
		return preloadCheck;
	}

	public final int getInitialDelaySeconds() {
		return preloadDisplay;
	}
	
	public final String getNativeAdUrl() {
		return nativeRequestUrl;
	}
	
	public final String getNativeDemoUrl() {
		return nativeDemoUrl;
	}

	public final int getNativeBannerTime() {
		return nativeBannerTime;
	}

	public final String getRtbNativeAdUrl() {
		return rtbNativeRequestUrl;
	}

	public final String getRtbNativeDemoUrl() {
		return rtbNativeDemoUrl;
	}

	public final int getRtbNativeBannerTime() {
		return rtbNativeBannerTime;
	}

	public final String getSmartRequestUrl() {
		return smartRequestUrl;
	}

	/**
	 * Returns the gapping request URL, not the smart or native one.
	 */
	public final String getAdUrl() {
		return gappingRequestUrl;
	}

	public final int getSmartBannerTime() {
		return smartBannerTime;
	}

	public final String getDemoAdUrl() {
		return gappingDemoUrl;
	}

	/**
	 * Returns the gappingEngine string as stored, null if it was never set.
	 */
	public final String getEngineUrl() {
		return gappingEngine;
	}

	public final int getGappingBannerTime() {
		return gappingBannerTime;
	}

	public final String getSmartDemoUrl() {
		return smartDemoUrl;
	}

	public final boolean isWifiOnly() {
		return nativeWifiOnly;
	}

	public final boolean isDownloadRestricted() {
		return gappingWifiOnly;
	}
	
}
