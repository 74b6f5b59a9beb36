/*
 * Callback interface reporting whether an ad load succeeded or failed.
 */
package com.rentanix.adnext;

public interface AdCallback {
	
    public void onLoaded();
    
    public void onFailed();
}
