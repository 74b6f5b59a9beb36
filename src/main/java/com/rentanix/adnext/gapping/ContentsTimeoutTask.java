/*
 * When the delay passes, reports 100 "7" to the player's callback, but only if a callback is set
 * and contentsReady is still false.
 */
package com.rentanix.adnext.gapping;

import java.util.TimerTask;

final class ContentsTimeoutTask extends TimerTask {
    final GappingPlayer player;

    ContentsTimeoutTask(GappingPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (!(this.player.callback == null || this.player.contentsReady || this.player.callback == null)) {
            this.player.callback.onEvent(100, "7");
        }
    }
}
