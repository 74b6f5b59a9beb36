/*
 * Requests a single ad for a key and turns the JSON reply into a displayed view. start() stores
 * the Handler, clears imageAdView and calls queryAndLoad(). queryAndLoad() resolves the key,
 * optionally waits 500 ms for configuration, then calls load(), which sends the request through
 * the shared AdRequester. The AdListener built in the constructor receives the reply: it either
 * builds a fresh request AdView (image or HTML creative plus marker icon) or, if imageAdView was
 * set meanwhile, fills that view from the reply's "ad" object. The loading flag links the steps:
 * start() sets it, and a reply or notifyFailure() clears it.
 */
package com.rentanix.adnext.dynamicview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rentanix.adnext.AdCallback;
import com.rentanix.adnext.AdImageLoadListener;
import com.rentanix.adnext.AdRotator;
import com.rentanix.adnext.ads.LoadCallback;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.model.AdData;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.request.AdListener;
import com.rentanix.adnext.request.AdRequester;
import com.rentanix.adnext.request.view.AdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests one ad through AdRequester and shows it either in a new AdView or in a root image AdView
 * that has already been set. Results go to the Handler given to start() and to listener.
 */
public final class DynamicAdView {
    /**
     * Used to build the AdRequester and every view. A null context makes queryAndLoad() report
     * failure without sending a request.
     */
    Context context;
    String adId;
    /**
     * Overwritten by the constructor and passed unchanged, with width and height, to requestAd()
     * on every load.
     */
    private int adType = 2;
    private int width = 0;
    private int height = 0;
    /**
     * Read only by load(), which copies it into the loader just before each request.
     */
    public boolean houseAd;
    private AdRotator rotator = null;
    private AdRequester loader;
    /**
     * Guards start(): while true, further start() calls are ignored. onAdLoaded and
     * notifyFailure() are the only places that set it back to false.
     */
    boolean loading = false;
    /**
     * Replaced only by start(). It gets what = -1 on failure and is also handed to each newly
     * built request AdView.
     */
    Handler handler = null;
    AdCallback listener = null;
    /**
     * A new instance is created for each successful reply that arrives while imageAdView is null.
     */
    com.rentanix.adnext.request.view.AdView adView = null;
    /**
     * start() resets this to null, so the banner branch below runs only if it is assigned after
     * start() and before the reply arrives.
     */
    com.rentanix.adnext.AdView imageAdView = null;
    /**
     * Passed to every request AdView built here, for in-app landing handling.
     */
    public LoadCallback landingListener;

