/*
 * On a tap of the sound icon, clears vibrate mode and flips soundOff, then refreshes the icon and
 * tells the engine the new state.
 */
package com.rentanix.adnext.gapping;

import android.view.View;

final class SoundToggleListener implements View.OnClickListener {
    final GappingPlayer player;

    SoundToggleListener(GappingPlayer player) {
        this.player = player;
    }

    @Override
    public final void onClick(View v) {
        this.player.vibrateMode = false;
        this.player.soundOff = !this.player.soundOff;
        this.player.updateSoundIcon();
    }
}
