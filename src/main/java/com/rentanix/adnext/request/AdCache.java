/*
 * Builds an ad request URL from a JSON request, answers it from a per-URL store of recent failures
 * when one still applies, and otherwise posts it over HTTP. send reads the fields AdRequester puts
 * in the JSON and hashes the full URL into a cache key. It hands that key and the request to a
 * ResponseHandler, which parses the reply and calls the AdListener. The store lives in one lazily
 * created shared instance, whose context, set by AdRequester's constructor, is passed to
 * buildQuery. The listener receives 100 for an exception in send, 200 for a reply with no usable
 * ad, 300 for a connection error and 400 for an unparsable reply.
 */
package com.rentanix.adnext.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.config.AdDefaults;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * 캐시 데이터 관리 Class
 * @class AdCache
 */
public final class AdCache {

    /**
     * Kept in a static field; the first getInstance call creates it and every AdRequester then
     * shares it.
     */
    private static AdCache instance = null;

    /**
     * Set by each AdRequester constructor, so the context of the most recently constructed
     * requester is the one passed to buildQuery.
     */
    Context context       = null;
    /**
     * Keyed by md5Hex of the full request URL. In this class, entries are written only on
     * failures (status 300 or 400).
     */
    Hashtable<String,CacheEntry> cache      = new Hashtable<String,CacheEntry>();

    public static AdCache getInstance() {
        if (null == instance) {
            instance = new AdCache();
        }
        return instance;
    }

    public AdCache() {
        new LinkedList<>();
    }

    /**
     * Drops every cached failure; the instance and its context stay for the next send.
     */
    public final void clear() {
        if (this.cache != null) {
            this.cache.clear();
        }
    }

    /**
     * 광고정보 요청
     * @param request AdUrl, mediakey 등의 광고관련 기본정보
     */
    public final void send(final JSONObject request) {

        // Any exception from here on, including a JSONException from a missing key, falls to the
        // catch below and is reported as 100.
        try {

            // The listener travels as a plain object inside the JSON; get throws when the key is
            // absent.
            final AdListener listener = (AdListener)request.get("adListener");

            final StringBuilder  sb = new StringBuilder();
            final String adUrl      = request.getString("url");
            final String mediaKey   = request.getString("mediaKey");
            final int type          = request.getInt("type");
            final int prod          = request.getInt("prod");
            final int width         = request.getInt("width");
            final int height        = request.getInt("height");

            if(adUrl == null) return;
            // Both cases return without calling the listener.
            if(mediaKey == null || listener == null) return;

            // buildQuery supplies a base query built from the context, and the request's own
            // parameters are appended after it.
            final Uri.Builder builder = AdPlatform.getInstance().buildQuery(this.context);

            // Put parameter value
            builder.appendQueryParameter("key", mediaKey);
            builder.appendQueryParameter("type", String.valueOf(type));
            builder.appendQueryParameter("prod", String.valueOf(prod));
            builder.appendQueryParameter("width", String.valueOf(width));
            builder.appendQueryParameter("height", String.valueOf(height));

            boolean is_houseAd = false;

            // isNull is true both for an absent key and for a JSON null, so either case leaves the
            // house flag off.
            if(!request.isNull("isHouseAd")) {
                is_houseAd = request.getBoolean("isHouseAd");
            }

            if (is_houseAd) {
                builder.appendQueryParameter("house", "Y");
            }

            // The cache key covers the whole encoded query, so requests that differ in any
            // parameter, for example width 320 versus 0, get separate entries.
            sb.append(adUrl).append("?").append(builder.build().getEncodedQuery());

            AdLogger.getInstance().logDebug(this.getClass(), "send() url >> " + adUrl);
            final String key = AdPlatform.md5Hex(sb.toString());

            // Created on the calling thread, so the no-argument Handler constructor binds it to
            // that thread's Looper and handleMessage runs there later; on a thread without a
            // Looper it throws, and the catch below reports 100.
            ResponseHandler handler = new ResponseHandler(request, key);

            // A cached result may answer the request without contacting the server.
            if(this.cache.containsKey(key))
            {
                final CacheEntry entry = this.cache.get(key);
                final Date now = new Date();
                // An entry flagged expired is removed in both branches, and the request then goes
                // to the network.
                if(entry.expired)
                {
                    if(entry.timestamp.getTime() < now.getTime() - (entry.errorTtl * 1000))
                    {
                        this.cache.remove(key);
                    }
                    else
                    {
                        this.cache.remove(key);
                    }
                }
                else if(entry.status == 300)
                {
                    // A 300 entry blocks requests for retryDelaySeconds[retryIndex] seconds after
                    // it was stored. Once that time passes, the entry stays in the map and the
                    // request proceeds, so the next error can read its retryIndex and step to the
                    // next index.
                    if(entry.timestamp.getTime() >= now.getTime() - (AdDefaults.retryDelaySeconds[entry.retryIndex] * 1000))
                    {
                        if(listener != null)
                            listener.onAdFailed(entry.status);
                        return;
                    }
                }
                else
                {
                    // Other entries, 400 in practice, are reported back for successTtl seconds.
                    // With the default of 60, an entry stored 45 s ago is not older than 60 s, so
                    // onAdFailed(400) is called without a request. At 61 s the entry is removed
                    // and the request is sent.
                    if(entry.timestamp.getTime() < now.getTime() - (entry.successTtl * 1000))
                    {
                        this.cache.remove(key);
                    }
                    else
                    {
                        if(listener != null)
                            listener.onAdFailed(entry.status);
                        return;
                    }
                }
            }

            // Reached only on a cache miss or a lapsed entry; the handler receives message 2 with
            // the reply text, or message 1 on a connection error.
            HttpTask task = new HttpTask(handler);
            task.execute(adUrl, builder, HttpTask.HttpMethod.POST);

        } catch(Exception e) {
            // Looks the listener up again, because the failure may have happened before it was
            // read; any error in this lookup is ignored.
            try {

                final AdListener listener = (AdListener)request.get("adListener");
                if(listener != null)
                    listener.onAdFailed(100);

            } catch (Exception e2) {}
            AdLogger.getInstance().logError(this.getClass(), "[send] e:" + e.toString() + ", msg:" + e.getMessage());
        }
    }

