/*
 * Runs on the Timer thread each second, only posting a TickRunnable so counters change on the main
 * thread.
 */
package com.rentanix.adnext.ad.banner;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

final class TickTask extends TimerTask {
	final BannerView banner;

	TickTask(BannerView banner) {
		this.banner = banner;
	}

	@Override
	public void run() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new TickRunnable(this));
	}
}
