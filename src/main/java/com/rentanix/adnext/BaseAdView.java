/*
 * An abstract LinearLayout base for ad views that reports ad events to an optional Handler through
 * the notify methods and stores an ad key and a vertical alignment. Subclasses supply load and may
 * override the empty resume, pause, hide and platform-name hooks.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public abstract class BaseAdView extends LinearLayout {
	
	protected Handler handler;
	public String adlibKey;
	protected String verticalAlign = "top";
	
	public boolean addedToContainer = false;

	public BaseAdView(Context context) {
		this(context, null);
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	/**
	 * Message codes sent to the handler are 2 clicked, -1 failed, 0 started and 1 closed. Nothing
	 * is sent when no handler is set.
	 */
	public final void notifyClicked() {
		if(handler != null) {
			handler.sendMessage(Message.obtain(handler, 2));
		}
	}
	
	/**
	 * Replaces any earlier handler; detachHandler clears it so that later notify calls send
	 * nothing.
	 */
	public final void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void detachHandler() {
		this.handler = null;
	}
	
	/**
	 * Unlike notifyClicked, this and the other notify methods are not final, so subclasses can
	 * change what they send.
	 */
	public void notifyFailed() {
		if(handler != null) {
			handler.sendMessage(Message.obtain(handler, -1));
		}	    			    			
	}
	
	public void notifyStarted() {
		if (handler != null) {
			handler.sendMessage(android.os.Message.obtain(handler, 0));
		}
	}
	
	public void notifyClosed() {
		if (handler != null) {
			handler.sendMessage(android.os.Message.obtain(handler, 1));
		}
	}
	
	public void onResumed() {}
	public void onPaused() {}
	public void onHidden() {}

	public void setAdlibKey(String key) {
		adlibKey = key;
	}

	public String getAdlibKey() {
		return adlibKey;
	}

	public void setPlatformName (String name) {};

	/**
	 * Only "bottom" and "center" change gravity; "top" or any other value is stored but leaves the
	 * gravity as it was.
	 */
	public void setVAlign(String alignValue) {
		verticalAlign = alignValue;
		if(verticalAlign.equals("bottom")) {
			this.setGravity(Gravity.BOTTOM);
		} else if(verticalAlign.equals("center")) {
			this.setGravity(Gravity.CENTER_VERTICAL);
		}
	}
	
	public abstract void load();

}
