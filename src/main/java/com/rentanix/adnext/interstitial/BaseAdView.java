package com.rentanix.adnext.interstitial;

/**
 * Common parent of the interstitial waterfalls; deliverAd receives the payload of the first ready ad.
 */
public abstract class BaseAdView {

	public abstract void deliverAd(Object data);
}
