package com.rentanix.adnext.gapping;

import app.ad.engine.AdEvent;

import java.util.TimerTask;

/**
 * Runs on the Timer's thread. It reports a contents error unless contentsReady was set first.
 */
public final class GappingTimeoutTask extends TimerTask {
	final GappingLayout layout;

	public GappingTimeoutTask(GappingLayout layout) {
		this.layout = layout;
	}

	@Override
	public final void run() {
		if (!layout.contentsReady)
			layout.notifyListener(AdEvent.FORCE_CLOSE_CONTENTS_ERROR);
	}
}
