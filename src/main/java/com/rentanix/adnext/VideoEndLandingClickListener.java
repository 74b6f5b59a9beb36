/*
 * Handles a tap on the end-screen landing button. With a callback, the activity finishes and the
 * callback gets the URL from AdPlatform.buildUrl, or the raw clickUrl when that is null or empty,
 * or null when building throws. Without a callback, AdPlatform opens the link itself with the same
 * arguments.
 */
package com.rentanix.adnext;

import android.view.View;

import com.rentanix.adnext.config.AdPlatform;

final class VideoEndLandingClickListener implements View.OnClickListener {
	final AdlibVideoPlayer activity;

	VideoEndLandingClickListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (activity.callback != null) {
			activity.finish();
			try {
				String value = AdPlatform.getInstance().buildUrl(activity, activity.clickUrl, activity.mediaKey, 2, 4, 2);
				if (value == null || value.equals("")) value = activity.clickUrl;
				activity.callback.onLoaded(value);
			} catch (Exception e) {
				if (activity.callback != null) {
					activity.callback.onLoaded(null);
				}
			}
		} else {
			AdPlatform.getInstance().openInBrowser(activity, activity.clickUrl, activity.mediaKey, 2, 4, 2);
		}
	}
}
