/*
 * Callbacks through which AdCache reports loaded or cached ads, list sizes, no-ad results and
 * numeric error codes.
 */
package com.rentanix.adnext.ads;

import org.json.JSONObject;

/**
 * AdListener interface
 *
 */
public interface AdListener {
    void onAdLoaded(JSONObject ad);

    void onAdCached(JSONObject ad);

    void onAdListSize(int cnt);

    void onNoAd();

    void onError(int code);
}
