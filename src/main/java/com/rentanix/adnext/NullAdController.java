/*
 * An AdRotator whose every override throws at once: refresh, setup, refreshSized and loadPlatform
 * throw AbstractMethodError, and release throws NullPointerException.
 */
package com.rentanix.adnext;

import android.content.Context;

public final class NullAdController extends AdRotator {

	@Override
	protected void refresh() {
		throw new AbstractMethodError();
	}

	@Override
	protected void setup(Context curContext) {
		throw new AbstractMethodError();
	}

	@Override
	protected void refreshSized() {
		throw new AbstractMethodError();
	}

	public final void release(Context context) {
		throw new NullPointerException();
	}

	@Override
	public void loadPlatform(String platformName) {
		throw new AbstractMethodError();
	}

}
