/*
 * Handles taps on the play button by starting the AdlibVideoPlayer activity with the video and
 * click URLs, the media key and the button text from the view's DetailedRecord.
 */
package com.rentanix.adnext.nativeview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rentanix.adnext.AdlibVideoPlayer;
import com.rentanix.adnext.model.DetailedRecord;

final class VideoLaunchListener implements View.OnClickListener {
	final NativeAdView nativeAdView;

	VideoLaunchListener(NativeAdView nativeAdView) {
		this.nativeAdView = nativeAdView;
	}

	@Override
	public final void onClick(View v) {
		// A non-DetailedRecord ad or a failed launch throws into the empty catch, so the tap does
		// nothing.
		try {
			Intent intent = new Intent(nativeAdView.getContext(), AdlibVideoPlayer.class);
			Bundle extras = new Bundle();
			extras.putString("play_url", ((DetailedRecord) nativeAdView.adContent).mainUrl);
			extras.putString("clk_url", ((DetailedRecord) nativeAdView.adContent).clkUrl);
			extras.putString("mediaKey", nativeAdView.mediaKey);
			extras.putString("btnText", ((DetailedRecord) nativeAdView.adContent).buttonText);
			extras.putInt("inventory", 2);
			extras.putInt("svc", 4);
			intent.putExtras(extras);
			nativeAdView.getContext().startActivity(intent);
		} catch (Exception e) {
		}
	}
}
