package com.rentanix.adnext.ads;

/**
 * Notified with the id of whatever finished loading; AdCache keeps these keyed by string.
 */
public abstract interface LoadCallback
{
	public abstract void onLoaded(String id);
}
