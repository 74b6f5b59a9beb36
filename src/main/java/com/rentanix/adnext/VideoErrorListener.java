/*
 * Logs a MediaPlayer error and marks the player failed, so VideoCompletionListener ignores the end
 * that follows. Dropping mediaPlayer keeps the sound toggle from using it. Returning false lets
 * MediaPlayer go on to call the completion listener.
 */
package com.rentanix.adnext;

import android.media.MediaPlayer;

import com.rentanix.adnext.download.AdLogger;

final class VideoErrorListener implements MediaPlayer.OnErrorListener {
	final AdlibVideoPlayer activity;

	VideoErrorListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		AdLogger.getInstance().logErrorVerbose(VideoErrorListener.class, "MediaPlayer what:" + what + ", extra:" + extra);
		activity.hasError = true;
		activity.completed = false;
		activity.mediaPlayer = null;
		return false;
	}
}
