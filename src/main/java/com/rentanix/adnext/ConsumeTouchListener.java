/*
 * Returning true from onTouch marks every touch as handled, so the view it is set on never reacts
 * to input.
 */
package com.rentanix.adnext;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes every touch so the view it is set on ignores input.
 */
final class ConsumeTouchListener implements View.OnTouchListener {
	ConsumeTouchListener(AdlibVideoPlayer activity) {
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
