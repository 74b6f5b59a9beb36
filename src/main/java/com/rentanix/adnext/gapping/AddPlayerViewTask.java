/*
 * Adds the player's engine view to its root layout with the stored layout params, reporting 100
 * "7" if that throws.
 */
package com.rentanix.adnext.gapping;

final class AddPlayerViewTask implements Runnable {
	final GappingPlayer player;

	AddPlayerViewTask(GappingPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		try {
			player.rootLayout.addView(player.engineView, player.engineLayoutParams);
		} catch (Exception e) {
			if (player.callback != null) {
				player.callback.onEvent(100, "7");
			}
		}
	}
}
