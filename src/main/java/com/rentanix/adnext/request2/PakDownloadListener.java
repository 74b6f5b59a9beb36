/*
 * Download callback that AdManager.parseContents creates for one pak file, carrying the ad and
 * listener forward. On SUCCESS it reports the same pak_path, length and ad fields as a cache hit,
 * but only when waitingForDownload is set. An ERROR result gives 509, and other outcomes stay
 * silent.
 */
package com.rentanix.adnext.request2;

import app.ad.engine.ResultCode;
import app.ad.engine.SensorCallback;

import org.json.JSONObject;

final class PakDownloadListener implements SensorCallback {

    final boolean waitingForDownload;
    final String path;
    final long serverSize;


    final JSONObject ad;
    final AdListener listener;

    PakDownloadListener(AdManager manager, boolean waitingForDownload, String path, long serverSize, JSONObject ad, AdListener listener){
        this.waitingForDownload = waitingForDownload;
        this.path = path;
        this.serverSize = serverSize;
        this.ad = ad;
        this.listener = listener;
    }

    @Override
    public void onComplete(ResultCode result) {
        try {
            if (this.waitingForDownload && result == ResultCode.SUCCESS) {
                JSONObject pakResult = new JSONObject();
                pakResult.put("pak_path", this.path);
                pakResult.put("length", this.serverSize);
                pakResult.put("ad", this.ad);
                if (this.listener != null)
                    this.listener.onSuccess(pakResult);
            } else {
                if (result == ResultCode.ERROR && this.listener != null)
                    this.listener.onError(509);
            }
        } catch (Exception e) {
            // A failure while building the result JSON is reported as 400.
            if (listener != null)
                listener.onError(400);
        }
    }
}
