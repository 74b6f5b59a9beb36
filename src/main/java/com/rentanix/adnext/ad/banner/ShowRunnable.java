/*
 * Shows the banner on the main thread after LOADING_COMPLETE, or closes it when
 * AdPlatform.showOnly rejects it; shown banners refresh the host with type 3.
 */
package com.rentanix.adnext.ad.banner;

import android.view.View;

import com.rentanix.adnext.config.AdPlatform;

final class ShowRunnable implements Runnable {
	final BannerView banner;

	ShowRunnable(BannerView banner) {
        this.banner = banner;
    }
	
	@Override
	public void run() {
		AdPlatform mPlatform = AdPlatform.getInstance();
		if(!mPlatform.showOnly(banner,banner.host)){
			banner.close();
			return;
		}
		banner.host.setVisibility(View.VISIBLE);
		banner.host.refreshByAdType(3);
	}
}
