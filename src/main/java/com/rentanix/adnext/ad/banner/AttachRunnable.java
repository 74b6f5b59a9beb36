/*
 * Wires the banner's GappingLayout into the banner at full size, then rebuilds the engine views
 * inside it. It reads the engine directory from the layout's loader, tears down any earlier
 * contents view and container, and builds new ones. It then raises LOADING_REQUEST, the event
 * BannerView.onEvent answers by starting contentUrl. A missing or unloaded engine, and any
 * exception inside the try, are reported as FORCE_CLOSE events instead of being thrown; a null
 * contentView makes the run do nothing.
 */
package com.rentanix.adnext.ad.banner;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.ad.engine.AdEvent;
import app.ad.engine.AdSurfaceView;
import app.ad.engine.EngineAdView;

import com.rentanix.adnext.adrra.trid.TriDLoader;
import com.rentanix.adnext.gapping.GappingLayout;
import com.rentanix.adnext.gapping.NoopNotifyListener;
import com.rentanix.adnext.download.AdLogger;

public final class AttachRunnable implements Runnable {

	final BannerView banner;

	public AttachRunnable(BannerView banner) {
		this.banner = banner;
	}

	@Override
	public void run() {
		if (banner.contentView != null) {
			FrameLayout.LayoutParams mviewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			banner.addView(banner.contentView, mviewParams);

			GappingLayout gapping = banner.contentView;
			NoopNotifyListener listener = new NoopNotifyListener(gapping);

			TriDLoader mEngineLoader = gapping.engineLoader;
			// Without a loader there is no engine directory to read, so the contents are
			// force-closed before any view is built.
			if (mEngineLoader == null) {
				gapping.notifyListener(AdEvent.FORCE_CLOSE_CONTENTS_ERROR);
				return;
			}
			gapping.enginePath = mEngineLoader.getEngineDir();
			try {
				if (gapping.engineLoader.isLoaded()) {
					// The previous engine view and container are dropped first, so a repeated
					// attach starts from an empty layout instead of reusing old views.
					if (gapping.contentsView != null) {
						gapping.contentsView.release();
						gapping.contentsView = null;
					}
					if (gapping.container != null) {
						gapping.removeView(gapping.container);
						gapping.container.removeAllViews();
						gapping.container = null;
					}

					RelativeLayout.LayoutParams fullScreen = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					gapping.container = new RelativeLayout(gapping.context);
					gapping.container.setLayoutParams(fullScreen);

					gapping.controls = new AdSurfaceView(gapping.context, gapping);
					gapping.controls.setZOrderOnTop(gapping.contentsOnTop);
					gapping.controls.setLayoutParams(fullScreen);

					// These 1x1 params replace the full-screen ones set just above, so the
					// controls end up one pixel square.
					RelativeLayout.LayoutParams zeroScreen = new RelativeLayout.LayoutParams(1, 1);
					gapping.controls.setLayoutParams(zeroScreen);

					// The engine view reports through a listener built on this same layout and
					// loads from the directory read above.
					gapping.contentsView = new EngineAdView(gapping.context,listener, gapping.enginePath);

					gapping.contentsView.setFocusable(true);
					gapping.contentsView.setFocusableInTouchMode(true);
					gapping.contentsView.setZOrderOnTop(gapping.contentsOnTop);

					RelativeLayout.LayoutParams contentsParams = new RelativeLayout.LayoutParams(1, 1);
					gapping.contentsView.setLayoutParams(contentsParams);

					gapping.notifyListener(AdEvent.LOADING_REQUEST);

					gapping.visible = false;

				} else {
					gapping.notifyListener(AdEvent.FORCE_CLOSE_NO_ENGINE);
				}
			} catch (Exception e) {
				// BannerView.onEvent handles this event by pausing the contents and closing the
				// banner.
				gapping.notifyListener(AdEvent.FORCE_CLOSE_CONTENTS_ERROR);
				AdLogger.getInstance().logException(gapping.getClass(), e);
			}
			
		}
	}
}
