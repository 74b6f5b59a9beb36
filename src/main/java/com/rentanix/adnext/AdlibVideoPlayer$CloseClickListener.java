package com.rentanix.adnext;

import android.view.View;

final class AdlibVideoPlayer$CloseClickListener implements View.OnClickListener {
	final AdlibVideoPlayer activity;

	AdlibVideoPlayer$CloseClickListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.sendReport();
		activity.finish();
	}
}
