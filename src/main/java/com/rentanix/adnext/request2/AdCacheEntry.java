/*
 * Mutable record of one cached ad-request outcome: status code, time stored, lifetimes in seconds
 * and retry-delay index.
 */
package com.rentanix.adnext.request2;

import java.util.Date;

public final class AdCacheEntry {
    public int status = 0;
    public Date timestamp;
    public int pendingTtl = 60; // 1 min
    public boolean fetching = false;
    public int ttl = 60;

    // retry interval
    public int intervalIndex = 0; // index into AdDefaults.retryDelaySeconds
}
