/*
 * Mutable record of one request outcome, which AdCache keeps to decide when a repeated request may
 * go out.
 */
package com.rentanix.adnext.ads;

import java.util.Date;

public final class CacheEntry
{
    public boolean loading = false;
    public int statusCode = 0;
    public int intervalIndex = 0;
    /* seconds */
    public int defaultTtl = 60;
    public Date timestamp;
    /* seconds */
    public int ttlSeconds = 60;
}
