/*
 * Marker interface taken by the TriDBrowser constructor; it declares no methods.
 */
package com.rentanix.adnext.adrra.trid;

public interface TriDCallback {
}