    public DynamicAdView(Context mContext, AdRotator mRotator, int adType, int width, int height) {
        this.context = mContext;
        this.rotator = mRotator;
        this.adType = adType;
        this.width = width;
        this.height = height;
        // One requester per instance, reused by every load() call; its listener is installed just
        // below.
        this.loader = new AdRequester(this.context);
        // The field houseAd is still false at this point. load() copies it again before each
        // request, so later changes do take effect.
        loader.houseAd = houseAd;
        loader.listener = new AdListener() {
            @Override
            public final void onAdLoaded(JSONObject data) {
                try {
                    AdLogger.getInstance().logInfo(this.getClass(), "DI-onAdsLoaded:" + data.toString());
                    // Cleared before the view is built, so a later start() is accepted even when
                    // building throws.
                    loading = false;
                    try {
                        AdData adData = new AdData(data);
                        // The branch depends only on whether a root image AdView exists when the
                        // reply arrives.
                        if ( imageAdView == null ) {
                        	adView = new com.rentanix.adnext.request.view.AdView(context, adId);

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            params.gravity = Gravity.CENTER;
                            adView.setLayoutParams(params);
                            adView.setBackgroundColor(Color.TRANSPARENT);
                            // This branch does not call listener.onLoaded() itself; the new view
                            // receives the Handler instead.
                            adView.setHandler(handler);
                            adView.setInAppLandingListener(landingListener);
                            AdView dynamicView = adView;
                            try {
                                // Assigned first because the creative steps below read every field
                                // through dynamicView.adData.
                                dynamicView.adData = adData;
                                // contentType 1 selects the image creative; any other value,
                                // including unknown ones, selects the HTML path.
                                if (adData.contentType == 1) {
                                    // image creative
                                    ImageView imageView = new ImageView(dynamicView.getContext());
                                    imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    if (dynamicView.adData != null && dynamicView.adData.backgroundColor != null) {
                                        // Color.parseColor throws on an unrecognised string. The
                                        // catch below skips the remaining steps, including the
                                        // icon and the click listener, and reports the failure.
                                        imageView.setBackgroundColor(Color.parseColor(dynamicView.adData.backgroundColor));
                                    }
                                    dynamicView.image = imageView;
                                    if (imageView != null) {
                                        dynamicView.addView(imageView);
                                        AdPlatform.getInstance();
                                        // loadImage is invoked statically; the preceding
                                        // getInstance() result is not used.
                                        AdPlatform.loadImage(dynamicView.adData.imageUrl, dynamicView.image, new AdView.ImageLoadListener(dynamicView));
                                    }
                                } else {
                                    // HTML creative
                                    dynamicView.loaded = false;
                                    WebView webView = new WebView(dynamicView.getContext());
                                    webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                    webView.setBackgroundColor(Color.TRANSPARENT);
                                    if (dynamicView.adData != null && dynamicView.adData.backgroundColor != null) {
                                        webView.setBackgroundColor(Color.parseColor(dynamicView.adData.backgroundColor));
                                    }
                                    // Software layering is applied from API 11, the level where
                                    // setLayerType exists.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    }
                                    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                                    webView.setVerticalScrollBarEnabled(false);
                                    webView.setHorizontalScrollBarEnabled(false);
                                    webView.getSettings().setLoadWithOverviewMode(true);
                                    webView.getSettings().setUseWideViewPort(true);
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.getSettings().setSupportMultipleWindows(true);
                                    webView.getSettings().setDefaultTextEncodingName("utf-8");
                                    // Render priority is set only up to API 16, and the file URL
                                    // restrictions below from API 16. On API 16 exactly, both
                                    // apply.
                                    if (Build.VERSION.SDK_INT <= 16) {
                                        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                                    }
                                    if (Build.VERSION.SDK_INT >= 16) {
                                        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                                        webView.getSettings().setAllowFileAccessFromFileURLs(false);
                                    }
                                    webView.setWebViewClient(dynamicView.new AdWebViewClient());
                                    webView.setWebChromeClient(new AdView.PopupChromeClient(dynamicView));
                                    dynamicView.webView = webView;
                                    dynamicView.addView(webView);
                                    // The HTML text from adData.html is loaded as text/html in
                                    // UTF-8, with no history URL.
                                    dynamicView.webView.loadDataWithBaseURL("", dynamicView.adData.html, "text/html", "utf-8", null);
                                    // AutoCloseTask runs once, 500 ms after loading begins.
                                    dynamicView.webView.postDelayed(new AdView.AutoCloseTask(dynamicView), 500L);
                                }
                                // ad marker icon in the top left corner
                                int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0F,
                                        dynamicView.getContext().getResources().getDisplayMetrics());
                                ImageView iconView = new ImageView(dynamicView.getContext());
                                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                iconView.setLayoutParams(iconParams);
                                iconView.setAdjustViewBounds(true);
                                dynamicView.adIcon = iconView;
                                if (iconView != null) {
                                    // The marker icon comes from the app assets, not from the ad
                                    // reply, so it is the same for every creative.
                                    AdPlatform.getInstance().loadImageInto("assets://adnext/adlib_ad_icon.png", dynamicView.adIcon);
                                    dynamicView.addView(dynamicView.adIcon);
                                }
                            } catch (Exception e) {
                                // Rethrown to the catch below. That catch logs the error, sends
                                // what = -1 with no obj, and calls onFailed.
                                throw e;
                            }
                            // Reached only if every creative step succeeded, so a failed build
                            // leaves the view without a click listener.
                            dynamicView.setOnClickListener(new AdView.AdClickListener(dynamicView));
                        } else {
                            imageAdView.setBackgroundColor(Color.TRANSPARENT);
                            imageAdView.setBgColor(adData.backgroundColor);
                            com.rentanix.adnext.AdView bannerView = imageAdView;
                            try {
                                // A missing "ad" object or a missing "img", "imp" or "clk" key
                                // throws JSONException. It is only printed, so no image is added,
                                // but the loaded check below still runs.
                                bannerView.imageUrl = data.getJSONObject("ad").getString("img");
                                bannerView.impressionUrl = data.getJSONObject("ad").getString("imp");
                                bannerView.landingUrl = data.getJSONObject("ad").getString("clk");
                                ImageView view = new ImageView(bannerView.context);
                                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                view.setScaleType(ImageView.ScaleType.FIT_XY);
                                view.setVisibility(View.VISIBLE);
                                bannerView.image = view;
                                if (view != null) {
                                    bannerView.addView(view);
                                    AdPlatform.getInstance();
                                    AdPlatform.loadImage(bannerView.imageUrl, bannerView.image, new AdImageLoadListener(bannerView));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An already loaded root view reports success at once. Otherwise
                            // LoadTimeoutTask checks once after 500 ms and reports either onLoaded
                            // or onFailed.
                            if (imageAdView.loaded) {
                                if ( listener != null) {
                                    listener.onLoaded();
                                }
                            } else {
                                // A no-argument Handler binds to the looper of the calling thread
                                // and throws if that thread has none.
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new LoadTimeoutTask(DynamicAdView.this), 500);
                            }
                        }
                    } catch (Exception ex) {
                        AdLogger.getInstance().logException(DynamicAdView.this.getClass(), ex);
                        if (handler != null) handler.sendMessage(Message.obtain(handler, -1));
                        if (listener != null) listener.onFailed();
                    }
                } catch (Exception ex) {
                    AdLogger.getInstance().logException(getClass(), ex);
                    notifyFailure();
                }
            }
            @Override
            public final void onAdFailed(int errorNo) {
                // The error number is only logged; the failure report is the same for every code.
                AdLogger.getInstance().logInfo(getClass(), "DI-onError:" + errorNo);
                notifyFailure();
            }
        };
    }

