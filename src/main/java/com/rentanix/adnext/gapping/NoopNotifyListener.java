/*
 * Engine callback that accepts a layout but stores nothing and adds no behavior.
 */
package com.rentanix.adnext.gapping;

import com.rentanix.adnext.adrra.trid.TriDCallback;

public final class NoopNotifyListener implements TriDCallback {
	public NoopNotifyListener(GappingLayout layout) {
	}
}
