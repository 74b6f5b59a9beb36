/*
 * Flips muted and sets volume to 0 or full on the kept player, if there is one. When there is
 * none, VideoPreparedListener applies muted at the next prepare. The button image then switches
 * between the bundled on and off icons.
 */
package com.rentanix.adnext;

import android.media.MediaPlayer;
import android.view.View;

import com.rentanix.adnext.config.AdPlatform;

final class VideoSoundToggleClickListener implements View.OnClickListener {
	final AdlibVideoPlayer activity;

	VideoSoundToggleClickListener(AdlibVideoPlayer activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.muted = !activity.muted;
		MediaPlayer mp = activity.mediaPlayer;
		if (mp != null) {
			float vol = (activity.muted ? 0.0f : 1.0f);
			mp.setVolume(vol, vol);
		}
		if (activity.soundButton != null) {
			AdPlatform.getInstance().loadImageInto(
					(activity.muted ? "assets://adnext/native_sound_off.png"
							: "assets://adnext/native_sound_on.png"),
					activity.soundButton);
		}
	}
}
