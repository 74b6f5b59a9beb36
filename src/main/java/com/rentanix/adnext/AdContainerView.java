package com.rentanix.adnext;

import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * FrameLayout holding an ad unit id, an ad type and BaseAdView items.
 */
public class AdContainerView extends FrameLayout {
	
	String adUnitId;
	String adType;
	ArrayList<BaseAdView> adItems;
	
	protected AdContainerView() {
		super(null);
	}

	public void setAdsCount(int count) {
		
	}
}
