/*
 * Collects the caller's settings into the JSON request that AdCache.send reads, after checking
 * that a request URL and an initialized configuration exist. The listener must be set before
 * requestAd, because every failure path reports through it: 0 for a missing URL or configuration
 * and 100 for an exception.
 */
package com.rentanix.adnext.request;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;

/**
 * 광고 요청 Class
 * @class AdRequester
 */
public final class AdRequester {

    private Context context         = null;
    public  String  mediaKey        = null;
    public  AdListener  listener    = null;
    public  boolean houseAd         = false;
    /* 0:default, 1:demo */
    public  int     demoMode        = 0;

    /**
     * With a null context nothing is stored, not even the shared AdCache context, so a later
     * requestAd passes a null context to isConfigInitialized.
     */
    public AdRequester(Context context) {
        if(context == null) {
            Log.e("ADLIB_SDK", "Context cannot be null.");
            return;
        }
        this.context = context;
        mediaKey = null;
        // Each new requester replaces the context held by the shared AdCache instance.
        AdCache.getInstance().context = context;
    }

    /**
     * 크기 없는 광고 요청 (width, height 0)
     */
    public final void requestAd(int prod)
    {
        requestAd(prod, 0, 0);
    }

    /**
     * 광고 요청
     */
    public final void requestAd(int prod, int width, int height)
    {
        if(listener == null) {
            Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
            return;
        }

        try {
            // demoMode 1 selects the demo URL; any other value uses the normal request URL.
            String tmpUrl = (demoMode == 1) ? AdPlatform.getInstance().adConfig.getSmartDemoUrl() : AdPlatform.getInstance().adConfig.getSmartRequestUrl();
            if (null == tmpUrl || tmpUrl.equals("")) {
                listener.onAdFailed(0);
                return;
            }

            JSONObject param = new JSONObject();

            param.put("adListener", this.listener);
            param.put("url", tmpUrl);
            // org.json removes the key when put is given null, so a null mediaKey leaves the key
            // absent; if the request reaches send, getString there throws and the failure is
            // reported as 100.
            param.put("mediaKey", this.mediaKey);
            param.put("type", 1);
            param.put("prod", prod);
            param.put("width", width);
            param.put("height", height);
            param.put("isHouseAd", this.houseAd);

            AdLogger.getInstance().logDebug(this.getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey));

            // Both an initialized configuration for this mediaKey and a non-null udid are
            // required; otherwise the listener receives 0.
            if(!AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey) || AdPlatform.getInstance().udid == null)
            {
                listener.onAdFailed(0);
                return;
            }

            final AdCache cache = AdCache.getInstance();

            cache.send(param);

        } catch(Exception e) {
            listener.onAdFailed(100);
            AdLogger.getInstance().logException(this.getClass(), e);
        }
    }
}
