/*
 * Starts playback once the video is ready. It fills durationSeconds from the video when none is
 * set and sizes the seek bar in milliseconds. It starts progressUpdater after 100 ms and keeps the
 * MediaPlayer for the sound toggle. It then applies mute, resumes from resumePosition, hides the
 * spinner and shows the sound controls.
 */
package com.rentanix.adnext;

import android.media.MediaPlayer;
import android.view.View;

import java.util.concurrent.TimeUnit;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	final AdlibVideoPlayer activity;

	VideoPreparedListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final void onPrepared(MediaPlayer mediaPlayer) {
		if (activity.durationSeconds <= 0) {
			activity.durationSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(activity.videoView.getDuration());
		}
		activity.seekBar.setMax(activity.videoView.getDuration());
		activity.seekBar.removeCallbacks(activity.progressUpdater);
		activity.seekBar.postDelayed(activity.progressUpdater, 100);
		activity.mediaPlayer = mediaPlayer;
		if (activity.muted) {
			mediaPlayer.setVolume(0.0f, 0.0f);
		}
		// A position at or past the end, as VideoCompletionListener leaves it, restarts playback:
		// a duration of 30000 with a position of 30000 becomes 0.
		if (activity.videoView.getDuration() <= activity.resumePosition) {
			activity.resumePosition = 0;
		}
		// Clearing both flags lets VideoCompletionListener act again on a replay that follows an
		// error.
		activity.hasError = false;
		activity.completed = false;
		mediaPlayer.start();
		mediaPlayer.seekTo(activity.resumePosition);
		if (activity.progressBar.isShown()) {
			activity.progressBar.setVisibility(View.GONE);
		}
		if (!activity.soundContainer.isShown()) {
			activity.soundContainer.setVisibility(View.VISIBLE);
		}
	}
}
