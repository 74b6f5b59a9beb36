/*
 * Rotates ad-network views through an ordered list of slots inside one AdContainerView. A
 * RotationThread ticks once a second, calling the subclass's refresh hook and then rotateSlot,
 * which, once nextRequestTime has passed, takes the next slot and posts its numeric platform id to
 * internalHandler. That handler builds or reuses the platform's view, attaches a per-bind handler
 * and calls load(). The view's result messages then swap the shown ad, forward events to
 * listenerHandler and statusHandler, or count a failure and move on to the next slot. initialize
 * sets up process-wide identity, image-loader and device data for the first rotator, and destroy
 * tears down views and rotation state.
 */
package com.rentanix.adnext;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rentanix.adnext.config.AdConfig;
import com.rentanix.adnext.config.AdDefaults;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.banner.view.BannerAdView;
import com.rentanix.adnext.session.state.SessionState;
import com.rentanix.adnext.download.AdLogger;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rentanix.adnext.dialog.ImageLoaderHolder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AdRotator {
    protected Context context = null;
    protected int repeatWidth;
    /**
     * Every view created by the three factory methods, including views built by reflection;
     * pauseAll, resumeAll and destroy walk this list.
     */
    protected ArrayList<BaseAdView> platforms;
    protected boolean destroyed;
    protected boolean restartSlotsWhenDone;
    public Transition transition;
    protected SessionState sessionState;
    protected Timer timer;
    protected JSONObject preloadedAd;
    protected String adlibKey;
    protected Handler statusHandler;
    protected Handler listenerHandler;
    protected Timer pollTimer;
    /**
     * Seconds that scheduleNext uses after a "7" success; 0 means it falls back to the current
     * slot's duration.
     */
    protected int refreshSeconds;
    protected TimerTask pollTask;
    /**
     * Id of the platform whose ad is on screen. "-100" matches no slot id, so the first bind of
     * any platform is never skipped as a repeat.
     */
    protected String currentPlatform;
    protected boolean paused;
    protected int maxIntervalSeconds;
    protected long lastRefreshTime;
    protected AdContainerView adContainer;
    /**
     * Together with sizeHeight: a zero in either one selects the unsized factory and refresh(),
     * while two non-zero values select createSizedPlatform and refreshSized().
     */
    protected int sizeWidth;
    protected int sizeHeight;
    /**
     * Built-in views keyed by platform code. A cached entry, even a null one, is returned without
     * building again.
     */
    protected Hashtable<String, BaseAdView> platformCache;
    /**
     * Index of the slot that rotateSlot uses next; it wraps to 0 after the last slot.
     */
    protected int slotIndex;
    /**
     * Epoch milliseconds before which rotateSlot does nothing; 0 makes the next call run at once.
     */
    protected long nextRequestTime;
    protected RotationThread adThread;
    /**
     * Duration of the last slot taken, in milliseconds.
     */
    protected long slotIntervalMs;

    /**
     * Network-unavailable checks counted by rotateSlot; RotationThread ends itself when the count
     * reaches 3 and sets it back to 0.
     */
    private int retryStrikes;

    /**
     * When false, rotation stops after any success and again when slotIndex wraps back to 0, so
     * the slots are walked only once.
     */
    protected boolean autoAdvance;
    protected int repeatHeight;
    protected int repeatIntervalSeconds;
    protected int repeatAdType;
    protected boolean enabled;
    protected TimerTask timerTask;
    /**
     * Pause after every slot in a pass has failed. The default of 10 gives 10000 ms before the
     * next request.
     */
    protected long defaultIntervalSeconds;
    public boolean demoMode = false;
    /**
     * Static, so failures from every rotator in the process add to one count. It is compared with
     * this rotator's slot count and reset to 0 on any success or when a full pass is reached.
     */
    public static int failCount;
    /**
     * Added by ensureBackfillShown when no ad is visible, and removed again on the next success.
     */
    protected View backfillView;
    protected boolean loading;
    protected boolean hostPaused;
    protected boolean loopSlots = false;
    /**
     * Ordered rotation list. Each slot's platformId is sent as a Message what, so it must parse as
     * an int.
     */
    protected ArrayList<AdSlot> slots = new ArrayList();
    protected ArrayList<String> platformNames = new ArrayList();
    protected Handler repeatHandler;
    /**
     * Id of the most recent bind; cases 0 and 1 of bindHandler drop results from any other
     * platform.
     */
    protected String pendingPlatform;

    protected Handler uiHandler = null;
    protected int selectedSlot = -1;

    public AdConfig adConfig = new AdConfig();
    public boolean trackingEnabled = true;

    /**
     * Sets both platform ids to the "-100" sentinel and zeroes all timing, so the first rotateSlot
     * tick after slots are filled requests at once.
     */
    public AdRotator() {
        this.repeatWidth = 1;
        this.repeatHeight = 0;
        this.repeatIntervalSeconds = 0;
        this.repeatAdType = 0;
        this.repeatHandler = null;
        this.platforms = new ArrayList();
        this.destroyed = false;
        this.paused = false;
        this.maxIntervalSeconds = 600;
        this.preloadedAd = null;
        this.timer = null;
        this.transition = Transition.NONE;
        this.statusHandler = null;
        this.listenerHandler = null;
        this.callbackHandler = null;
        this.pollTimer = null;
        this.pollTask = null;
        this.currentPlatform = "-100";
        this.pendingPlatform = "-100";
        this.refreshSeconds = 0;
        this.lastRefreshTime = 0L;
        this.adContainer = null;
        this.sizeHeight = (this.sizeWidth = 0);
        this.platformCache = new Hashtable();
        this.slotIndex = 0;
        this.nextRequestTime = 0L;
        this.slotIntervalMs = 0L;
        this.retryStrikes = 0;
        this.autoAdvance = true;
        this.restartSlotsWhenDone = false;
        this.sessionState = null;
        this.timerTask = null;
        this.enabled = true;
        this.defaultIntervalSeconds = 10L;
        this.hostPaused = false;
        this.loading = false;
        this.backfillView = null;
    }

    /**
     * One rotation step. rotateSlot turns durationSeconds into the wait before the following
     * request, and sends platformId to internalHandler as an int.
     */
    public final class AdSlot {
        public String platformId = "";
        public int durationSeconds = 0;

        protected AdSlot() {
        }
    }

    /**
     * Returns the cached view for a code when one exists. Only "7" and "711" build a BannerAdView
     * at the given size, with the boolean telling the two apart. Any other code stores null in the
     * cache, so later calls for that code return null from the cache. A constructor exception is
     * printed and gives null without caching, so the next call tries again.
     */
    private BaseAdView createSizedPlatform(String platformCode, int width, int height) {
        BaseAdView targetPlatformView;
        BaseAdView targetPlatformView2;
        if (this.platformCache.containsKey(platformCode)) {
            return this.platformCache.get(platformCode);
        }
        try {
            if (platformCode.equals("7")) {
                targetPlatformView = new BannerAdView(this.context, this, width, height, false);
            } else if (platformCode.equals("711")) {
                targetPlatformView = new BannerAdView(this.context, this, width, height, true);
            } else {
                targetPlatformView2 = null;
                this.platformCache.put(platformCode, targetPlatformView2);
                this.platforms.add(targetPlatformView2);
                return targetPlatformView2;
            }
            targetPlatformView2 = targetPlatformView;
            this.platformCache.put(platformCode, targetPlatformView2);
            this.platforms.add(targetPlatformView2);
            return targetPlatformView2;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches on the runtime class's fully qualified name, so one instance per class is shared by
     * all platform ids that map to that class. A new instance needs a public constructor that
     * takes only a Context. Any reflection failure is printed and gives null, which
     * internalHandler reports as an empty platform. Views built here go into platforms but not
     * into platformCache.
     */
    private BaseAdView findOrCreatePlatform(String platformClassName) {
        for (int i = 0; i < this.platforms.size(); i++) {
            BaseAdView platformView = this.platforms.get(i);
            if (platformView.getClass().getName().equals(platformClassName)) {
                return platformView;
            }
        }
        try {
            BaseAdView targetPlatformView = (BaseAdView) Class.forName(platformClassName).getConstructor(new Class[]{Context.class}).newInstance(new Object[]{this.context});
            this.platforms.add(targetPlatformView);
            return targetPlatformView;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unsized counterpart of createSizedPlatform, also caching by code. For "7" the banner built
     * first is kept, because the later checks fall through to the final else. "711" builds the
     * flagged banner, and "-1" gives a view whose load() is empty. Any other code, such as "77",
     * caches null. Exceptions give null without caching.
     */
    private BaseAdView createPlatform(String platformCode) {
        BaseAdView targetPlatformView;
        if (this.platformCache.containsKey(platformCode)) {
            return this.platformCache.get(platformCode);
        }
        try {
            BaseAdView targetPlatformView2;
            if (platformCode.equals("7")) {
                targetPlatformView2 = new BannerAdView(this.context, this, false);
            } else {
                targetPlatformView2 = null;
            }
            if (platformCode.equals("711")) {
                targetPlatformView2 = new BannerAdView(this.context, this, true);
                targetPlatformView = targetPlatformView2;
            } else if (platformCode.equals("-1")) {
                // Placeholder view that loads nothing
                targetPlatformView = new BaseAdView(this.context) {
                    @Override
                    public final void load() {
                    }
                };
            } else {
                targetPlatformView = targetPlatformView2;
            }
            this.platformCache.put(platformCode, targetPlatformView);
            this.platforms.add(targetPlatformView);
            return targetPlatformView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds backfillView only when the container has neither a child tagged "adlibBackfill" nor a
     * visible BaseAdView. backfillView is recognised only by that tag, and ViewGroup.addView
     * throws IllegalStateException for a view that already has a parent, so the backfill view
     * should carry the tag.
     */
    private void ensureBackfillShown() {
        if (this.adContainer == null) {
            return;
        }
        int count = this.adContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.adContainer.getChildAt(i);
            String tag = (String) child.getTag();
            if (tag != null && tag.equals("adlibBackfill")) {
                return;
            }
            if (child instanceof BaseAdView && child != null && child.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        if (this.backfillView != null) {
            this.adContainer.addView(this.backfillView);
        }
    }

    /**
     * Synchronized with requestNow; it runs both on the rotation thread and on internalHandler's
     * thread. Offline, it counts a strike, retries in 5 s, tells the listener with what -1 and
     * shows backfill. With no slot at the current index, for example an empty list, it checks
     * again in 5 s.
     */
    private synchronized void rotateSlot() {
        long now = new Date().getTime();
        if (now >= this.nextRequestTime) {
            int currentIndex = this.slotIndex;
            if (!AdPlatform.getInstance().isNetworkAvailable(this.context)) {
                this.retryStrikes++;
                this.nextRequestTime = 5000 + now;
                if (this.listenerHandler != null) {
                    this.listenerHandler.sendMessage(Message.obtain(this.listenerHandler, -1, "Network Error"));
                }
                ensureBackfillShown();
            } else if (this.slots.size() <= currentIndex) {
                this.nextRequestTime = 5000 + now;
            } else if (this.slots.size() > currentIndex) {
                AdSlot slot = this.slots.get(currentIndex);
                // Example: slots lasting 10 and 20 s with slotIndex 1 give slotIntervalMs 20000.
                // The next index, 2, equals the size, so slotIndex wraps to 0 and the next request
                // is due 20 s from now.
                this.slotIntervalMs = 1000 * slot.durationSeconds;
                currentIndex++;
                if (this.slots.size() > currentIndex) {
                    this.slotIndex = currentIndex;
                } else {
                    this.slotIndex = 0;
                }
                this.nextRequestTime = this.slotIntervalMs + now;
                String taskId = slot.platformId;
                // A platform already on screen is not bound again, except "7" and "711", which
                // always reload. Integer.parseInt throws NumberFormatException for a non-numeric
                // id, and when raised on the rotation thread this ends RotationThread.
                if (!taskId.equals(this.currentPlatform) || taskId.equals("7") || taskId.equals("711")) {
                    if (this.context != null) {
                        // The message is queued, so the bind runs later on the Looper of the
                        // thread that created internalHandler, not inside this synchronized call.
                        this.internalHandler.sendEmptyMessage(Integer.parseInt(taskId));
                    }
                }
                // Without autoAdvance, taking the last slot, after which the index has wrapped to
                // 0, ends rotation after this request.
                if (!this.autoAdvance && this.slotIndex == 0) {
                    stopRotation();
                }
            } else {
                this.slotIndex = 0;
            }
        }
    }

    // Binds the platform whose id is carried in msg.what
    private Handler internalHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            try {
                // Ids are rebuilt from what, so "-1" arrives as -1 and yields "-1" again. The
                // repeat check duplicates rotateSlot's because currentPlatform may change between
                // sending and handling.
                final String platformId = Integer.toString(msg.what);
                if (platformId.equals(currentPlatform) && !platformId.equals("7") && !platformId.equals("711")) {
                    return;
                }
                // Set by either failure path below once a whole pass has failed, so the shared
                // pause and backfill run at the end.
                boolean wholePassFailed = false;
                // An empty class name means the SDK knows no class for this id.
                String platformClassName = AdSdk.getInstance().getPlatformClassName(platformId);
                if (platformClassName.equals("")) {
                    if (listenerHandler != null) {
                        listenerHandler.sendMessage(Message.obtain(listenerHandler, -1, "[SubAdlibAdView BindPlatform Error] " + AdSdk.getPlatformName(platformId)));
                    }
                    // Example with three slots: the first two failures raise failCount to 1 and 2,
                    // and each calls requestNow to try the next slot at once. The third makes it
                    // equal 3, so the listener gets what -2, the count resets and the next request
                    // waits defaultIntervalSeconds.
                    failCount++;
                    if (failCount != slots.size()) {
                        requestNow();
                        return;
                    }
                    if (listenerHandler != null) {
                        listenerHandler.sendEmptyMessage(-2);
                    }
                    failCount = 0;
                    wholePassFailed = true;
                } else {
                    BaseAdView targetPlatformView;
                    // These four codes use the built-in factories, sized only when both dimensions
                    // are known; every other id is built by reflection from its class name.
                    if (platformId.equals("7") || platformId.equals("77") || platformId.equals("-1") || platformId.equals("711")) {
                        if (sizeWidth == 0 || sizeHeight == 0) {
                            targetPlatformView = createPlatform(platformId);
                        } else {
                            targetPlatformView = createSizedPlatform(platformId, sizeWidth, sizeHeight);
                        }
                    } else {
                        targetPlatformView = findOrCreatePlatform(platformClassName);
                    }
                    if (targetPlatformView == null) {
                        if (listenerHandler != null) {
                            listenerHandler.sendMessage(Message.obtain(listenerHandler, -1, "[SubAdlibAdView Empty] " + AdSdk.getPlatformName(platformId)));
                        }
                        failCount++;
                        if (failCount != slots.size()) {
                            requestNow();
                            return;
                        }
                        if (listenerHandler != null) {
                            listenerHandler.sendEmptyMessage(-2);
                        }
                        failCount = 0;
                        wholePassFailed = true;
                    } else {
                        // Key and display name are set before the handler is attached and load()
                        // is called.
                        targetPlatformView.setAdlibKey(getAdlibKey());
                        AdSdk.getInstance();
                        targetPlatformView.setPlatformName(AdSdk.getPlatformName(platformId));
                        try {
                            // Per-bind handler that captures this platformId and view. what -1 is
                            // handled as a failure, 0 as a success that makes the platform
                            // current, 1 places the view in the container, and 2 is passed on to
                            // the listener.
                            final Handler bindHandler = new Handler() {
                                @Override
                                public final void handleMessage(Message msg) {
                                    String logMsg;
                                    switch (msg.what) {
                                        case -1:
                                            try {
                                                // A failed view is hidden and detached only if the
                                                // container is not already showing this platform, so
                                                // a failed reload of the current ad leaves it on
                                                // screen.
                                                if (!adContainer.platformId.equals(platformId)) {
                                                    targetPlatformView.setVisibility(View.GONE);
                                                    targetPlatformView.detachHandler();
                                                }
                                                logMsg = "ADLIB";
                                                // Only "7" also reports to statusHandler and is
                                                // named "ADLIB"; other ids are named by
                                                // AdSdk.getPlatformName.
                                                if (platformId.equals("7")) {
                                                    if (statusHandler != null) {
                                                        statusHandler.sendEmptyMessage(-1);
                                                    }
                                                    if (listenerHandler != null) {
                                                        listenerHandler.sendMessage(Message.obtain(listenerHandler, -1, logMsg));
                                                    }
                                                } else if (listenerHandler != null) {
                                                    logMsg = AdSdk.getPlatformName(platformId);
                                                    listenerHandler.sendMessage(Message.obtain(listenerHandler, -1, logMsg));
                                                }
                                                // Same counting as the bind failures: below the slot
                                                // count it tries the next slot at once. On reaching
                                                // the count, the defaultIntervalSeconds pause is set
                                                // here directly and backfill is shown.
                                                failCount++;
                                                if (failCount != slots.size()) {
                                                    requestNow();
                                                    return;
                                                }
                                                if (listenerHandler != null) {
                                                    listenerHandler.sendEmptyMessage(-2);
                                                }
                                                failCount = 0;
                                                nextRequestTime = new Date().getTime() + 1000 * defaultIntervalSeconds;
                                                ensureBackfillShown();
                                                return;
                                            } catch (Exception e) {
                                                // Any exception, such as a null adContainer after
                                                // destroy, is treated as a failure that moves on to
                                                // the next slot.
                                                requestNow();
                                                return;
                                            }
                                        case 0:
                                            try {
                                                // Drops a success from a view bound before the
                                                // latest bind, so a late result cannot replace the
                                                // newer platform.
                                                if (!platformId.equals(pendingPlatform)) {
                                                    return;
                                                }
                                                // A reload of the platform already showing: no view
                                                // swap, only notifications. "7" also restarts the
                                                // timer through scheduleNext, while "711" keeps the
                                                // time that rotateSlot set.
                                                if (currentPlatform.equals(platformId)) {
                                                    if (currentPlatform.equals("7")) {
                                                        if (statusHandler != null) {
                                                            statusHandler.sendEmptyMessage(1);
                                                        }
                                                        if (listenerHandler != null) {
                                                            listenerHandler.sendMessage(Message.obtain(listenerHandler, 1, "ADLIB"));
                                                        }
                                                        scheduleNext();
                                                    } else if (currentPlatform.equals("711")) {
                                                        if (listenerHandler != null) {
                                                            listenerHandler.sendMessage(Message.obtain(listenerHandler, 1, AdSdk.getPlatformName(platformId)));
                                                        }
                                                    }
                                                    failCount = 0;
                                                    if (!autoAdvance) {
                                                        stopRotation();
                                                    }
                                                    // Makes the next request start again from the first
                                                    // slot.
                                                    if (restartSlotsWhenDone) {
                                                        slotIndex = 0;
                                                        return;
                                                    }
                                                    return;
                                                } else if (platformId.equals("7")) {
                                                    if (statusHandler != null) {
                                                        statusHandler.sendEmptyMessage(1);
                                                    }
                                                    if (listenerHandler != null) {
                                                        listenerHandler.sendMessage(Message.obtain(listenerHandler, 1, "ADLIB"));
                                                    }
                                                    scheduleNext();
                                                } else if (listenerHandler != null) {
                                                    listenerHandler.sendMessage(Message.obtain(listenerHandler, 1, AdSdk.getPlatformName(platformId)));
                                                }
                                                currentPlatform = platformId;
                                                failCount = 0;
                                                // The swap runs only when the container shows a
                                                // different platform. It adds the view if needed,
                                                // hides and detaches every other tracked item, and
                                                // leaves adItems holding only this view.
                                                if (!adContainer.platformId.equals(platformId)) {
                                                    adContainer.platformId = platformId;
                                                    // addedToContainer keeps addView from being repeated
                                                    // for a view that already has a parent. destroy()
                                                    // clears the flag after removing the view.
                                                    if (!targetPlatformView.addedToContainer) {
                                                        if (!(adContainer.vAlign == null || adContainer.vAlign.equals(""))) {
                                                            targetPlatformView.setVAlign(adContainer.vAlign);
                                                        }
                                                        adContainer.addView(targetPlatformView);
                                                        targetPlatformView.addedToContainer = true;
                                                    }
                                                    int childCount = adContainer.adItems.size();
                                                    if (childCount > 0) {
                                                        for (int idx = 0; idx < childCount; idx++) {
                                                            BaseAdView tempAd = adContainer.adItems.get(idx);
                                                            if (!(tempAd == null || targetPlatformView == tempAd)) {
                                                                tempAd.setVisibility(View.GONE);
                                                                tempAd.detachHandler();
                                                            }
                                                        }
                                                    }
                                                    adContainer.adItems.clear();
                                                    adContainer.adItems.add(targetPlatformView);
                                                }
                                                // Backfill is taken down on every success, whether
                                                // or not it was shown.
                                                if (backfillView != null) {
                                                    adContainer.removeView(backfillView);
                                                }
                                                if (!autoAdvance) {
                                                    stopRotation();
                                                }
                                                if (restartSlotsWhenDone) {
                                                    slotIndex = 0;
                                                    return;
                                                }
                                                return;
                                            } catch (Exception e) {
                                                return;
                                            }
                                        case 1:
                                            try {
                                                // Ignored unless it comes from the latest bind and
                                                // is not for the platform already current.
                                                if (!platformId.equals(pendingPlatform)) {
                                                    return;
                                                }
                                                if (currentPlatform.equals(platformId)) {
                                                    return;
                                                }
                                                // The new view is added hidden. The last tracked
                                                // item, which is the ad still showing, is brought to
                                                // the front, and only then is the new view made
                                                // visible, so it sits beneath the current ad until a
                                                // what 0 swaps them.
                                                if (!adContainer.platformId.equals(platformId)) {
                                                    targetPlatformView.setVisibility(View.GONE);
                                                    if (!targetPlatformView.addedToContainer) {
                                                        if (!(adContainer.vAlign == null || adContainer.vAlign.equals(""))) {
                                                            targetPlatformView.setVAlign(adContainer.vAlign);
                                                        }
                                                        adContainer.addView(targetPlatformView);
                                                        targetPlatformView.addedToContainer = true;
                                                    }
                                                    int childCount = adContainer.adItems.size();
                                                    if (childCount > 0) {
                                                        adContainer.bringChildToFront(adContainer.adItems.get(childCount - 1));
                                                    }
                                                    targetPlatformView.setVisibility(View.VISIBLE);
                                                    return;
                                                }
                                                return;
                                            } catch (Exception e) {
                                                return;
                                            }
                                        case 2:
                                            try {
                                                // Passes what 2 on unchanged, named "ADLIB" for "7".
                                                if (platformId.equals("7")) {
                                                    if (listenerHandler != null) {
                                                        listenerHandler.sendMessage(Message.obtain(listenerHandler, 2, "ADLIB"));
                                                        return;
                                                    }
                                                    return;
                                                } else if (listenerHandler != null) {
                                                    listenerHandler.sendMessage(Message.obtain(listenerHandler, 2, AdSdk.getPlatformName(platformId)));
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                return;
                                            }
                                        default:
                                    }
                                }
                            };
                            // The handler is attached and pendingPlatform is set before load()
                            // starts. bindHandler accepts a success only when platformId equals
                            // pendingPlatform, so a result is tied to the latest bind.
                            if (targetPlatformView != null) {
                                targetPlatformView.setHandler(bindHandler);
                                pendingPlatform = platformId;
                                targetPlatformView.load();
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Reached only when a whole pass failed before any view was bound, because
                // successful binds return above.
                if (wholePassFailed) {
                    // Example: with the default of 10 s, the next request is due 10000 ms from
                    // now.
                    nextRequestTime = new Date().getTime() + 1000 * defaultIntervalSeconds;
                    ensureBackfillShown();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Called by RotationThread once a second, before rotateSlot, while either size dimension is 0.
     */
    protected abstract void refresh();

    /**
     * Called by initialize with its context, and only when adlibKey is non-null at that time.
     */
    protected abstract void setup(Context context);

    /**
     * Replaces refresh on each tick once both sizeWidth and sizeHeight are non-zero.
     */
    protected abstract void refreshSized();

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    /**
     * 0 restores the slot duration as the interval that scheduleNext uses.
     */
    public final void setRefreshSeconds(int seconds) {
        this.refreshSeconds = seconds;
    }

    public enum Transition {
        NONE,
        SLIDE_LEFT_TO_RIGHT,
        SLIDE_RIGHT_TO_LEFT,
        ROTATE
    }

    protected boolean isInitialized = false;

    /**
     * This is synchronized on the rotator. The process-wide setup runs only for the first rotator,
     * while AdPlatform.currentRotator is null, and its inner part only while
     * AdPlatform.isInitialized is false. setup(context) runs only once an adlibKey is set.
     */
    public void initialize(Context context) {
        synchronized (this) {
            try {
                this.context = context;
                AdSdk.getInstance().context = context;
                AdPlatform platform = AdPlatform.getInstance();
                // A stored advertising id, when present, replaces udid at once, before any other
                // setup.
                String gaid = platform.getPref(context, "gaid");
                if (gaid != null && !gaid.equals("")) {
                    platform.udid = gaid;
                }
                // Only the first rotator runs this block; later rotators share the process-wide
                // values it sets.
                if (platform.currentRotator == null) {
                    platform.currentRotator = this;
                    platform.startDialogEnabled = true;
                    if (context != null) {
                        Bundle aInfo = null;
                        try {
                            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                            Bundle aInfo2 = ai.metaData;
                            try {
                                // ADLIB_GW_URL in the manifest metadata overrides the gateway URL,
                                // which defaults to AdDefaults.initUrl. With no metadata bundle
                                // the call throws, the catch swallows it, and customConfigUrl
                                // keeps its value.
                                platform.customConfigUrl = aInfo2.getString("ADLIB_GW_URL", AdDefaults.initUrl);
                                AdLogger.getInstance().logInfo(platform.getClass(), "ADLIB_GW_URL : " + platform.customConfigUrl);
                            } catch (NoSuchMethodError e) {
                            } catch (Exception e) {
                            }
                            aInfo = aInfo2;
                        } catch (Exception e) {
                        }
                        try {
                            // aInfo stays null if the package lookup failed or found no metadata;
                            // the call then throws and gaidGathering keeps its value.
                            platform.gaidGathering = aInfo.getBoolean("ADLIB_GAID_GATHERING", true);
                            AdLogger.getInstance().logInfo(platform.getClass(), "ADLIB_GAID_GATHERING : " + platform.gaidGathering);
                        } catch (NoSuchMethodError e) {
                        } catch (Exception e) {
                        }
                    }
                    ImageLoaderHolder.getInstance().init();
                    // The flag is set before the work, so the device id and the SDK threads are
                    // set up once per process.
                    if (!AdPlatform.getInstance().isInitialized) {
                        platform.isInitialized = true;
                        Md5Util md5 = Md5Util.getInstance();
                        boolean restoredFromFile = false;
                        // The id is built only while Md5Util holds none.
                        if (md5.hashValue == null) {
                            String cacheDirPath = AdSdk.getInstance().getCacheDirPath();
                            if (cacheDirPath != null) {
                                String uuidFilePath = cacheDirPath + "/" + "uuid.dat";
                                try {
                                    AdSdk.getInstance();
                                    String cachedMd5Val = AdSdk.readFile(uuidFilePath);
                                    AdLogger.getInstance().logDebug(null, "opendUdidValue : " + cachedMd5Val);
                                    // The cached file is accepted only at 32 characters, the
                                    // length of an MD5 hex string. An unreadable file or any other
                                    // length falls through to the preference.
                                    if (cachedMd5Val.length() == 32) {
                                        restoredFromFile = true;
                                        md5.hashValue = cachedMd5Val;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (!restoredFromFile) {
                                // The next source is the "randomUUID" preference. Only if that is
                                // empty too is a fresh random UUID hashed and saved. In either
                                // case the file is rewritten when a cache directory exists, so the
                                // next start restores the id from it.
                                md5.hashValue = platform.getPref(context, "randomUUID");
                                if (md5.hashValue == null || md5.hashValue.equals("")) {
                                    String udid = UUID.randomUUID().toString();
                                    md5.hashValue = Md5Util.md5Hex(udid);
                                    AdLogger.getInstance().logDebug(null, "randomUUIDNew : " + udid);
                                    AdLogger.getInstance().logDebug(null, "randomUUIDNew Md5 : " + md5.hashValue);
                                    platform.saveString(context, "randomUUID", md5.hashValue);
                                }
                                if (cacheDirPath != null) {
                                    String uuidFilePath = cacheDirPath + "/" + "uuid.dat";
                                    AdSdk.getInstance();
                                    AdSdk.writeFile(uuidFilePath, md5.hashValue);
                                }
                            }
                        }
                        // An id restored from the cache file is not logged again
                        if (!restoredFromFile) {
                            AdLogger.getInstance().logDebug(null, "randomUUID : " + md5.hashValue);
                        }
                        // With GAID gathering on, ConfigLoadTask is started and udid is not set
                        // here; with it off, the MD5 id becomes udid.
                        if (platform.gaidGathering) {
                            AdLogger.getInstance().logDebug(platform.getClass(), Md5Util.getInstance().hashValue);
                            new AdPlatform.ConfigLoadTask(platform, context).execute(new Void[0]);
                        } else {
                            platform.udid = Md5Util.getInstance().hashValue;
                        }
                        // Runs after the id is in place. trackingEnabled is read here, so it must
                        // be set before initialize for the change to count.
                        AdSdk sdk = AdSdk.getInstance();
                        AdSdk.PlatformInitThread platformInitThread = sdk.new PlatformInitThread(context);
                        new Thread(platformInitThread).start();
                        AdSdk.getInstance().init(context, this.trackingEnabled);
                    }
                    try {
                        // The user agent is read once per process. API 17 and later use the static
                        // WebSettings call; older versions use a throwaway WebView that is
                        // destroyed right after.
                        if (context != null && platform.agent == null) {
                            if (Build.VERSION.SDK_INT >= 17) {
                                platform.agent = WebSettings.getDefaultUserAgent(context);
                            } else {
                                WebView webView = new WebView(context);
                                platform.agent = webView.getSettings().getUserAgentString();
                                webView.destroy();
                            }
                        }
                    } catch (Exception e) {
                        AdLogger.getInstance().logException(platform.getClass(), e);
                    }
                    try {
                        // The image loader is configured here only if nothing has initialized it
                        // yet.
                        if (context != null && !ImageLoader.getInstance().isInited()) {
                            File file;
                            try {
                                // Images are cached on disk under the SDK base directory. If that
                                // directory cannot be created, or building the path throws, the
                                // library's cache directory is used instead.
                                String imageLoaderPath = AdPlatform.getBaseDir(context) + "/image";
                                file = new File(imageLoaderPath);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                if (!file.exists()) {
                                    file = StorageUtils.getCacheDirectory(context, true);
                                }
                            } catch (Exception e) {
                                file = StorageUtils.getCacheDirectory(context, true);
                            }
                            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                            builder.cacheInMemory(true);
                            builder.cacheOnDisk(true);
                            DisplayImageOptions displayOptions = builder.build();
                            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
                            configBuilder.defaultDisplayImageOptions(displayOptions);
                            UnlimitedDiskCache diskCache = new UnlimitedDiskCache(file);
                            // The rest (executors, a memory cache of one eighth of the heap class,
                            // downloader and decoder) is left to UIL's defaults in build().
                            configBuilder.diskCache(diskCache);
                            ImageLoaderConfiguration loaderConfig = configBuilder.build();
                            ImageLoader.getInstance().init(loaderConfig);
                        }
                    } catch (Exception e) {
                        AdLogger.getInstance().logException(platform.getClass(), e);
                    }
                    try {
                        // A null context or a missing telephony service throws here and is
                        // ignored. networkOperator then keeps its previous value.
                        TelephonyManager tPhone = (TelephonyManager) context.getSystemService("phone");
                        platform.networkOperator = tPhone.getNetworkOperatorName();
                        AdLogger.getInstance().logDebug(platform.getClass(), "getNETWORKCountryIso:" + tPhone.getNetworkCountryIso());
                        AdLogger.getInstance().logDebug(platform.getClass(), "getSimCountryIso:" + tPhone.getSimCountryIso());
                    } catch (Exception e) {
                    }
                }
                if (this.adlibKey != null) {
                    setup(context);
                }
            } catch (Exception e) {
                AdLogger.getInstance().logExceptionIfVerbose(getClass(), e);
            }
        }
    }

    /**
     * Stops rotation first, then detaches the container from its parent, detaches the handler of
     * each tracked ad and empties the container.
     */
    public void destroy() {
        if (this.adContainer != null) {
            stopRotation();
            ViewGroup parent = (ViewGroup) this.adContainer.getParent();
            if (parent != null) {
                parent.removeView(this.adContainer);
            }
            AdContainerView clearer = this.adContainer;
            int count = clearer.adItems.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    BaseAdView temp = clearer.adItems.get(i);
                    temp.detachHandler();
                }
            }
            clearer.removeAllViews();
            clearer.adItems.clear();
            this.adContainer = null;
        }
        // Each created view is removed from any parent, marked as not added, and paused with
        // onPaused.
        for (int i = 0; i < this.platforms.size(); i++) {
            BaseAdView platform = this.platforms.get(i);
            // Clearing addedToContainer makes the next bind add the view again.
            if (platform.addedToContainer) {
                ViewGroup p = (ViewGroup) platform.getParent();
                if (p != null) {
                    p.removeView(platform);
                }
                platform.addedToContainer = false;
            }
            platform.onPaused();
        }
        this.platforms.clear();
        this.platformCache.clear();
        // Resetting the ids to "-100" and the timing to 0 lets a later rotation request at once
        // and bind any platform again. Slots, context and adlibKey are kept.
        this.currentPlatform = "-100";
        this.pendingPlatform = "-100";
        this.slotIndex = 0;
        this.nextRequestTime = 0;
        this.slotIntervalMs = 0;
    }

    /**
     * Looks only at direct children of the activity's content view. If none is a SurfaceView, it
     * adds a zero-size one marked GONE. The context must be an Activity; otherwise the cast throws
     * and the exception is only logged.
     */
    protected final void ensureSurfaceView() {
        try {
            ViewGroup rootView = (ViewGroup) ((Activity) this.context).findViewById(android.R.id.content);
            if (rootView != null) {
                AdLogger.getInstance().dumpViewTree(rootView, "rootView");
                boolean existSurfaceView = false;
                int i = 0;
                while (true) {
                    if (i >= rootView.getChildCount()) {
                        break;
                    } else if ((rootView.getChildAt(i) instanceof SurfaceView)) {
                        existSurfaceView = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (!existSurfaceView) {
                    SurfaceView surfaceView = new SurfaceView(this.context);
                    surfaceView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    surfaceView.setVisibility(View.GONE);
                    rootView.addView(surfaceView);
                }
            }
        } catch (Exception e) {
            AdLogger.getInstance().logExceptionIfVerbose(getClass(), e);
        }
    }

    /**
     * Polls instead of sleeping until nextRequestTime. After a 500 ms start delay it ticks every
     * second, refreshing first and calling rotateSlot only while a container exists, so a request
     * starts within about a second of being due.
     */
    public final class RotationThread extends Thread {
        RotationThread() {
        }

        @Override
        public final void run() {
            try {
                Thread.sleep(500);
                while (!isInterrupted()) {
                    try {
                        // Three network strikes end the thread and reset the count. Rotation then
                        // stays stopped until a new RotationThread is started.
                        if (AdRotator.this.retryStrikes >= 3) {
                            AdRotator.this.retryStrikes = 0;
                            interrupt();
                            return;
                        }
                        if (AdRotator.this.sizeWidth == 0 || AdRotator.this.sizeHeight == 0) {
                            AdRotator.this.refresh();
                        } else {
                            AdRotator.this.refreshSized();
                        }
                        if (AdRotator.this.adContainer != null) {
                            AdRotator.this.rotateSlot();
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt, for example from stopRotation, usually lands in sleep and
                        // ends the loop here; the flag is set again before returning.
                        interrupt();
                        return;
                    }
                }
            } catch (InterruptedException e) {
                interrupt();
            } catch (Exception e) {
                // Any other exception, including a NumberFormatException from a slot id, also ends
                // the thread.
                interrupt();
            }
        }

    }

    /**
     * For "7" and "711" the pending time is kept, so a restart waits it out; for any other
     * platform it is cleared, so a restart requests at once. The catch covers a null
     * currentPlatform. When this is called from rotateSlot on the rotation thread itself, the
     * interrupt makes that thread's next sleep throw, ending its loop.
     */
    public final void stopRotation() {
        try {
            if (!this.currentPlatform.equals("7") && !this.currentPlatform.equals("711")) {
                this.nextRequestTime = 0;
            }
        } catch (Exception e) {
            this.nextRequestTime = 0;
        }
        if (this.adThread != null) {
            this.adThread.interrupt();
            this.adThread = null;
        }
    }

    /**
     * Calls onHidden on every created view, shown or not, where destroy uses onPaused instead.
     */
    public final void pauseAll() {
        int size = this.platforms.size();
        for (int i = 0; i < size; i++) {
            BaseAdView adView = this.platforms.get(i);
            adView.onHidden();
        }
    }

    /**
     * Counterpart of pauseAll, calling onResumed on every created view.
     */
    public final void resumeAll() {
        int size = this.platforms.size();
        for (int i = 0; i < size; i++) {
            BaseAdView adView = this.platforms.get(i);
            adView.onResumed();
        }
    }

    public String getAdlibKey() {
        return this.adlibKey;
    }

    public abstract void loadPlatform(String platformName);

    /**
     * Clears the wait so that rotateSlot takes the next slot now. Each failure calls it, so a
     * failed platform is replaced without waiting for the next tick.
     */
    public final synchronized void requestNow() {
        this.nextRequestTime = 0;
        rotateSlot();
    }

    /**
     * Example: refreshSeconds 30 puts the next request 30000 ms from now; with 0 and a 15 s slot
     * it is 15000 ms. In this class only a "7" success calls it.
     */
    public final void scheduleNext() {
        long now = new Date().getTime();
        if (this.refreshSeconds != 0) {
            this.nextRequestTime = (this.refreshSeconds * 1000) + now;
        } else {
            this.nextRequestTime = this.slotIntervalMs + now;
        }
    }

    /**
     * Unlike requestNow, it does not rotate itself; the next RotationThread tick, within about a
     * second, makes the request.
     */
    public final void resetTimer() {
        this.nextRequestTime = 0;
    }
    protected Handler callbackHandler;

    public final boolean isHostPaused() {
        return this.hostPaused;
    }
}
