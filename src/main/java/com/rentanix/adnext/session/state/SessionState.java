/*
 * Plain holder of one rotator's session: the queued requests, two listener slots, the handler they
 * answer on and a ready flag, all as public fields with no logic of their own.
 */
package com.rentanix.adnext.session.state;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Per-rotator session: the queued requests, the listeners and the handler they answer on, and
 * whether the session is ready. InterstitialAd.release clears every field.
 */
public class SessionState {

	public ArrayList<Object> queue = new ArrayList<Object>();

	public Object adListener = null;

	public Object listener = null;

	public Handler handler = null;

	public boolean ready = false;
}
