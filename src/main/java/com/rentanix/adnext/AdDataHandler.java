/*
 * Handler that, for message code 1, stores the message's JSON object as the given interstitial's
 * preloaded ad; it ignores other codes.
 */
package com.rentanix.adnext;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

final class AdDataHandler extends Handler {

	final InterstitialAd ad;
	
	AdDataHandler(InterstitialAd ad) {
		super();
		this.ad = ad;
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg.what == 1) {
			ad.preloadedAd = (JSONObject) msg.obj;
			//광고데이터를 업데이트 한다.
		}
	}
}
