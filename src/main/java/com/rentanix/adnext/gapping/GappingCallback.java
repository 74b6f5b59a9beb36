/*
 * Receives player events as a numeric type plus a string code.
 */
package com.rentanix.adnext.gapping;

public interface GappingCallback {
	public void onEvent(int type, String value);
}
