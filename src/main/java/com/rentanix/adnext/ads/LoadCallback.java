package com.rentanix.adnext.ads;

/**
 * Notified with the landing URL an ad opens in the app; AdCache keeps these keyed by ad id.
 */
public abstract interface LoadCallback
{
	public abstract void onLoaded(String url);
}
