/*
 * Handles the end of playback. It holds the player on its last frame and sets the time labels and
 * seek bar to the end. It then saves the final position to AdCache, shows the end buttons and
 * calls sendReport.
 */
package com.rentanix.adnext;

import android.media.MediaPlayer;
import android.view.View;

import com.rentanix.adnext.ads.AdCache;

import java.util.concurrent.TimeUnit;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	final AdlibVideoPlayer activity;

	VideoCompletionListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		// After VideoErrorListener sets hasError, the completion callback that MediaPlayer fires
		// on error is ignored here.
		if (activity.hasError) return;
		activity.completed = true;
		activity.resumePosition = mediaPlayer.getDuration();
		if (activity.seekBar != null) {
			activity.seekBar.removeCallbacks(activity.progressUpdater);
			int mills = activity.resumePosition;
			int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(mills);
			// Example: with durationSeconds 65 and a 65000 ms end, the labels read "01:05" and "-
			// 00:00".
			int remaining = activity.durationSeconds - seconds;
			activity.currentTimeView.setText(
					String.format("%02d:%02d", seconds / 60, seconds % 60));
			activity.remainingTimeView.setText(
					String.format("- %02d:%02d", remaining / 60, remaining % 60));
			if (activity.seekBar != null) {
				activity.seekBar.setProgress(mills);
			}
		}
		// resumePosition now equals the duration, so the next onPrepared in VideoPreparedListener
		// resets it to 0.
		mediaPlayer.seekTo(activity.resumePosition);
		mediaPlayer.pause();
		AdCache.getInstance().setResumePosition(activity.adId, activity.resumePosition);
		activity.endButtons.setVisibility(View.VISIBLE);
		activity.sendReport();
	}
}
