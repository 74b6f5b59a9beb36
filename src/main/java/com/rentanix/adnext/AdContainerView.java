package com.rentanix.adnext;

import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * FrameLayout holding a vertical alignment, the shown platform id and BaseAdView items.
 */
public class AdContainerView extends FrameLayout {
	
	String vAlign;
	String platformId;
	ArrayList<BaseAdView> adItems;
	
	protected AdContainerView() {
		super(null);
	}

	public void setAdsCount(int count) {
		
	}
}
