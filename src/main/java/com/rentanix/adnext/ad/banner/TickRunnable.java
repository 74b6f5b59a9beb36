/*
 * Counts one unpaused tick and sends REACHED_RCHARGE exactly when elapsedCount reaches
 * reportThreshold.
 */
package com.rentanix.adnext.ad.banner;

final class TickRunnable implements Runnable {

	final TickTask task;

	TickRunnable(TickTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (!task.banner.paused) {
			task.banner.elapsedCount++;
			if (task.banner.elapsedCount == task.banner.reportThreshold) {
				task.banner.sendReport(BannerView.REACHED_RCHARGE,task.banner.elapsedCount);
			}
		}
	}
}
