/*
 * Click listener that does nothing; its constructor ignores the activity passed in.
 */
package com.rentanix.adnext;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    NoOpClickListener(AdlibDialogActivity adlibDialogActivity) {
    }

    public final void onClick(View view) {
    }
}
