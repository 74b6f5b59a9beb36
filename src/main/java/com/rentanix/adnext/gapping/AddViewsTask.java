/*
 * Attaches the container to the layout and then the contents view to the container, on the main
 * looper. Any failure sends FORCE_CLOSE_CONTENTS_ERROR and is logged.
 */
package com.rentanix.adnext.gapping;

import app.ad.engine.AdEvent;

import com.rentanix.adnext.download.AdLogger;

public final class AddViewsTask implements Runnable {
	final GappingLayout layout;

	public AddViewsTask(GappingLayout layout) {
		this.layout = layout;
	}

	@Override
	public final void run() {
		try {
			layout.addView(layout.container);
			layout.container.addView(layout.contentsView);
		} catch (Exception e) {
			layout.notifyListener(AdEvent.FORCE_CLOSE_CONTENTS_ERROR);
			AdLogger.getInstance().logException(AddViewsTask.class, e);
		}
	}
}
