/*
 * Handles a tap on the close icon by sending 300 "0" to the callback and then finishing the
 * player's activity, which must be an AdlibDialogActivity.
 */
package com.rentanix.adnext.gapping;

import android.view.View;

import com.rentanix.adnext.AdlibDialogActivity;

final class CloseClickListener implements View.OnClickListener {
    final GappingPlayer player;

    CloseClickListener(GappingPlayer player) {
        this.player = player;
    }

    @Override
    public final void onClick(View v) {
        this.player.callback.onEvent(300, "0");
        ((AdlibDialogActivity) this.player.activity).finish();
    }
}
