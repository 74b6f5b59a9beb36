/*
 * A tap calls sendReport and then finishes the activity, so the report step runs even when
 * playback is closed early.
 */
package com.rentanix.adnext;

import android.view.View;

final class VideoCloseClickListener implements View.OnClickListener {
	final AdlibVideoPlayer activity;

	VideoCloseClickListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.sendReport();
		activity.finish();
	}
}
