/*
 * Closes the ad through fadeOutAndFinish on every touch event of its view; returning false leaves
 * the event to the view.
 */
package com.rentanix.adnext;

import android.view.MotionEvent;
import android.view.View;

final class TouchDismissListener implements View.OnTouchListener {
    final AdlibDialogActivity activity;

    TouchDismissListener(AdlibDialogActivity adlibDialogActivity) {
        this.activity = adlibDialogActivity;
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        this.activity.fadeOutAndFinish();
        return false;
    }
}
