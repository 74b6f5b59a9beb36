/*
 * Requests native ads from a server, checks whether each returned ad's media is already on the
 * device, and reports every outcome through an AdListener. requestAd builds the query and looks in
 * cacheEntries, which is keyed by the md5 of the full request URL, to answer repeated requests
 * after a failure or an empty reply without going to the network. Otherwise it posts the request
 * with an HttpTask, and the Handler parses the reply on message 1 (failure) or 2 (body). Failures
 * are recorded with putCache, whose status code, timestamp and retry index drive the next skip
 * decision. The context must be set, as AdLoader does, before requestAd is called.
 */
package com.rentanix.adnext.ads;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.AdlibVideoPlayer;
import com.rentanix.adnext.model.AdResponse;
import com.rentanix.adnext.model.DetailedRecord;
import com.rentanix.adnext.model.SimpleRecord;
import com.rentanix.adnext.config.AdDefaults;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.FileDownloader;
import com.rentanix.adnext.download.HttpTask;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdCache {
    private static AdCache instance;
    /**
     * Set from outside, by AdLoader's constructor; requestAd and its handler use it to build the
     * query, load bitmaps, start the video activity and check Wi-Fi.
     */
    Context context = null;

    private Hashtable<String, String> mediaUrls;
    /**
     * Keyed by md5Hex of the request URL. While an entry is present, requestAd reports its stored
     * status and sends nothing until that entry's retry delay or ttl has passed.
     */
    private Hashtable<String, CacheEntry> cacheEntries;
    private Queue<JSONObject> pendingAds = new LinkedList<JSONObject>();
    private Queue<MediaPlayer> players = new LinkedList<MediaPlayer>();

    /**
     * Per-key positions; a missing key reads as 0 and stored values are never negative.
     */
    private Hashtable<String, Integer> resumePositions;
    /**
     * Per-key values that setLimit only lets grow; a missing key reads as 0.
     */
    private Hashtable<String, Integer> limits;

    public Hashtable<String, LoadCallback> callbacks = new Hashtable<String, LoadCallback>();

    /**
     * Fills each table, so the instance is usable right after construction; clear() nulls most of
     * them again.
     */
    public AdCache() {
        mediaUrls = new Hashtable<String, String>();
        cacheEntries = new Hashtable<String, CacheEntry>();
        pendingAds = new LinkedList<JSONObject>();
        players = new LinkedList<MediaPlayer>();
        resumePositions = new Hashtable<String, Integer>();
        limits = new Hashtable<String, Integer>();
    }

    /**
     * Records the outcome of a request under reqUrl, replacing any earlier entry and stamping it
     * with the current time. requestAd uses status 300 for a connection failure, 200 for no ad and
     * 400 for a reply it could not handle. Only second > 0 overrides the 60-second default ttl, so
     * -1 or 0 keeps 60. Any exception is swallowed, which leaves no new entry.
     */
    private void putCache(String reqUrl, int statusCode, int second) {
        try {
            // clear() sets the table to null; it is recreated here so that a reply arriving after
            // clear can still be recorded.
            if (cacheEntries == null) {
                cacheEntries = new Hashtable<String, CacheEntry>();
            }
            CacheEntry cache = new CacheEntry();
            cache.loading = false;
            cache.statusCode = statusCode;
            cache.timestamp = new Date();

            if (second > 0) {
                cache.ttlSeconds = second;
            }

            // connection error: step to the next retry delay
            if (statusCode == 300) {
                // Consecutive 300 results walk intervalIndex through AdDefaults.retryDelaySeconds
                // and wrap to 0 after the last slot. With a 3-slot table the indexes run 0, 1, 2,
                // 0. With no earlier entry the index stays 0, and an earlier 200 or 400 entry
                // (index 0) moves it to 1.
                CacheEntry sameCache = cacheEntries.get(reqUrl);
                if (sameCache != null) {
                    if (sameCache.intervalIndex < AdDefaults.retryDelaySeconds.length - 1) {
                        cache.intervalIndex = sameCache.intervalIndex + 1;
                    } else {
                        cache.intervalIndex = 0;
                    }
                }
            }

            cacheEntries.put(reqUrl, cache);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts caching each image URL through AdPlatform.loadBitmap and each video URL through a new
     * FileDownloader, both with null callbacks, so completion is not reported here. Later requests
     * find the results through hasImage or getValidVideoPath. An empty array skips that kind of
     * media.
     */
    private void preloadMedia(String[] iconArray, String[] mediaArray) {
        for (String anIconArray : iconArray) {
            // cache image
            AdPlatform.getInstance().loadBitmap(anIconArray, null, context);
        }

        for (String aMediaArray : mediaArray) {
            // download video
            new FileDownloader().download(aMediaArray, null);
        }
    }

    /**
     * Builds a DetailedRecord for a type-2 ad or a SimpleRecord for a type-1 ad. Only xid, replay,
     * btn, length and vtime are checked with isNull; every other key is read with getString or
     * getInt, which throw when the key is missing. Because that exception is swallowed, a missing
     * required key returns null, and so does any other type value.
     */
    public static AdResponse parseAd(JSONObject json) {
        try {

            if (json.getInt("type") == 2) {
                DetailedRecord detail = new DetailedRecord();

                if (!json.isNull("xid")) {
                    detail.xid = json.getString("xid");
                }

                detail.impUrl = json.getString("imp");
                detail.clkUrl = json.getString("clk");
                detail.reportUrl = json.getString("time");
                detail.clickTrackingUrl = json.getString("show");

                if (!json.isNull("replay")) {
                    detail.replayUrl = json.getString("replay");
                }

                JSONObject contents = json.getJSONObject("contents");

                if (!contents.isNull("btn")) {
                    detail.buttonText = contents.getString("btn");
                }

                detail.iconUrl = contents.getString("icon");

                detail.headline = contents.getString("title");
                detail.subtitle = contents.getString("subtitle");
                detail.summary = contents.getString("desc");

                detail.width = contents.getInt("width");
                detail.imageHeight = contents.getInt("height");
                detail.bannerUrl = contents.getString("banner");

                detail.bgColor = contents.getString("bgcolor");

                detail.mainUrl = contents.getString("main");
                detail.thumbUrl = contents.getString("thumb");

                if (!contents.isNull("length")) {
                    detail.videoLength = contents.getInt("length");
                }

                if (!contents.isNull("vtime")) {
                    contents.getInt("vtime");
                }

                detail.priority = contents.getInt("redirect");

                return detail;
            }
            else if (json.getInt("type") == 1) {
                SimpleRecord simple = new SimpleRecord();

                if (!json.isNull("xid")) {
                    simple.xid = json.getString("xid");
                }

                simple.impUrl = json.getString("imp");
                simple.clkUrl = json.getString("clk");

                JSONObject contents = json.getJSONObject("contents");

                if (!contents.isNull("btn")) {
                    simple.buttonText = contents.getString("btn");
                }

                simple.iconUrl = contents.getString("icon");

                simple.mainUrl = contents.getString("main");
                simple.headline = contents.getString("title");
                simple.subtitle = contents.getString("subtitle");
                simple.summary = contents.getString("desc");

                simple.width = contents.getInt("width");
                simple.imageHeight = contents.getInt("height");
                simple.bannerUrl = contents.getString("banner");

                simple.bgColor = contents.getString("bgcolor");

                return simple;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Builds the shared instance on first use. After clear() the next call returns a new instance
     * with empty tables and a null context.
     */
    public static AdCache getInstance() {
        if (instance == null) {
            instance = new AdCache();
        }

        return instance;
    }

    /**
     * Same url always maps to the same file: <video cache dir>/<md5Hex(url)>.mp4.
     */
    public static String buildVideoPath(String url) {
        String fileUrl = null;

        // File name derived from the url
        fileUrl = AdPlatform.md5Hex(url);
        fileUrl = AdSdk.getInstance().getVideoCacheDir() + "/" + fileUrl + ".mp4";

        return fileUrl;
    }

    /**
     * Returns the cached path only when the file exists, is a regular file and, for length > 0,
     * its size from file.length() (bytes) equals length. A length of 0 or less accepts any size.
     * Example: with length 1048576, a 1048000-byte file returns null, so requestAd treats the
     * video as not cached. Exceptions also give null.
     */
    public static String getValidVideoPath(String url, int length) {
        String fileUrl = buildVideoPath(url);

        // Check if file exists
        try {
            if (fileUrl != null) {
                File file = new File(fileUrl);
                if (file.exists() && file.isFile()) {
                    if (length > 0) {
                        if (file.length() == length) {
                            return fileUrl;
                        }

                        return null;
                    } else {
                        return fileUrl;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Performs the same lookup as getValidVideoPath without a size check, so a file of any size at
     * that path is returned.
     */
    public static String findVideoPath(String url) {
        // Build a file path
        String fileUrl = buildVideoPath(url);

        // Check if file exists
        try {
            if (fileUrl != null) {
                File file = new File(fileUrl);
                if (file.exists() && file.isFile()) {
                    return fileUrl;
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * A null or unknown key gives 0.
     */
    public final int getResumePosition(final String cacheKey) {
        if (cacheKey == null) {
            return 0;
        }

        if (resumePositions.containsKey(cacheKey)) {
            int v = resumePositions.get(cacheKey);
            return v;
        }

        return 0;
    }

    /**
     * Empties and nulls the cache, pending, media, player and resume tables, drops the context and
     * unsets the singleton, so getInstance then builds a new instance. Queued players are only
     * removed from the queue; stop and release are not called on them. limits and callbacks are
     * left untouched.
     */
    public final void clear() {
        if (cacheEntries != null) {
            cacheEntries.clear();
            cacheEntries = null;
        }

        if (pendingAds != null) {
            pendingAds.clear();
            pendingAds = null;
        }

        if (mediaUrls != null) {
            mediaUrls.clear();
            mediaUrls = null;
        }

        if (players != null) {
            players.clear();
            players = null;
        }

        if (resumePositions != null) {
            resumePositions.clear();
            resumePositions = null;
        }

        context = null;
        instance = null;
    }

    /**
     * Keeps at most four tracked players. When four or more are queued, players are removed from
     * the head, then stopped and released, until fewer than four remain; mp is then appended.
     * Example: with 4 queued, the first is released and mp brings the count back to 4. Errors from
     * stop or release are ignored per player, and other errors are logged. mp is appended even if
     * it is already queued.
     */
    public final void trackPlayer(final MediaPlayer mp) {
        try {
            if (players.size() >= 4) {
                Iterator<MediaPlayer> iterator = players.iterator();

                MediaPlayer el;

                while (iterator.hasNext()) {
                    el = iterator.next();

                    if (players.size() >= 4) {
                        iterator.remove();
                        if (el != null) {
                            try {
                                el.stop();
                                el.release();
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        break;
                    }
                }

                players.add(mp);
            } else {
                players.add(mp);
            }
        } catch (Exception e) {
            Log.e("ADLIB_SDK", "e:" + e.getMessage());
        }
    }

    /**
     * A null key is ignored, a negative value is stored as 0, and any earlier value is
     * overwritten.
     */
    public final void setResumePosition(final String cacheKey, int second) {
        if (cacheKey == null) {
            return;
        }

        if (second < 0) {
            second = 0;
        }

        resumePositions.put(cacheKey, second);
    }

    /**
     * Entry point for a load. The required params keys are adListener, url, mediaKey, type, count
     * and prod; a missing or mistyped one throws into the outer catch and gives onError(100). The
     * optional keys are force, isHouseAd, isDemo and isFullVideo. A count of 0 returns without any
     * listener callback. The request is either answered from cacheEntries or posted, and the reply
     * is handled asynchronously.
     */
    public final void requestAd(final JSONObject params) {
        try {
            AdListener listener = null;

            listener = (AdListener) params.get("adListener");

            String baseUrl = params.getString("url");
            String mediaKey = params.getString("mediaKey");
            int type = params.getInt("type");
            int count = params.getInt("count");
            int prod = params.getInt("prod");

            String forceUrl = null;
            if (!params.isNull("force")) {
                forceUrl = params.getString("force");
            }

            if (baseUrl == null) {
                return;
            }
            if (mediaKey == null) {
                return;
            }
            if (count == 0) {
                return;
            }
            if (listener == null) {
                return;
            }

            // Attach parameters
            Uri.Builder builder = AdPlatform.getInstance().buildQuery(context);
            // The query starts from AdPlatform's common parameters for the context. force and
            // house=Y are added only when given, and house only when isHouseAd is true.
            builder.appendQueryParameter("key", mediaKey);
            builder.appendQueryParameter("type", String.valueOf(type));

            builder.appendQueryParameter("prod", String.valueOf(prod));

            // Number of ads to load
            builder.appendQueryParameter("count", String.valueOf(count));

            if (forceUrl != null) {
                builder.appendQueryParameter("force", forceUrl);
            }

            // houseAd parameter
            if (!params.isNull("isHouseAd")) {
                if (params.getBoolean("isHouseAd")) {
                    builder.appendQueryParameter("house", "Y");
                }
            }

            // Used only to derive the cache key; the request itself posts the builder's parameters
            // to baseUrl.
            String requestUrl = baseUrl + "?" + builder.build().getEncodedQuery();

            // cache entries are keyed by the full request url
            final String cacheKey = AdPlatform.md5Hex(requestUrl);

            // Handler() binds to the Looper of the thread calling requestAd, so replies run on
            // that thread. Message 1 carries an optional error in obj, message 2 carries the
            // response body string, and any other code is ignored.
            Handler handler = new Handler() {
                @Override
                public final void handleMessage(final Message _msg) {
                    AdListener listener = null;

                    try {
                        // params is captured, so the adListener it holds when the reply arrives is
                        // the one notified. A JSONException leaves listener null, and then every
                        // callback below is skipped.
                        listener = (AdListener) params.get("adListener");
                    } catch (JSONException ignored) {
                    }

                    switch (_msg.what) {

                        // FAILED
                        case 1:
                            AdLogger.getInstance().logError(getClass(), "HTTP Connection : Error - " + (_msg.obj != null ? _msg.obj.toString() : ""));
                            // Storing 300 means a matching request made within the current retry
                            // delay gets onError(300) from the cache instead of going out.
                            putCache(cacheKey, 300, -1);

                            if (listener != null) {
                                listener.onError(300);
                            }

                            break;

                        case 2:
                            AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Success");

                            String jsonResp = (String) _msg.obj;

                            // isError starts true, so a result other than "0" or an empty ads list
                            // falls through to the no-ad handling at the end. An nInterval of -1
                            // keeps the default 60-second ttl.
                            boolean isError = true;

                            int nInterval = -1;

                            try {
                                JSONObject oResp = new JSONObject(jsonResp);
                                String resultCode = oResp.getString("result");

                                // success
                                if (resultCode.equals("0")) {
                                    JSONObject data = oResp.getJSONObject("data");

                                    if (!data.isNull("interval")) {
                                        // The server's interval becomes the ttl, in seconds, of a
                                        // no-ad entry; a value of 0 or less leaves 60.
                                        nInterval = data.getInt("interval");
                                    }

                                    boolean isDemo = false;
                                    boolean isFullVideo = false;
                                    boolean isTestMode = false;
                                    boolean isNativeInventory = false;

                                    if (!params.isNull("isDemo")) {
                                        if (params.getBoolean("isDemo")) {
                                            isDemo = true;
                                        }
                                    }

                                    if (!params.isNull("isFullVideo")) {
                                        if (params.getBoolean("isFullVideo")) {
                                            isFullVideo = true;
                                        }
                                    }

                                    if (!data.isNull("test")) {
                                        if (data.getString("test").equals("Y")) {
                                            isTestMode = true;
                                        }
                                    }

                                    // prod 4 selects native-inventory mode, in which every ad in
                                    // the list is checked and reported on its own.
                                    if (params.getInt("prod") == 4) {
                                        isNativeInventory = true;
                                    }

                                    JSONArray adList = data.getJSONArray("ads");
                                    // A missing "ads" key makes getJSONArray throw, which ends in
                                    // the 400 path; an empty array counts as no ad.
                                    if (adList == null || adList.length() == 0) {
                                        isError = true;
                                    }
                                    else {
                                        // Full-video mode uses only the first ad and starts the
                                        // player activity right away, and it needs a type-2 ad,
                                        // otherwise onError(200). A missing clk, time, main or btn
                                        // key throws before the activity starts and ends in the
                                        // 400 path.
                                        if (isFullVideo) {
                                            JSONObject ad = adList.getJSONObject(0);

                                            if (ad.getInt("type") == 2) {
                                                JSONObject contents = ad.getJSONObject("contents");

                                                Intent intent = new Intent(context, AdlibVideoPlayer.class);
                                                Bundle extras = new Bundle();
                                                extras.putString("clk_url", ad.getString("clk"));
                                                extras.putString("v_report_url", ad.getString("time"));

                                                if (!ad.isNull("time")) {
                                                    extras.putString("v_report_url", ad.getString("time"));
                                                }

                                                if (!ad.isNull("replay")) {
                                                    extras.putString("v_replay_url", ad.getString("replay"));
                                                }

                                                extras.putString("play_url", contents.getString("main"));
                                                extras.putString("btnText", contents.getString("btn"));
                                                extras.putInt("inventory", 4);
                                                intent.putExtras(extras);

                                                context.startActivity(intent);

                                                if (listener != null) {
                                                    listener.onAdLoaded(ad);
                                                }

                                                // fire report url
                                                new HttpTask().execute(ad.getString("show"), null, HttpTask.HttpMethod.GET);
                                            } else {
                                                if (listener != null) {
                                                    listener.onError(200);
                                                }
                                            }
                                        }
                                        else {
                                            // Demo mode picks a random index in [0, length), so 4
                                            // ads give index 0 to 3. Otherwise index 0 is used.
                                            // Native-inventory mode does not use this index.
                                            int adIndex = 0;
                                            if (isDemo) {
                                                Random random = new Random();
                                                adIndex = random.nextInt(adList.length());
                                            }

                                            AdLogger.getInstance().logDebugVerbose(
                                                    getClass(),
                                                    "isNativeInventory : "
                                                            + isNativeInventory
                                                            + ", adList.length() : "
                                                            + adList.length());

                                            // native inventory: check every ad of the list
                                            if (isNativeInventory) {
                                                // onAdListSize comes first with the total, then one
                                                // onAdCached or onNoAd per ad. A missing key throws,
                                                // which stops the loop and sends onError(400)
                                                // instead.
                                                int adCount = adList.length();

                                                if (listener != null) {
                                                    listener.onAdListSize(adCount);
                                                }

                                                JSONObject ad;

                                                for (int j = 0; j < adList.length(); j++) {
                                                    ad = adList.getJSONObject(j);

                                                    // In test mode an ad with no xid gets a random xid
                                                    // from 0 to Integer.MAX_VALUE - 1. The xid is
                                                    // written into the same object the listener
                                                    // receives.
                                                    if (isTestMode) {
                                                        if (ad.isNull("xid")) {
                                                            Random rand = new Random();
                                                            ad.put("xid", rand.nextInt(Integer.MAX_VALUE));
                                                        }
                                                    }

                                                    // check if cached
                                                    do {
                                                        if (ad.getInt("type") == 2) {
                                                            JSONObject contents = ad.getJSONObject("contents");

                                                            // check if thumb is cached
                                                            final String thumbVideoUrl = contents.getString("thumb");

                                                            if (thumbVideoUrl == null) {
                                                                AdLogger.getInstance().logError(AdCache.class, "thumbVideoUrl is null!");

                                                                if (listener != null) {
                                                                    listener.onNoAd();
                                                                }

                                                                break;
                                                            }

                                                            // if icon is cached
                                                            boolean isCachedIcon = AdPlatform.getInstance().hasImage(
                                                                    contents.getString("icon"));

                                                            // if thumb is cached
                                                            boolean isCachedThumb = getValidVideoPath(thumbVideoUrl, contents.getInt("length")) != null;

                                                            // if both was cached
                                                            if (isCachedIcon && isCachedThumb) {
                                                                if (listener != null) {
                                                                    listener.onAdCached(ad);
                                                                }
                                                            } else {
                                                                // preload media
                                                                if (!isCachedIcon && !isCachedThumb) {
                                                                    // Only the pieces not yet cached are requested, with
                                                                    // no Wi-Fi-only check on this path. Each branch then
                                                                    // sends onNoAd, so a later request can find the
                                                                    // media.
                                                                    preloadMedia(new String[]{contents.getString("icon")},
                                                                            new String[]{thumbVideoUrl});
                                                                } else if (!isCachedIcon) {
                                                                    preloadMedia(new String[]{contents.getString("icon")},
                                                                            new String[]{});
                                                                } else {
                                                                    preloadMedia(new String[]{},
                                                                            new String[]{thumbVideoUrl});
                                                                }

                                                                if (listener != null) {
                                                                    listener.onNoAd();
                                                                }
                                                            }
                                                        }
                                                        else if (ad.getInt("type") == 1) {
                                                            // A type-1 ad needs both its icon and its main image
                                                            // in the image cache, and missing ones are preloaded
                                                            // the same way.
                                                            JSONObject contents = ad.getJSONObject("contents");

                                                            // if icon is cached
                                                            boolean isCachedIcon = AdPlatform.getInstance().hasImage(
                                                                    contents.getString("icon"));

                                                            // if main is cached
                                                            boolean isCachedMain = AdPlatform.getInstance().hasImage(contents.getString("main"));

                                                            // if both was cached
                                                            if (isCachedIcon && isCachedMain) {
                                                                if (listener != null) {
                                                                    listener.onAdCached(ad);
                                                                }
                                                            } else {
                                                                // preload media
                                                                if (!isCachedIcon && !isCachedMain) {
                                                                    preloadMedia(new String[]{
                                                                            contents.getString("icon"),
                                                                            contents.getString("main")},
                                                                            new String[]{});
                                                                } else {
                                                                    // if icon is not cached
                                                                    if (!isCachedIcon) {
                                                                        preloadMedia(
                                                                                new String[]{contents.getString("icon")},
                                                                                new String[]{});
                                                                    } else {
                                                                        preloadMedia(
                                                                                new String[]{contents.getString("main")},
                                                                                new String[]{});
                                                                    }
                                                                }

                                                                if (listener != null) {
                                                                    listener.onNoAd();
                                                                }
                                                            }
                                                        } else {
                                                            AdLogger.getInstance().logError(AdCache.class, "Type is not define.");

                                                            if (listener != null) {
                                                                listener.onNoAd();
                                                            }
                                                        }
                                                    } while (false);
                                                }
                                            }
                                            // single ad
                                            else {
                                                JSONObject ad = adList.getJSONObject(adIndex);

                                                if (isTestMode) {
                                                    if (ad.isNull("xid")) {
                                                        Random rand = new Random();
                                                        ad.put("xid", rand.nextInt(Integer.MAX_VALUE));
                                                    }
                                                }

                                                // check if cached
                                                do {
                                                    if (ad.getInt("type") == 2) {
                                                        JSONObject contents = ad.getJSONObject("contents");

                                                        final String thumbVideoUrl = contents.getString("thumb");

                                                        if (thumbVideoUrl == null) {
                                                            if (listener != null) {
                                                                listener.onError(200);
                                                            }
                                                        } else {
                                                            // 1. check local video is valid
                                                            // 1-1. already cached
                                                            if (getValidVideoPath(thumbVideoUrl, contents.getInt("length")) != null) {
                                                                AdPlatform.getInstance().loadBitmap(
                                                                        contents.getString("icon"),
                                                                        null, context);

                                                                if (listener != null) {
                                                                    listener.onAdLoaded(ad);
                                                                }
                                                            }
                                                            // 1-2. not cached
                                                            else {
                                                                // If it is not, onError(200) is sent first. The icon
                                                                // and video downloads start only when the Wi-Fi-only
                                                                // setting is off or the device is on Wi-Fi, so a
                                                                // later load can find them.
                                                                if (listener != null) {
                                                                    listener.onError(200);
                                                                }

                                                                // 2. if video file does not exist on
                                                                // local, let start download
                                                                if (!AdPlatform.getInstance().adConfig.isWifiOnly()
                                                                        || AdPlatform.getInstance().isWifi(context)) {
                                                                    // 2-1. download icon
                                                                    AdPlatform.getInstance().loadBitmap(
                                                                            contents.getString("icon"),
                                                                            null, context);

                                                                    // 2-2. download video
                                                                    new FileDownloader()
                                                                            .download(
                                                                                    thumbVideoUrl,
                                                                                    null);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    else if (ad.getInt("type") == 1) {
                                                        JSONObject contents = ad.getJSONObject("contents");

                                                        // cache icon and main image
                                                        AdPlatform.getInstance().loadBitmap(
                                                                contents.getString("icon"),
                                                                null, context);
                                                        AdPlatform.getInstance().loadBitmap(
                                                                contents.getString("main"),
                                                                null, context);

                                                        if (listener != null) {
                                                            listener.onAdLoaded(ad);
                                                        }
                                                    } else {
                                                        if (listener != null) {
                                                            listener.onError(200);
                                                        }
                                                    }
                                                } while (false);

                                            }
                                        }

                                        // Any non-empty ads list ends here, so the no-ad block is
                                        // skipped and no cache entry is written. The onError(200)
                                        // calls above also write no entry.
                                        isError = false;
                                    }
                                }
                                else {
                                    isError = true;
                                }
                            } catch (Exception e) {
                                // Any error while handling the reply is cached as 400 with the
                                // 60-second ttl and reported once. Callbacks already sent before
                                // the error stay sent, and setting isError to false prevents a
                                // second report as 200.
                                AdLogger.getInstance().logException(getClass(), e);
                                putCache(cacheKey, 400, -1);
                                if (listener != null) {
                                    listener.onError(400);
                                }
                                isError = false;
                            }

                            if (isError) {
                                // The no-ad case is cached as 200, using the server interval when
                                // it was greater than 0 and 60 seconds otherwise.
                                putCache(cacheKey, 200, nInterval);
                                if (listener != null) {
                                    listener.onError(200);
                                }
                            }

                            break;
                    }
                }
            };

            // true:skip request, false:request
            boolean isSkipRequest = false;

            // Example: a 200 entry with ttl 60 stored at time t. A request at t+30 s gets
            // onError(200) and sends nothing, while at t+61 s the entry is removed and the request
            // goes out. A 300 entry skips requests until retryDelaySeconds[intervalIndex] seconds
            // have passed; it is then kept, so a further failure advances the index.
            if (cacheEntries.containsKey(cacheKey)) {
                CacheEntry cache = cacheEntries.get(cacheKey);

                Date now = new Date();

                if (!cache.loading) {
                    // connection error (300): wait for the retry delay
                    if (cache.statusCode == 300) {
                        if (cache.timestamp.getTime() < (now.getTime() - AdDefaults.retryDelaySeconds[cache.intervalIndex] * 1000)) {
                            // retry delay has passed
                        } else {
                            if (listener != null) {
                                listener.onError(cache.statusCode);
                            }
                            isSkipRequest = true;
                        }
                    }
                    // NO_AD (200) , ERROR (400)
                    else if (cache.timestamp.getTime() < (now.getTime() - cache.ttlSeconds * 1000)) {
                        cacheEntries.remove(cacheKey);
                    } else {
                        if (listener != null) {
                            listener.onError(cache.statusCode);
                        }
                        isSkipRequest = true;
                    }
                }
                else {
                    // An entry flagged as loading is discarded and the request proceeds.
                    cacheEntries.remove(cacheKey);
                }
            }


            if (!isSkipRequest) {
                new HttpTask(handler).execute(baseUrl, builder,
                        HttpTask.HttpMethod.POST);
            }
        } catch (Exception e) {
            // This catches any exception before the request is sent. The listener is read again
            // here because the local one may not be assigned yet.
            try {
                AdListener listener = (AdListener) params.get("adListener");
                if (listener != null) {
                    listener.onError(100);
                }
            } catch (Exception ignored) {
            }

            AdLogger.getInstance().logException(getClass(), e);
        }
    }

    /**
     * A null or unknown key gives 0.
     */
    public final int getLimit(final String cacheKey) {
        if (cacheKey == null) {
            return 0;
        }

        if (limits.containsKey(cacheKey)) {
            int v = limits.get(cacheKey);
            return v;
        }

        return 0;
    }

    /**
     * Removes mp from the tracked queue when the queue still exists, which covers the state after
     * clear(), and then stops and releases it, ignoring errors. Untracked players are released
     * too.
     */
    public final void releasePlayer(final MediaPlayer mp) {
        if (mp == null) {
            return;
        }

        try {
            if (players != null) {
                players.remove(mp);
            }
        } catch (Exception ignored) {
        }

        if (mp != null) {
            try {
                mp.stop();
                mp.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The stored value never decreases: a negative value becomes 0, and a value not above the
     * stored one keeps the stored one. Example: stored 30, then setLimit 20 keeps 30, and setLimit
     * 45 stores 45.
     */
    public final void setLimit(final String cacheKey, int second) {
        if (cacheKey == null) {
            return;
        }

        if (second < 0) {
            second = 0;
        }

        if (limits.containsKey(cacheKey) && second <= limits.get(cacheKey)) {
            second = limits.get(cacheKey);
        }

        limits.put(cacheKey, second);
    }
}
