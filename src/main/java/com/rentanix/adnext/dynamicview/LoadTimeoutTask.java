package com.rentanix.adnext.dynamicview;

import com.rentanix.adnext.download.AdLogger;

/**
 * A single delayed check on a root image AdView that may still be loading. It reports exactly one
 * outcome to listener.
 */
final class LoadTimeoutTask implements Runnable {
    final DynamicAdView dynamicView;

    LoadTimeoutTask(DynamicAdView dynamicView) {
        this.dynamicView = dynamicView;
    }
    @Override
    public void run() {
        // imageAdView is read when this runs, not when the task was posted. A load that completes
        // after this check is not reported.
        if (! dynamicView.imageAdView.loaded) {
            AdLogger.getInstance().logDebug(LoadTimeoutTask.class, "Imageview loading time is delayed.");
            if ( dynamicView.listener != null) {
                dynamicView.listener.onFailed();
            }
        } else {
            if ( dynamicView.listener != null) {
                dynamicView.listener.onLoaded();
            }
        }
    }
}
