package com.rentanix.adnext.config;

import org.json.JSONObject;

/**
 * @class AdConfig
 * @brief 광고 설정값을 보관하는 클래스
 */
public final class AdConfig {
		
	protected String placementId;
	
	/**
	 * Starts at -1; no other value is assigned in this class. AdPlatform.applyConfig sets it to
	 * the apply time in ms (config_data_utime).
	 */
	protected long timestamp = -1;		
	
	/**
	 * Both bounds default to 100, so the range holds a single value until it is changed. Nothing
	 * here keeps min at or below max.
	 */
	protected int minInterval = 100;			
	
	protected int maxInterval = 100;		

	/** xsmart.request_url */
	protected String clickUrl;
		
	/** xgapping.request_url */
	protected String trackingUrl;
	
	/** xsmart.banner_time */
	protected int retryCount;
		
	/**
	 * The defaults rise by fixed factors: 7200 is 12 × 600, and 604800 is 84 × 7200.
	 * xpreload.interval
	 */
	protected int shortTimeout = 600;			
	
	/** xpreload.check */
	protected int mediumTimeout = 7200;		
	
	/** xpreload.display */
	protected int longTimeout = 604800;

	protected boolean loaded;
	
	/** xsmart.demo_url */
	protected String errorMessage;
	
	protected JSONObject templateJson;
	
	protected JSONObject configJson;
	
	protected String adType;
	
	protected String description;
	
	protected String landingUrl;
	
	protected String adId;

	protected String title;
			
	protected int ttl;
	
	protected JSONObject extraJson;
	
	protected JSONObject bannerJson;
	
	protected String imageUrl;
	
	protected JSONObject interstitialJson;
	
	/** xgapping.demo_url */
	protected String iconUrl;

	protected int sortOrder;

	protected int rowCount;

	protected int columns;

	protected boolean closable = false;
	
	/** xgapping.wifi_only == 1 */
	protected boolean muted = false;
	
	/** xgapping.engine */
	protected String videoUrl;
	
	/** xgapping.banner_time */
	protected int closeDelay;
	
	protected int width;

	protected int height;
	
	/** xsmart.inters_order */
	protected int impressionCount;
	
	/** xsmart.banner_order */
	protected int hitCount;
	
	protected JSONObject metaJson;
	
	/** xgapping.inters_order */
	protected int ctaIndex;
	
	/** xgapping.banner_order */
	protected int fillRate;

	
 
	/**
	 * There are no setters. Because the class is final, the protected fields can only be written
	 * from this package.
	 */
	public final String getAdId() {
		return adId;
	}
	
	public final String getPlacementId() {
		return placementId;
	}
	
	
	public final int getMinInterval() {
		return minInterval;
	}
	
	
	public final int getMaxInterval() {
		return maxInterval;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final int getShortTimeout() {
		return shortTimeout;
	}

	public final int getMediumTimeout() {
		return mediumTimeout;
	}

	public final int getLongTimeout() {
		return longTimeout;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getDescription() {
		return description;
	}

	public final int getTtl() {
		return ttl;
	}

	public final String getLandingUrl() {
		return landingUrl;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final int getRowCount() {
		return rowCount;
	}

	public final String getClickUrl() {
		return clickUrl;
	}

	public final String getTrackingUrl() {
		return trackingUrl;
	}

	public final int getRetryCount() {
		return retryCount;
	}

	public final String getIconUrl() {
		return iconUrl;
	}

	public final String getVideoUrl() {
		return videoUrl;
	}

	public final int getCloseDelay() {
		return closeDelay;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final boolean isClosable() {
		return closable;
	}

	public final boolean isMuted() {
		return muted;
	}
	
}
