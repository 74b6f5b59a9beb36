/*
 * Engine callback object that takes a player but stores nothing.
 */
package com.rentanix.adnext.gapping;

import com.rentanix.adnext.adrra.trid.TriDCallback;

final class EngineEventListener implements TriDCallback
{
    EngineEventListener(GappingPlayer player)
    {
    }
}
