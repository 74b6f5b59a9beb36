/*
 * Checks an app's ad request and hands it to the shared AdManager singleton. The constructor also
 * stores the Context on AdManager, so it must run before any load. requestAd checks the listener,
 * the SDK-wide disabled flag, the chosen URL and platform setup, packs the request into a
 * JSONObject, and calls AdManager.loadAd. Failures found here reach the caller at once through
 * listener.onError with a numeric code. Network results arrive later from AdManager.
 */
package com.rentanix.adnext.request2;

import android.content.Context;
import android.util.Log;

import app.ad.engine.ActionListener;
import app.ad.engine.EngineChecker;

import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.FileDownloader;

import org.json.JSONObject;

public final class AdLoader {
    private Context context = null;

    public String mediaKey = null;      // 광고를 호출하는 key 입니다. API 호출시 사용됩니다.
    public int demoMode = 0;             // 광고 요청 URL 종류입니다. 0 = 일반, 1 = 데모
    public boolean isHouseAd = false;   // 하우스 광고 요청 옵션 입니다. 기본 = false, 하우스 광고 = true
    public AdListener listener;         // 광고 수신에 대한 리스너 입니다.
    private boolean waitingForDownload = false;


    private ActionListener downloader;


    public AdLoader(Context context) {
        if (context == null) {
            Log.e("ADLIB_SDK", "Context cannot be null.");
            return;
        }

        this.context = context;
        this.mediaKey = null;
        AdManager.getInstance().context = context;

    }

    /**
     * The URL is chosen by demoMode. The parameter adType is sent as prod and decides
     * whether a 200 result is cached.
     */
    public final void requestAd(int adType) {

        if(this.listener == null){
            Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
            return;
        }

        if(AdSdk.getInstance().disabled){
            listener.onError(502);
            return;
        }

        try {
            // This default means a demoMode other than 0 or 1 behaves like 0.
            String url = AdPlatform.getInstance().adConfig.getAdUrl();
            switch (this.demoMode) {
                case 0:
                    url = AdPlatform.getInstance().adConfig.getAdUrl();
                    break;
                case 1:
                    url = AdPlatform.getInstance().adConfig.getDemoAdUrl();
                    break;
            }

            if (url == null || url.equals("")) {
                listener.onError(0);
                return;
            }



            // AdManager.loadAd reads these keys with get and getString, which throw when a key is
            // absent. Android's JSONObject.put with a null value removes the key, so a null
            // mediaKey that reaches loadAd ends in onError(100).
            JSONObject loadData = new JSONObject();
            // 전달될 파라미터를 설정합니다.
            loadData.put("adListener", this.listener);
            loadData.put("url", url);
            loadData.put("mediaKey", this.mediaKey);
            loadData.put("prod", adType);
            loadData.put("type", 4);
            // isDemo is only present in demo mode, and loadAd treats a missing key as false.
            if (this.demoMode == 1) loadData.put("isDemo", true);
            loadData.put("count", 1);
            loadData.put("isHouseAd", this.isHouseAd);
            loadData.put("waitingForDownload", this.waitingForDownload);


            // AdPlatform에 초기화 되기 전의 상황인지 확인합니다.
            AdLogger.getInstance().logDebug(this.getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey));
            // 첫 초기화 상황에 대한 처리입니다.
            // 초기화 실패
            if (!AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey) || AdPlatform.getInstance().udid == null) {
                this.listener.onError(300);
                return;
            }

            // While the engine is busy, the request is still sent, without caching and with a
            // listener that ignores both callbacks. The caller only sees 500, right away.
            if (EngineChecker.getInstance().checkThread != null || FileDownloader.isDownloading(AdPlatform.getInstance().adConfig.getEngineUrl())) {
                loadData.put("adListener", new AdListener(){
                    @Override
                    public void onSuccess(JSONObject result) {}
                    @Override
                    public void onError(int error) {}
                });
                AdManager.getInstance().loadAd(loadData, false);
                this.listener.onError(500);
                return;

            } else if(downloader != null){
                downloader.onDone();
            }

            // 광고 데이터를 요청합니다.
            if(adType == 1 || adType == 2) {
                AdManager.getInstance().loadAd(loadData, true);
            } else {
                AdManager.getInstance().loadAd(loadData, false);
            }
        }
        catch(Exception e) {
            // 예외가 발생시 광고 요청 실패 이벤트를 전달합니다.
            this.listener.onError(400);
            AdLogger.getInstance().logException(AdLoader.class, e);
        }
    }



}