    /**
     * Receives the HTTP outcome for one request and keeps the cache key, so failures are stored
     * under the same URL hash that send checked.
     */
    final class ResponseHandler extends Handler {

        final JSONObject request;
        final String     key;

        ResponseHandler(final JSONObject request, final String key) {
            this.request = request;
            this.key = key;
        }

        @Override
        public final void handleMessage(Message msg) {
            AdListener listener = null;

            try{
                listener    = (AdListener)this.request.get("adListener");
            }
            catch(JSONException e){
                listener    = null;
            }

            // Stays 1 until the ad is handed over; any other outcome ends in onAdFailed(200).
            int state   = 1;

            switch (msg.what) {

                case 2:
                    AdLogger.getInstance().logDebug(this.getClass(), "HTTP Connection : Success" );

                    final String receiveData = (String)msg.obj;
                    try {
                        JSONObject object = new JSONObject(receiveData);
                        // Only a result of "0" counts as success; any other value leads to 200
                        // without a cache entry.
                        if (object.getString("result").equals("0")) {
                            JSONObject data = object.getJSONObject("data");
                            // Fails the parsing when the interval is missing.
                            data.getInt("interval");

                            // count must be present and exactly 1; if it is absent or has any
                            // other value, such as 0 or 2, the reply is reported as 200.
                            if(!data.isNull("count")
                                            && data.getInt("count") == 1)
                            {
                                if (listener != null) {
                                    // An exception thrown by onAdLoaded is swallowed and leaves
                                    // state at 1, so the listener then also receives
                                    // onAdFailed(200).
                                    try {
                                        listener.onAdLoaded(data);
                                        state = 0;
                                    } catch (Exception e) {}
                                } else {
                                    // With no listener there is nobody to notify, so the reply
                                    // counts as handled.
                                    state = 0;
                                }
                            }
                        }
                        if (state != 0) {
                            if (listener != null)
                                listener.onAdFailed(200);
                        }

                    } catch (Exception e) {
                        // Reached on invalid JSON, on a missing result, data or interval, on a
                        // non-integer value, or when onAdFailed(200) above throws. Each case
                        // stores a 400 entry that send will report for the next successTtl
                        // seconds.
                        AdLogger.getInstance().logError(this.getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());

                        try {

                            if(cache == null) cache = new Hashtable<String,CacheEntry>();

                            final CacheEntry entry = new CacheEntry();
                            entry.expired   = false;
                            entry.status    = 400;
                            entry.timestamp = new Date();

                            if(entry.status == 300) {
                                CacheEntry ce = cache.get(this.key);
                                if(ce != null) {
                                    if(ce.retryIndex < AdDefaults.retryDelaySeconds.length - 1)
                                        entry.retryIndex = ce.retryIndex + 1;
                                    else
                                        entry.retryIndex = 0;
                                }
                            }
                            // Replaces any earlier entry for this URL, including a 300 one.
                            cache.put(this.key, entry);

                        }
                        catch(Exception ex) {}

                        if(listener != null)
                            listener.onAdFailed(400);
                    }
                    break;

                // On a connection error, a 300 entry is stored so that send answers repeat
                // requests from the cache until the retry delay for its index has passed.
                case 1:
                    AdLogger.getInstance().logDebug(this.getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : "") );

                    try {
                        if(cache == null) cache = new Hashtable<String,CacheEntry>();

                        final CacheEntry entry = new CacheEntry();
                        entry.expired   = false;
                        entry.status    = 300;
                        entry.timestamp = new Date();

                        // retryIndex advances from the previous entry for this key and wraps to 0
                        // after the last index, which keeps it a valid index into
                        // retryDelaySeconds. With three delays, 0 becomes 1, 1 becomes 2 and 2
                        // becomes 0; with no earlier entry it stays 0.
                        if(entry.status == 300) {
                            CacheEntry ce = cache.get(this.key);
                            if(ce != null) {
                                if(ce.retryIndex < AdDefaults.retryDelaySeconds.length - 1)
                                    entry.retryIndex = ce.retryIndex + 1;
                                else
                                    entry.retryIndex = 0;
                            }
                        }
                        cache.put(this.key, entry);
                    }
                    catch(Exception e) {}
                    if(listener != null)
                        listener.onAdFailed(300);
                    break;

                // Other message codes are ignored, and no callback is made.
                default:
                    break;
            }
        }
    }
}
