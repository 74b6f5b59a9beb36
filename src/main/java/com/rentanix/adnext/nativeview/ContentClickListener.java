/*
 * On a tap, opens the ad's click URL in the browser and then notifies the content view's click
 * listener; nothing happens when the ad or its URL is null or empty.
 */
package com.rentanix.adnext.nativeview;

import android.view.View;

import com.rentanix.adnext.config.AdPlatform;

final class ContentClickListener implements View.OnClickListener {
	final AdContentView contentView;
	ContentClickListener(AdContentView contentView) {
		this.contentView = contentView;
	}
	@Override
	public final void onClick(View v) {
		String clickurl = contentView.adInfo != null ? contentView.adInfo.clickUrl : null;
		if (contentView.adInfo != null && clickurl != null && !clickurl.equals("")) {
			AdPlatform.getInstance().openInBrowser(contentView.getContext(), clickurl, contentView.adId, 1, 2, 1);
			if(contentView.clickListener!=null) contentView.clickListener.onClick(contentView);
		}
	}
}
