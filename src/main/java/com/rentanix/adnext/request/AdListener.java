/*
 * Callback contract for one ad request: it receives the ad data object on success or a numeric
 * failure code.
 */
package com.rentanix.adnext.request;

import org.json.JSONObject;

public interface AdListener
{
    void onAdLoaded(JSONObject adData);

    void onAdFailed(int errorCode);
}
