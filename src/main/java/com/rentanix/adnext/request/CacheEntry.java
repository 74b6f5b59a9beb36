/*
 * Holds one stored request outcome; AdCache compares the timestamp plus a TTL or retry delay, in
 * seconds, against the current time.
 */
package com.rentanix.adnext.request;

import java.util.Date;

/**
 * 캐시 데이터 정보 Class
 * @class CacheEntry
 */
public final class CacheEntry {

    public Date     timestamp;
    public boolean  expired     = false;
    public int      status      = 0;
    public int      retryIndex  = 0;
    public int      errorTtl    = 60;
    public int      successTtl  = 60;
}
