/*
 * On a tap of the replay icon, asks the engine to replay, resends the current sound state, then
 * reports 100 "5". engineView must already exist.
 */
package com.rentanix.adnext.gapping;

import android.view.View;

final class ReplayClickListener implements View.OnClickListener {
	final GappingPlayer player;

	ReplayClickListener(GappingPlayer player) {
		this.player = player;
	}

	@Override
	public final void onClick(View v) {
		player.engineView.notifyApp("Replay", "");
		player.engineView.notifyApp("sound", player.soundOff ? "off" : "on");
		if (player.callback != null) {
			player.callback.onEvent(100, "5");
		}
	}
}