    private void queryAndLoad() {
    	// A non-null rotator replaces any earlier adId with its key.
    	if (this.rotator != null) this.adId = this.rotator.getAdlibKey();
        // Without a key or a context no request is sent, and notifyFailure() resets loading.
        if (this.adId != null && this.context != null) {
            loader.mediaKey = this.adId;
            AdLogger.getInstance().logDebug(DynamicAdView.class, "------------query (Dynamic View) -----------");
            // If configuration is not ready, load() runs once after 500 ms without checking again.
            if (AdPlatform.getInstance().isConfigInitialized(this.context, this.adId)) {
                load();
            } else {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        load();
                    }
                }, 500);
            }
        } else {
            notifyFailure();
        }
    }

    /**
     * Public and callable without start(), in which case loading and handler are not updated.
     */
    public final void load() {
        try {
            loader.houseAd = houseAd;
            // Only exceptions thrown synchronously by requestAd() are caught here; later results
            // arrive through the listener.
            loader.requestAd(adType, width, height);
        } catch (Exception ex) {
            AdLogger.getInstance().logException(DynamicAdView.class, ex);
            notifyFailure();
        }
    }

    public final void start(Handler mHandler) {
        // A call made while a request is pending keeps the earlier Handler as well.
        if ( loading ) {
            // do Nothing!
        } else {
            loading = true;
            this.handler = mHandler;
            // Clearing this forces a new request AdView unless a root view is assigned before the
            // reply arrives.
            this.imageAdView = null;
            queryAndLoad();
        }
    }

    /**
     * Reports failure as what = -1 with a fixed string as obj, then calls onFailed, so a request
     * can start again.
     */
    public final void notifyFailure() {
        loading = false;
        if (handler != null) handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
        if (listener != null) listener.onFailed();
    }
}
