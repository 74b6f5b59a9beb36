/*
 * Turns a caller's load request into a params object for AdCache.requestAd, choosing the native or
 * RTB-native endpoint and its demo variant from the public fields. Callers set listener, which is
 * required, plus mediaKey and options before calling loadAd or loadAdOfKind. The constructor hands
 * the context to the AdCache singleton, which its requests need. Problems found here reach the
 * listener as code 0 (no URL or config not ready), 100 (exception) or 200 (full video
 * unsupported).
 */
package com.rentanix.adnext.ads;

import android.content.Context;
import android.util.Log;

import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;

import org.json.JSONObject;

/**
 * AdLoader class
 *
 */
public final class AdLoader {
    private Context context = null;
    public String mediaKey = null;
    public AdListener listener = null;

    /* 0:default, 1:demo */
    public int demoMode = 0;
    public boolean houseAd = false;
    /* false: native (xnative urls), true: rtb native (xrtbnative urls) */
    public boolean rtbNative = false;

    /**
     * Constructor
     * @param ctx Context
     */
    public AdLoader(Context ctx) {
        this(ctx, (byte) 0);
    }

    /**
     * With a null context the fields keep their defaults and AdCache's context is not changed.
     */
    private AdLoader(Context ctx, byte x) {
        if (ctx == null) {
            Log.e("ADLIB_SDK", "Context cannot be null.");
            return;
        }

        context = ctx;
        mediaKey = null;

        AdCache.getInstance().context = ctx;
    }

    /**
     * Request Ads
     * @param apiType int
     * @param prod int
     */
    private void requestAd(int apiType, int prod)
    {
        if (listener == null) {
            Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
            return;
        }

        try {
            String baseUrl = (rtbNative ? AdPlatform.getInstance().adConfig.getRtbNativeAdUrl() : AdPlatform.getInstance().adConfig.getNativeAdUrl());

            // A demoMode other than 0 or 1 keeps the URL chosen above, the same as 0.
            switch (demoMode)
            {
                // demoMode : OFF
                case 0:
                    baseUrl = (rtbNative ? AdPlatform.getInstance().adConfig.getRtbNativeAdUrl() : AdPlatform.getInstance().adConfig.getNativeAdUrl());
                    break;
                // demoMode : ON
                case 1:
                    baseUrl = (rtbNative ? AdPlatform.getInstance().adConfig.getRtbNativeDemoUrl() : AdPlatform.getInstance().adConfig.getNativeDemoUrl());
                    // Demo mode falls back to a built-in demo URL when the config gives none.
                    if(baseUrl == null)
                    {
                        baseUrl = "http://ads.example/ad/native/demo";
                    }
                    break;
            }

            if (baseUrl == null || baseUrl.equals("")) {
                listener.onError(0);
                return;
            }

            JSONObject params = new JSONObject();
            params.put("adListener", listener);
            params.put("url", baseUrl);
            params.put("mediaKey", mediaKey);
            params.put("type", apiType);
            params.put("prod", prod);

            // demo mode
            if(demoMode == 1)
            {
                params.put("isDemo", true);
                if(prod != 4)
                {
                    params.put("count", 4);
                }
                else
                {
                    params.put("count", 1);
                }
            }
            else
            {
                params.put("count", 1);
            }

            params.put("isHouseAd", houseAd);


            AdLogger.getInstance().logDebug(getClass(), "isInitializedConfig() : " +  AdPlatform.getInstance().isConfigInitialized(context, mediaKey));

            // Without an initialized config for this media key, only demo mode still sends the
            // request; otherwise onError(0) is sent.
            if(AdPlatform.getInstance().isConfigInitialized(context, mediaKey))
            {
                AdCache.getInstance().requestAd(params);
            }
            else
            {
                if(demoMode == 1)
                {
                    AdCache.getInstance().requestAd(params);
                }
                else
                {
                    listener.onError(0);
                }

            }
        } catch (Exception e) {
            // The listener was checked for null at the top, so it can be called here.
            listener.onError(100);
            AdLogger.getInstance().logException(AdLoader.class, e);
        }
    }

    /**
     * Request a ad
     */
    public final void loadAd()
    {
        // Neither load method sets isFullVideo, and prod here is 1 or 2, never 4, so AdCache
        // handles the reply on its single-ad path.
        if(AdSdk.getInstance().videoSupported)
        {
            requestAd(3, 1);
        }
        else
        {
            requestAd(1, 1);
        }
    }

    /**
     * Request a ad of kind
     * @param isFullVideo boolean
     */
    public final void loadAdOfKind(boolean isFullVideo)
    {
        // Without video support a full-video request is not sent, and onError(200) goes out only
        // when a listener is set.
        if(isFullVideo) {
            if(AdSdk.getInstance().videoSupported)
            {
                requestAd(2, 2);
            }
            else if (listener != null)
            {
                listener.onError(200);
            }
        } else {
            if(AdSdk.getInstance().videoSupported)
            {
                requestAd(3, 2);
            }
            else
            {
                requestAd(1, 2);
            }
        }
    }
}
