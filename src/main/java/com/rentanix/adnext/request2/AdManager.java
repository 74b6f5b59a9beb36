/*
 * Runs ad requests for AdLoader, caches their failure outcomes, and maps each served ad to a pak
 * file in local storage. loadAd turns the request JSON into query parameters, hashes the full URL
 * into a cache key, and either answers from responseCache or posts the request through HttpTask. A
 * Handler on the calling thread parses the reply, caches 200, 300 or 400 outcomes, and passes one
 * chosen ad to parseContents. parseContents reports an existing file of matching size at once, or
 * else starts FileDownloader with a PakDownloadListener.
 */
package com.rentanix.adnext.request2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.ad.engine.SensorCallback;
import app.ad.engine.SettingsManager;

import com.rentanix.adnext.config.AdDefaults;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.FileDownloader;
import com.rentanix.adnext.download.HttpTask;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager {

    /**
     * Created lazily by getInstance and dropped by release. A later getInstance builds a fresh
     * manager whose context stays null until an AdLoader is constructed again.
     */
    private static AdManager instance;
    private Hashtable<String, String>  keyCache = new Hashtable<String, String>();
    /**
     * Keyed by the MD5 hex of the full request URL with its query. Only the 200, 300 and 400
     * outcomes are stored; a parsed ad is not.
     */
    private Hashtable<String, AdCacheEntry> responseCache = new Hashtable<String, AdCacheEntry>();

    Context context = null;

    public static AdManager getInstance() {
        if(instance == null) {
            instance = new AdManager();
        }
        return instance;
    }


    public final void release() {
        // 응답 결과 캐시를 해제합니다.
        if(this.responseCache != null) {
            this.responseCache.clear();
            this.responseCache = null;
        }

        if(this.keyCache != null) {
            this.keyCache.clear();
            this.keyCache = null;
        }

        instance = null;
    }




    /**
     * Clears the engine's resource cache on the first call and after that at most once every seven
     * days, using a stored preference timestamp in milliseconds.
     */
    public final void cleanupResources(Context context) {
        long curDate = new Date().getTime();
        long lastDeleteDate = AdPlatform.getInstance().getPrefLong(context, "3D_resouce_delete_date");

        // A stored value of 0 is taken to mean the cache has never been cleared.
        if (lastDeleteDate == 0) {
            // First time. Store the date
            AdLogger.getInstance().logDebug(AdManager.class, "Gapping deleteResource : " + String.valueOf(lastDeleteDate));
            AdPlatform.getInstance().saveLong(context, "3D_resouce_delete_date", curDate);

            SettingsManager.getInstance().clearResourceCache(context);


        }
        else {
            long gapMillis = curDate - lastDeleteDate;

            // 7 days
            if (gapMillis >= 1000L * 60 * 60 * 24 * 7) {
                AdPlatform.getInstance().saveLong(context, "3D_resouce_delete_date", curDate);

                // Delete
                AdLogger.getInstance().logDebug(AdManager.class, "Gapping deleteResource : " + String.valueOf(lastDeleteDate));
                SettingsManager.getInstance().clearResourceCache(context);
            }
        }
    }





    /**
     * Sends one ad request unless a live cache entry answers it, and reports to loadData's
     * adListener. useCache only decides whether a 200 outcome is stored; cache entries are checked
     * on every call.
     */
    public final void loadAd(final JSONObject loadData, final boolean useCache) {
        try {
            // 파라미터를 가져옵니다.
            AdListener adListener = (AdListener)loadData.get("adListener");
            String url = loadData.getString("url");
            String mediaKey = loadData.getString("mediaKey");
            int layout = loadData.getInt("type");
            int count = loadData.getInt("count");
            int prod = loadData.getInt("prod");

            // 파라미터를 전달합니다.
            if (url == null)
                return;

            if (mediaKey == null)
                return;

            if (count == 0)
                return;

            if (adListener == null)
                return;

            Uri.Builder uriBuilder = AdPlatform.getInstance().buildQuery(this.context);
            uriBuilder.appendQueryParameter("key", mediaKey);
            uriBuilder.appendQueryParameter("type", String.valueOf(layout));
            uriBuilder.appendQueryParameter("prod", String.valueOf(prod));
            uriBuilder.appendQueryParameter("count", String.valueOf(count));
            uriBuilder.appendQueryParameter("engine", "trid1127");

            if (!loadData.isNull("isHouseAd") && loadData.getBoolean("isHouseAd"))
                uriBuilder.appendQueryParameter("house", "Y");


            String encodedQuery = uriBuilder.build().getEncodedQuery();
            // 캐시 키는 쿼리를 포함한 url로 만들고, 요청은 원래 url로 보냅니다.
            String requestUrl = url + "?" + encodedQuery;

            final String key = AdPlatform.md5Hex(requestUrl);

            // 응답에 대한 리시버를 설정합니다.
            class ResponseHandler extends Handler {
                /**
                 * what 1 is a transport failure; what 2 carries the response body as a String.
                 * Other codes are ignored.
                 */
                @Override
                public void handleMessage(Message msg) {

                    AdListener listener = null;
                    try{
                        // This is the same listener object put into loadData by the caller. If the
                        // read fails, it stays null and every callback is skipped.
                        listener = (AdListener) loadData.get("adListener");
                    }catch (JSONException e) {

                    }

                    switch (msg.what) {
                        // 에러가 발생한 경우에 대한 처리입니다.
                        case 1:
                            // A transport failure is always cached as 300 with the default
                            // 60-second ttl, and cacheResponse advances the retry-delay index past
                            // any earlier entry.
                            AdLogger.getInstance().logError(ResponseHandler.class, "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
                            // 에러 내용을 매니저에 저장합니다.
                            cacheResponse(key, 300, -1);
                            // 서버에 전송이 실패한 경우 바로 응답 이벤트를 전송합니다.
                            if (listener != null)
                                listener.onError(300);
                            break;
                        case 2:


                            AdLogger.getInstance().logDebug(ResponseHandler.class, "HTTP Connection : Success");

                            String resultStr = (String) msg.obj;

                            // Stays -1 unless the server sends data.interval. A positive value
                            // becomes the 200 entry's ttl in seconds.
                            int adRequestInterval = -1;

                            try {
                                JSONObject responseObj = new JSONObject(resultStr);


                                // Cleared only after parseContents has taken an ad. A result other
                                // than "0" or an empty ads array keeps it true, and a missing
                                // result, data or ads key throws into the 400 path.
                                boolean isHandleError = true;
                                if (responseObj.getString("result").equals("0")) {
                                    // 성공적으로 전송된 경우 에러 처리를 하지 않습니다.

                                    JSONObject data = responseObj.getJSONObject("data");

                                    // 광고 요청 주기 설정
                                    adRequestInterval = data.optInt("interval", -1);




                                    boolean isDemo = !loadData.isNull("isDemo") && loadData.getBoolean("isDemo");

                                    // 호출 시 적용했던 prod 타입을 여기서 pak 의 경로에 적용해 줘야 한다.
                                    int prod = loadData.getInt("prod");

                                    boolean isWaitingForDownload = !loadData.isNull("waitingForDownload") && loadData.getBoolean("waitingForDownload");

                                    // 광고 내용 설정
                                    JSONArray dataArr = data.getJSONArray("ads");

                                    // In demo mode one ad is picked at random from [0, length);
                                    // with 3 ads, nextInt(3) yields 0, 1 or 2. Otherwise the first
                                    // ad is used.
                                    if (dataArr != null && dataArr.length() != 0) {
                                        // 일반적인 경우는 첫 번째 광고를 쓰지만
                                        // 시연모드에선 임의의 1개를 쓴다.
                                        // 하나의 광고만 처리합니다.


                                        JSONObject dataObj = dataArr.getJSONObject(isDemo ? new Random().nextInt(dataArr.length()) : 0);

                                        // parseContents answers the listener itself, directly or
                                        // through the download callback, so nothing is cached for
                                        // a parsed ad.
                                        parseContents(dataObj, listener, prod, isWaitingForDownload);
                                        isHandleError = false;
                                    }
                                }


                                // With useCache true and interval 120, repeated identical requests
                                // in the next 120 seconds get onError(200) from the cache with no
                                // HTTP call.
                                if (isHandleError) {
                                    // 현재 에러 상태를 저장합니다.
                                    if (useCache)
                                        cacheResponse(key, 200, adRequestInterval);
                                    if (listener != null)
                                        listener.onError(200);

                                }
                            } catch (Exception ex) {
                                // Parse and parseContents failures are cached as 400 whatever
                                // useCache is. With the 60-second ttl, the same query is then
                                // answered with 400 from the cache for a minute.
                                AdLogger.getInstance().logError(ResponseHandler.class, "[Receive Data Parsing Error] e:" + ex.toString() + ", msg:" + ex.getMessage());

                                // 현재 에러 상태를 저장합니다.
                                cacheResponse(key, 400, -1);
                                if (listener != null)
                                    listener.onError(400);
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
            // new Handler() with no arguments binds to the calling thread's Looper, so loadAd must
            // run on a thread that has one. Otherwise the constructor throws and the outer catch
            // reports 100.
            final Handler responseHandler = new ResponseHandler();

            // 매니저로부터 url에 대한 response 데이터를 가져옵니다.
            boolean isSkip = false;
            if (this.responseCache.containsKey(key)) {
                // 현재 응답 캐시가 저장되어 있는지 확인합니다.
                AdCacheEntry entry = this.responseCache.get(key);
                Date now = new Date();

                if (!entry.fetching) {
                    // 캐쉬 상태가 에러인 경우에 대한 처리입니다.
                    if (entry.status == 300) {
                        // 캐시가 유효하려면 아래 조건을 만족해야 합니다.
                        //      Cache timestamp + interval >= Now

                        if (entry.timestamp.getTime() >= now.getTime() - (AdDefaults.retryDelaySeconds[entry.intervalIndex] * 1000)) {
                            // 캐시가 유효한 경우는 캐시된 상태를 전달하고 종료합니다.
                            if(adListener != null)
                                adListener.onError(entry.status);
                            // A 300 entry answers while its stored time is within
                            // retryDelaySeconds[intervalIndex] seconds of now: a failure at time t
                            // with a delay of d seconds blocks calls until t + d. An expired 300
                            // entry is not removed, so the next failure can read its index.
                            isSkip = true;
                        }
                    }
                    else {
                        // 캐시 상태가 에러가 아닌 정상적인 경우는 일반적인 광고 주기 설정에 따라 처리합니다.
                        // 캐시가 만료된 경우는 바로 해당 캐시를 제거합니다.
                        if (entry.timestamp.getTime() < now.getTime() - (entry.ttl * 1000)) {
                            // 캐시 상태를 제거합니다.
                            this.responseCache.remove(key);
                        }
                        else {
                            if(adListener != null)
                                adListener.onError(entry.status);
                            // Within ttl, the stored 200 or 400 is replayed. An older entry is
                            // removed just above, and the request is sent.
                            isSkip = true;
                        }
                    }
                }
                else {
                    // A fetching entry is removed whether or not pendingTtl has passed, so the
                    // request is sent in this branch.
                    if (entry.timestamp.getTime() < now.getTime() - (entry.pendingTtl * 1000)) {
                        // 캐시 상태를 제거합니다.
                        this.responseCache.remove(key);
                    }
                    else {
                        this.responseCache.remove(key);
                    }
                }
            }

            // 해당 url에 대한 캐시가 유효한 경우 http 를 전송하지 않습니다.
            if (!isSkip) {
                // Http 데이터를 전송합니다.
                new HttpTask(responseHandler).execute(url, uriBuilder, HttpTask.HttpMethod.POST);
            }
        }
        catch (Exception e) {
            // A failure while preparing the request reports 100, provided the listener can still
            // be read.
            try {
                AdListener listener = (AdListener) loadData.get("adListener");
                if (listener!= null)
                    listener.onError(100);
            }
            catch(Exception ex){}

            AdLogger.getInstance().logException(AdManager.class, e);
        }
    }



    /**
     * Needs contents.length and contents.main; if either is missing, the JSONException goes back
     * to the handler and becomes 400.
     */
    private void parseContents(JSONObject dataObj, AdListener listener, int prod, boolean isWaitingForDownload) throws JSONException {
        // 다운로드할 파일 정보를 추출합니다.
        JSONObject pakObj = dataObj.getJSONObject("contents");
        long serverPakSize = pakObj.getInt("length");
        String url = pakObj.getString("main");

        String pakPath = buildPakPath(url, prod);

        AdLogger.getInstance().logDebug(getClass(), "[parseContents] url:" + url + ", path:" + pakPath + " ->  serverPakSize : " + serverPakSize);

        // An empty path means buildPakPath rejected a name part. This is reported as 200, the same
        // as an empty ad list.
        if (pakPath == null || pakPath.equals("")) {
            if (listener != null)
                listener.onError(200);
            return;
        }



        SensorCallback callback = new PakDownloadListener(AdManager.this, isWaitingForDownload, pakPath, serverPakSize, dataObj, listener);
        File pakFile = new File(pakPath);


        if(pakFile.exists()){
            long localPakSize = pakFile.length();
            AdLogger.getInstance().logDebug(getClass(), "[parseContents] path:" + pakPath + " ->  localPakSize : " + localPakSize  + ", serverPakSize : " + serverPakSize );
            // A non-positive server length accepts any existing file. Otherwise the sizes must
            // match exactly: a 10,240-byte local file against 10,240 on the server is a hit.
            if(serverPakSize <= 0 || localPakSize == serverPakSize){
                JSONObject result = new JSONObject();
                result.put("pak_path", pakPath);
                result.put("length", serverPakSize);
                result.put("ad", dataObj);

                if (listener != null)
                    listener.onSuccess(result);
                return;

            }
            // After this 501 the code goes on to a fresh download, so the listener may later also
            // get onSuccess or 509 from PakDownloadListener.
            if (listener != null)
                listener.onError(501);
        }
        else{
            if (listener != null)
                listener.onError(501);
        }

        // When downloads are restricted and the device is off Wi-Fi, the 501 already sent is the
        // only answer.
        if (AdPlatform.getInstance().adConfig.isDownloadRestricted() && !AdPlatform.getInstance().isWifi(this.context)) {
            return;
        }

        // pak file download 실행.
        new FileDownloader().downloadWithCallback(url, pakPath, callback);
    }



    /**
     * Stores an outcome under the hashed request key, passed in as url, and replaces any earlier
     * entry. For 300 the retry-delay index steps past the previous entry's index and wraps: with
     * three delays, successive failures use 0, 1, 2, 0. A positive interval replaces the 60-second
     * ttl.
     */
    private void cacheResponse(String url, int status, int interval) {
        try {
            AdCacheEntry entry = new AdCacheEntry();
            entry.fetching = false;
            entry.status = status;
            entry.timestamp = new Date();
            if(interval > 0) entry.ttl = interval;

            if (status == 300) {
                // 전송에 대한 실패인 경우 등록되어 있는 이전의 캐시를 검사합니다.
                AdCacheEntry prevEntry = this.responseCache.get(url);

                if (prevEntry != null) {
                    // 시간 간격에 대한 인덱스를 증가시킵니다.
                    if (prevEntry.intervalIndex < AdDefaults.retryDelaySeconds.length - 1)
                        entry.intervalIndex = prevEntry.intervalIndex + 1;
                    else
                        entry.intervalIndex = 0;
                }
            }

            this.responseCache.put(url, entry);
        }
        catch (Exception e) {
        }
    }



    /**
     * Builds gapping dir/category/pak name/key part from the pak URL and prod. For example, main
     * ".../abc_123.pak" with prod 1 gives .../banner/abc/123.pak. Returns "" when either name part
     * is not a single plain path segment.
     */
    private String buildPakPath(String url, int prod) {

        // 1. prepare path and file name.
        // 2. make the path with prefix for each category
        String fileName = extractPakName(url);
        String fileExt = extractKeyPart(url);

        // 저장할 디렉토리 경로를 가져옵니다.
        String storageFolder = AdPlatform.getGappingDir(context);
        String path = "";

        try {
            String dirPath = "";
            switch (prod) {
                case 1:
                case 5:
                    dirPath = storageFolder + "/banner";
                    break;
                case 2:
                case 6:
                    dirPath = storageFolder + "/inters";
                    break;

                case 100:
                    dirPath = storageFolder + "/icon";
                    break;

                case 7:
                    dirPath = storageFolder + "/intro";
                    break;

                case 8:
                    dirPath = storageFolder + "/section";
                    break;

                case 9:
                    dirPath = storageFolder + "/virtual";
                    break;
            }
            if (isPathSegment(fileName) && isPathSegment(fileExt)) {
                path = dirPath + "/" + fileName + "/" + fileExt;
            }
        } catch (Exception e) {

        }

        return path;
    }



    /**
     * Rejects empty names, "." and "..", slashes, backslashes and NUL, so each part stays one
     * directory level.
     */
    private static boolean isPathSegment(String name) {
        return name != null && !name.equals("") && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Takes the last URL segment and keeps the text before its first '_', unless '_' is at index
     * 0; then it keeps the text before ".pak". So "abc.pak" gives "abc" and "_x.pak" gives "_x". A
     * segment with neither makes substring throw and yields "".
     */
    private static String extractPakName(String url) {
        // Pakage 이름을 추출합니다.
        // 전달받은 경로에서 파일 이름을 추출합니다.
        String fileName = "";

        try {
            int nameStartIndex = url.lastIndexOf("/");
            String fileNameWithExt = url.substring(nameStartIndex + 1);

            int infoSeperatorLocation = fileNameWithExt.indexOf("_");

            String extension = infoSeperatorLocation > 0 ? "_" : ".pak";

            fileName = fileNameWithExt.substring(0, fileNameWithExt.indexOf(extension));
        } catch (Exception e) {
        }

        return fileName;
    }

    /**
     * Returns the last URL segment after its first '_', so "abc_123.pak" gives "123.pak". It
     * returns the whole segment when '_' is absent or first, and "" only if url is null.
     */
    private static String extractKeyPart(String url) {

        try {
            int nameStartIndex = url.lastIndexOf("/");
            String fileNameWithExt = url.substring(nameStartIndex + 1);

            int infoSeperatorLocation = fileNameWithExt.indexOf("_");
            if (infoSeperatorLocation > 0) {
                return fileNameWithExt.substring(fileNameWithExt.indexOf("_") + 1);
            } else {
                return fileNameWithExt;
            }
        } catch (Exception e) {
        }

        return "";
    }


}
