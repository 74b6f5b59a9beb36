/*
 * Replays the video. It hides the end buttons and points the VideoView at the cached file when
 * AdCache has a valid one, else at the streamed playUrl. Setting a new source makes the VideoView
 * prepare again, so VideoPreparedListener does the actual start.
 */
package com.rentanix.adnext;

import android.net.Uri;
import android.view.View;

import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.download.HttpTask;

final class VideoReplayClickListener implements View.OnClickListener {
	final AdlibVideoPlayer activity;

	VideoReplayClickListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// After a full play the replay starts at 0 and a GET with no handler goes to replayUrl.
		// Otherwise, for example after an error, resumePosition is kept, and playback resumes
		// there.
		if (activity.completed) {
			activity.resumePosition = 0;
			if (activity.replayUrl != null) {
				new HttpTask().execute(activity.replayUrl, null, HttpTask.HttpMethod.GET);
			}
		}
		activity.endButtons.setVisibility(View.GONE);
		// The cache is tried only with a playUrl and a positive videoLength; a videoLength of 0
		// always streams.
		boolean cached = (activity.playUrl != null && activity.videoLength > 0) && 
				AdCache.getInstance().getValidVideoPath(activity.playUrl, activity.videoLength) != null;
		if (cached) {
			activity.videoView.setVideoPath(AdCache.getInstance().findVideoPath(activity.playUrl));
		} else {
			activity.videoView.setVideoURI(Uri.parse(activity.playUrl));
		}
		if (!activity.videoView.isShown()) {
			activity.videoView.setVisibility(View.VISIBLE);
		}
		if (!activity.progressBar.isShown()) {
			activity.progressBar.setVisibility(View.VISIBLE);
		}
		// Posted again because the updater stops itself once playback ends.
		activity.seekBar.removeCallbacks(activity.progressUpdater);
		activity.seekBar.postDelayed(activity.progressUpdater, 1000);
	}
}
