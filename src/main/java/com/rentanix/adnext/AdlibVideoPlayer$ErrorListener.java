package com.rentanix.adnext;

import android.media.MediaPlayer;

import com.rentanix.adnext.download.AdLogger;

final class AdlibVideoPlayer$ErrorListener implements MediaPlayer.OnErrorListener {
	final AdlibVideoPlayer activity;

	AdlibVideoPlayer$ErrorListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		AdLogger.getInstance().logErrorVerbose(AdlibVideoPlayer$ErrorListener.class, "MediaPlayer what:" + what + ", extra:" + extra);
		activity.hasError = true;
		activity.completed = false;
		activity.mediaPlayer = null;
		return false;
	}
}
