/*
 * Shows one banner ad at a time by walking an ordered list of ad type codes: each attempt adds a
 * child view for that type and starts the matching loader, and any failure moves on to the next
 * code until the list runs out. Each of the four loader/listener pairs uses two weak references.
 * The pending one is set in showAdAt, and on success it is moved into the active one, which the
 * lifecycle hooks and the gapping success path act on. The requesting flag, set in load and
 * cleared by notifyFailed or refreshByAdType, keeps only one load cycle running. tryNextAd reposts
 * the next attempt to the main looper.
 */
package com.rentanix.adnext.banner.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adnext.AdRotator;
import com.rentanix.adnext.AdSdk;
import com.rentanix.adnext.BaseAdView;
import com.rentanix.adnext.adrra.trid.TriDLoader;
import com.rentanix.adnext.ads.AdCache;
import com.rentanix.adnext.ads.AdListener;
import com.rentanix.adnext.ads.AdLoader;
import com.rentanix.adnext.model.AdResponse;
import com.rentanix.adnext.model.DetailedRecord;
import com.rentanix.adnext.config.AdDefaults;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.ad.banner.AdBannerView;
import com.rentanix.adnext.ad.banner.AttachRunnable;
import com.rentanix.adnext.ad.banner.BannerClickListener;
import com.rentanix.adnext.ad.banner.BannerLayout;
import com.rentanix.adnext.ad.banner.BannerView;
import com.rentanix.adnext.ad.banner.LoadTimeoutTask;
import com.rentanix.adnext.ad.banner.MediaBannerView;
import com.rentanix.adnext.ad.banner.PopupChromeClient;
import com.rentanix.adnext.model.AdData;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.request.AdRequester;
import com.rentanix.adnext.request2.AdManager;
import com.rentanix.adnext.gapping.GappingLayout;

import app.ad.engine.AdEvent;
import app.ad.engine.AdType;
import app.ad.engine.CloseMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class BannerAdView extends BaseAdView {

    /**
     * Taken from the rotator at each load; a null value makes load fail at once. It is copied into
     * every loader's mediaKey and passed to every child view constructor.
     */
    private String adUnitId = null;
    private Context context = null;

    private AdLoader nativeLoader = null;
    /**
     * Pending native view, set by showAdAt and waiting for a loader response; on success it is
     * moved into activeNativeRef and nulled, so the next response cannot reuse it.
     */
    private WeakReference<MediaBannerView> nativeViewRef = null;
    /**
     * Native view that received an ad; the lifecycle hooks and the gapping success path only look
     * at this reference.
     */
    private WeakReference<MediaBannerView> activeNativeRef = null;

    private AdRequester exchangeLoader = null;
    /**
     * Pending and active exchange views, handled the same way as the native pair.
     */
    private WeakReference<AdBannerView> exchangeViewRef = null;
    private WeakReference<AdBannerView> activeExchangeRef = null;

    private com.rentanix.adnext.request2.AdLoader gappingLoader = null;
    /**
     * Pending and active gapping views; a gapping success removes every active view of all four
     * types before its own becomes active.
     */
    private WeakReference<BannerView> gappingViewRef = null;
    private WeakReference<BannerView> activeGappingRef = null;

    private AdLoader rewardLoader = null;
    private WeakReference<BannerLayout> rewardViewRef = null;
    private WeakReference<BannerLayout> activeRewardRef = null;

    /**
     * Size in dp; when both values are positive the view is in fixed-size mode and the type list
     * is only the exchange type.
     */
    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * Position in adTypeList of the attempt in flight; load resets it to 0 and tryNextAd advances
     * it.
     */
    private int adIndex = 0;
    private ArrayList<String> adTypeList = new ArrayList<>();
    private AdRotator rotator = null;
    private boolean testMode;
    /**
     * True from load until notifyFailed or refreshByAdType; while it is set, load returns at once.
     */
    private boolean requesting = false;

    /**
     * Zero size means the list comes from the platform order, or from demo mode.
     */
    public BannerAdView(final Context context, AdRotator rotator, final boolean test) {
        super(context);
        this.context = context;
        this.rotator = rotator;
        this.testMode = test;
        adWidth = 0;
        adHeight = 0;
        // Runs last because it reads adWidth, adHeight and rotator.demoMode. The listener fields
        // are instance initializers that run right after super(context), so they are already set
        // when this hands them to the loaders.
        setupLoaders();
    }

    public BannerAdView(final Context context, AdRotator rotator, int width, int height, final boolean test) {
        super(context);
        this.context = context;
        this.rotator = rotator;
        this.testMode = test;
        adWidth = width;
        adHeight = height;
        setupLoaders();
    }

    /**
     * Native success path: parses the response, makes the pending view active, and adds an
     * invisible image view that loads the banner image under a timeout. Any exception inside the
     * try makes it move on to the next ad type.
     */
    private AdListener nativeListener = new AdListener() {
        @Override
        public void onAdLoaded(JSONObject response) {
            AdResponse loadedAd = AdCache.getInstance().parseAd(response);
            AdLogger.getInstance().logInfo(getClass(), "NB-onAdsLoaded:" + loadedAd.toString());
            try {
                // Swapping before any other work means the next response finds no pending view. If
                // load or onPaused already cleared it, get() below throws NullPointerException and
                // the catch moves on to the next type.
                activeNativeRef = nativeViewRef;
                nativeViewRef = null;
                MediaBannerView banner = activeNativeRef.get();
                // For a stale context the banner is failed and this method returns without calling
                // tryNextAd itself.
                if (!AdPlatform.getInstance().isContextValid(banner.context)) {
                    banner.fail();
                    return;
                }

                banner.adItem = loadedAd;
                if (loadedAd.bgColor != null && !loadedAd.bgColor.equals("")) {
                    // hasBgColor is set only when the color parses, because parseColor throws before
                    // reaching it.
                    try {
                        banner.setBackgroundColor(Color.parseColor(banner.adItem.bgColor));
                        banner.hasBgColor = true;
                    } catch (Exception ignored) {
                    }
                }

                ImageView imageView = new ImageView(banner.context);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                // The image is always 320x50 dp and centered, even in fixed-size mode; nothing in
                // this method makes it visible.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdPlatform.getInstance().dpToPx(banner.context, 320),
                        AdPlatform.getInstance().dpToPx(banner.context, 50));
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);
                imageView.setVisibility(View.INVISIBLE);
                banner.imageRef = new WeakReference<>(imageView);
                // get() is checked because a weak reference may already be cleared.
                if (banner.imageRef.get() != null) {
                    // Only DetailedRecord responses mark the banner loaded and supply a video path
                    // and type; plain records get just the image.
                    if (banner.adItem instanceof DetailedRecord) {
                        banner.loaded = true;
                        banner.videoPath = ((DetailedRecord) banner.adItem).thumbUrl;
                        banner.adType = ((DetailedRecord) banner.adItem).priority;
                    }
                    banner.addView(banner.imageRef.get());
                    // Handler() binds to the current thread's looper and throws if that thread has
                    // none; the catch then moves on to the next type.
                    banner.timeoutHandler = new Handler();
                    // The 2000 ms timeout is posted before the image load starts, so it covers the
                    // whole fetch.
                    banner.timeoutHandler.postDelayed(new MediaBannerView.TimeoutTask(banner), 2000);
                    AdPlatform.getInstance().loadImage(banner.adItem.bannerUrl, banner.imageRef.get(), new MediaBannerView.LoadListener(banner));
                }
            } catch (Exception e) {
                AdLogger.getInstance().logException(getClass(), e);
                tryNextAd();
            }
        }

        @Override
        public void onError(int result) {
            AdLogger.getInstance().logInfo(getClass(), "NB-onError:" + result);
            try {
                // Any exception, including one from a null pending reference, is swallowed so
                // tryNextAd always runs.
                removeView(nativeViewRef.get());
            } catch (Exception ignored) {
            }
            tryNextAd();
        }

        // Empty callbacks: a no-ad signal here does not advance the rotation.
        @Override
        public void onNoAd() {
        }

        @Override
        public void onAdListSize(int i) {
        }

        @Override
        public void onAdCached(JSONObject jsonObject) {
        }
    };

    /**
     * Exchange path: the response HTML is rendered in a WebView that is added invisible and
     * watched by a 4000 ms load timeout.
     */
    private com.rentanix.adnext.request.AdListener exchangeListener = new com.rentanix.adnext.request.AdListener() {
        @Override
        public void onAdFailed(int result) {
            AdLogger.getInstance().logInfo(getClass(), "EB-onError:" + result);

            try {
                removeView(exchangeViewRef.get());
            } catch (Exception ignored) {
            }
            tryNextAd();
        }

        @Override
        public void onAdLoaded(JSONObject response) {
            AdLogger.getInstance().logInfo(getClass(), "EB-onAdsLoaded:" + response);
            try {
                activeExchangeRef = exchangeViewRef;
                exchangeViewRef = null;
                AdData ad = new AdData(response);
                AdBannerView banner = activeExchangeRef.get();
                // A stale context destroys the banner without advancing to the next type.
                if (!AdPlatform.getInstance().isContextValid(banner.context)) {
                    banner.destroy();
                    return;
                }

                final String clickUrl = ad.clickUrl;
                // A click handler is attached only when the response has a non-empty click URL.
                if (clickUrl != null && !clickUrl.equals("")) {
                    banner.setOnClickListener(new BannerClickListener(banner, clickUrl));
                }

                final String bgColor = ad.backgroundColor;
                if (bgColor != null && !bgColor.equals("")) {
                    try {
                        banner.setBackgroundColor(Color.parseColor(bgColor));
                        banner.hasBgColor = true;
                    } catch (Exception ignored) {
                    }
                }

                final String customScript = ad.html;
                WebView webView = new WebView(banner.context);
                int widthDp = 320;
                int heightDp = 50;
                // The banner's own size is used only when both sides are positive; otherwise the
                // WebView is 320x50 dp.
                if (banner.width > 0 && banner.height > 0) {
                    widthDp = banner.width;
                    heightDp = banner.height;
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdPlatform.getInstance().dpToPx(banner.context, widthDp),
                        AdPlatform.getInstance().dpToPx(banner.context, heightDp));
                params.gravity = Gravity.CENTER;
                webView.setLayoutParams(params);
                webView.setBackgroundColor(Color.TRANSPARENT);
                // Software layer rendering on API 11 and above.
                if (Build.VERSION.SDK_INT >= 11)
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);

                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportMultipleWindows(true);
                webView.getSettings().setDefaultTextEncodingName("utf-8");

                // At exactly API 16 both blocks run: render priority is raised and file-URL access
                // is turned off.
                if (Build.VERSION.SDK_INT <= 16) {
                    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                }
                if (Build.VERSION.SDK_INT >= 16) {
                    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    webView.getSettings().setAllowFileAccessFromFileURLs(false);
                }
                // BannerWebClient is an inner class, so each client is bound to this banner
                // instance.
                webView.setWebViewClient(banner.new BannerWebClient());
                webView.setWebChromeClient(new PopupChromeClient(banner));
                banner.webViewRef = new WeakReference<>(webView);
                // Without HTML, or if the weak reference is already cleared, the banner is
                // destroyed and this path does not call tryNextAd.
                if (banner.webViewRef.get() != null && customScript != null) {
                    banner.addView(banner.webViewRef.get());
                    banner.webViewRef.get().setVisibility(View.INVISIBLE);
                    banner.handler = new Handler();
                    banner.handler.postDelayed(new LoadTimeoutTask(banner), 4000);
                    try {
                        // A throw from loading the HTML destroys the banner, but the 4000 ms
                        // timeout posted above stays queued.
                        banner.webViewRef.get().loadDataWithBaseURL("", customScript, "text/html", "utf-8", null);
                    } catch (final Exception e) {
                        banner.destroy();
                    }
                } else
                    banner.destroy();
            } catch (Exception e) {
                AdLogger.getInstance().logException(getClass(), e);
                tryNextAd();
            }
        }
    };

    /**
     * Reward path: builds a row with a 50 dp icon, a weighted text column of headline and summary,
     * and a call-to-action button.
     */
    private AdListener rewardListener = new AdListener() {
        @Override
        public void onAdLoaded(JSONObject response) {
            AdResponse loadedAd = AdCache.getInstance().parseAd(response);
            AdLogger.getInstance().logInfo(getClass(), "RB-onAdsLoaded:" + loadedAd.toString());
            try {
                activeRewardRef = rewardViewRef;
                rewardViewRef = null;
                BannerLayout layout = activeRewardRef.get();

                if (!AdPlatform.getInstance().isContextValid(layout.context)) {
                    layout.fail();
                    return;
                }

                layout.adItem = loadedAd;
                try {
                    // A white background is always used; the response's background color is not
                    // read here.
                    layout.setBackgroundColor(Color.WHITE);
                } catch (Exception ignored) {
                }

                ImageView imageView = new ImageView(layout.context);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                // Center crop fills the square 50x50 dp icon without distortion.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AdPlatform.getInstance().dpToPx(layout.context, 50),
                        AdPlatform.getInstance().dpToPx(layout.context, 50));
                params.gravity = Gravity.LEFT;
                imageView.setLayoutParams(params);
                imageView.setVisibility(View.INVISIBLE);
                layout.imageRef = new WeakReference<>(imageView);
                if (layout.imageRef.get() != null) {
                    layout.addView(layout.imageRef.get());
                    layout.timeoutHandler = new Handler();
                    // The 2000 ms timeout covers only the icon load; the text and button below are
                    // added whether or not the image branch ran.
                    layout.timeoutHandler.postDelayed(new BannerLayout.TimeoutTask(layout), 2000);
                    AdPlatform.getInstance().loadImage(layout.adItem.iconUrl, layout.imageRef.get(), new BannerLayout.LoadListener(layout));
                }

                LinearLayout textColumn = new LinearLayout(layout.context);
                // Weight 1.0 lets the text column take the space left between icon and button.
                textColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(AdPlatform.getInstance().dpToPx(layout.context, 7), 0,
                        AdPlatform.getInstance().dpToPx(layout.context, 7), 0);
                textColumn.setGravity(Gravity.CENTER_VERTICAL);

                TextView title = new TextView(layout.context);
                title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Single line with end ellipsis, so a long headline is cut with an ellipsis rather
                // than wrapping.
                title.setSingleLine();
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                title.setTextColor(0xFF3C3E42);
                title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                title.setText(layout.adItem.headline);

                TextView desc = new TextView(layout.context);
                desc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                desc.setPadding(0, AdPlatform.getInstance().dpToPx(layout.context, 3), 0, 0);
                desc.setSingleLine();
                desc.setEllipsize(TextUtils.TruncateAt.END);
                desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                desc.setTextColor(0xFF3C3E42);
                desc.setText(layout.adItem.summary);

                textColumn.addView(title);
                textColumn.addView(desc);
                layout.addView(textColumn);

                Button callBtn = new Button(layout.context);
                callBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The button's width is capped at 100 dp, so long button text is limited to that
                // width.
                callBtn.setMaxWidth(AdPlatform.getInstance().dpToPx(layout.context, 100));
                callBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                callBtn.setTextColor(0xFFFFFFFF);
                callBtn.setPaintFlags(callBtn.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                // setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    callBtn.setBackgroundDrawable(BannerLayout.createRoundedBackground());
                }
                else {
                    callBtn.setBackground(BannerLayout.createRoundedBackground());
                }
                callBtn.setText(layout.adItem.buttonText);
                // ClickForwarder takes the button's clicks for the layout.
                callBtn.setOnClickListener(new BannerLayout.ClickForwarder(layout));
                layout.addView(callBtn);

            } catch (Exception e) {
                AdLogger.getInstance().logException(getClass(), e);
                tryNextAd();
            }
        }

        @Override
        public void onError(int result) {
            AdLogger.getInstance().logInfo(getClass(), "RB-onError:" + result);

            try {
                // Any exception, including one from a null pending reference, is swallowed so
                // tryNextAd always runs.
                removeView(rewardViewRef.get());
            } catch (Exception ignored) {
            }
            tryNextAd();
        }

        @Override
        public void onNoAd() {
        }

        @Override
        public void onAdListSize(int i) {
        }

        @Override
        public void onAdCached(JSONObject jsonObject) {
        }
    };

    /**
     * Gapping path: on success it first removes every active ad view, then sets up a GappingLayout
     * that runs the downloaded content through an engine loader.
     */
    private com.rentanix.adnext.request2.AdListener gappingListener = new com.rentanix.adnext.request2.AdListener() {

        @Override
        public void onSuccess(JSONObject response) {
            AdLogger.getInstance().logInfo(getClass(), "GB-onAdsLoaded:" + response);

            try {
                // Each of the four removals has its own try, so one failure does not skip the
                // others. They run before the context check, so earlier ads are gone even if this
                // banner then closes.
                try {
                    if (activeExchangeRef != null) {
                        if (activeExchangeRef.get() != null) {
                            BannerAdView.this.removeView(activeExchangeRef.get());
                        }
                        activeExchangeRef.clear();
                        activeExchangeRef = null;
                    }
                }catch(Exception e){ AdLogger.getInstance().logErrorVerbose(BannerAdView.this.getClass(), "Failed to remove ExchangeAD : "+e); }
                try {
                    if (activeNativeRef != null) {
                        if (activeNativeRef.get() != null) {
                            BannerAdView.this.removeView(activeNativeRef.get());
                        }
                        activeNativeRef.clear();
                        activeNativeRef = null;
                    }
                }catch(Exception e){ AdLogger.getInstance().logErrorVerbose(BannerAdView.this.getClass(), "Failed to remove NativeAD : "+e); }
                try {
                    if (activeGappingRef != null) {
                        if (activeGappingRef.get() != null) {
                            BannerAdView.this.removeView(activeGappingRef.get());
                        }
                        activeGappingRef.clear();
                        activeGappingRef = null;
                    }
                }catch(Exception e){ AdLogger.getInstance().logErrorVerbose(BannerAdView.this.getClass(), "Failed to remove GappingAD : "+e); }
                try {
                    if (activeRewardRef != null) {
                        if (activeRewardRef.get() != null) {
                            BannerAdView.this.removeView(activeRewardRef.get());
                        }
                        activeRewardRef.clear();
                        activeRewardRef = null;
                    }
                }catch(Exception e){ AdLogger.getInstance().logErrorVerbose(BannerAdView.this.getClass(), "Failed to remove ApplovinAD : "+e); }

                // If the pending reference was already cleared, this leads to a
                // NullPointerException and the outer catch moves on to the next type.
                activeGappingRef = gappingViewRef;
                gappingViewRef = null;
                BannerView banner = activeGappingRef.get();
                if (!AdPlatform.getInstance().isContextValid(banner.context)) {
                    banner.close();
                    return;
                }


                try {
                    // The "ad" object and its "imp" string are required: if either is missing, the
                    // inner catch closes the banner. The other fields are each optional and keep
                    // their previous values when absent.
                    JSONObject adData = response.getJSONObject("ad");
                    try {
                        banner.reportThreshold = adData.getInt("cg_time");
                    } catch (Exception ignored) {
                    }
                    try {
                        banner.interactionThreshold = adData.getInt("cg_ircnt");
                    } catch (Exception ignored) {
                    }
                    banner.playReportUrl = adData.getString("imp");
                    try {
                        banner.actionData = adData.getJSONObject("rule");
                    } catch (Exception ignored) {
                    }
                    try {
                        banner.reportUrl = adData.getString("view");
                    } catch (Exception ignored) {
                    }
                    try {
                        banner.interactionUrl = adData.getString("interaction");
                    } catch (Exception ignored) {
                    }
                    // Without an engine path the banner is closed and no other type is tried.
                    String enginePath = AdSdk.getInstance().getEnginePath();
                    AdLogger.getInstance().logDebug(banner.getClass(), "b ver >>> " + 1127);
                    AdLogger.getInstance().logDebug(banner.getClass(), "b path >>> " + enginePath);

                    if (enginePath == null) {
                        banner.close();
                        return;
                    }

                    // JSONObject.getString throws when the key is missing, so a missing "pak_path"
                    // reaches the inner catch and closes the banner.
                    if (response.getString("pak_path") == null) {
                        banner.close();
                        return;
                    }
                    banner.contentUrl = response.getString("pak_path");
                    // The GappingLayout is created once per banner and reused by later responses;
                    // the tag and listener are set only on creation.
                    if(banner.contentView == null) {
                        banner.contentView = new GappingLayout(banner.context);
                        banner.contentView.setTag("GappingView");
                        banner.contentView.setGappingListener(banner);
                    }
                    GappingLayout gappingLayout = banner.contentView;
                    gappingLayout.enginePath = enginePath;
                    int reqGlEsVersion = ((ActivityManager) gappingLayout.context.getSystemService(Context.ACTIVITY_SERVICE))
                            .getDeviceConfigurationInfo().reqGlEsVersion;
                    // the engine needs OpenGL ES 2.0 or higher
                    if (reqGlEsVersion >= 0x20000) {
                        // The engine loader is created at most once per layout; if the GL check
                        // fails it stays null unless an earlier response created it.
                        if (gappingLayout.context != null && gappingLayout.engineLoader == null) {
                            gappingLayout.engineLoader = new TriDLoader(gappingLayout.context, "1127", gappingLayout.errorHandler);
                        }
                    } else {
                        gappingLayout.notifyListener(AdEvent.ERROR_UNSUPPORTED_OPENGL);
                    }
                    banner.contentView.setGappingMenuState(CloseMode.DISABLE);
                    banner.contentView.setContentsViewTop(false);
                    banner.contentView.setAdType(AdType.BANNER, "BOTTOM");
                    // The attach is posted to the main looper, so it runs after this callback
                    // returns. Without a loaded engine the banner closes, and none of the close
                    // paths here call tryNextAd.
                    if(banner.contentView.engineLoader != null && banner.contentView.engineLoader.isLoaded()) {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new AttachRunnable(banner));
                    }else{
                        banner.close();
                    }
                } catch (Exception e) {
                    AdLogger.getInstance().logException(banner.getClass(), e);
                    banner.close();
                }
            } catch (Exception e) {
                // Reached only by failures outside the inner try, such as a cleared pending
                // reference.
                AdLogger.getInstance().logException(getClass(), e);
                tryNextAd();
            }
        }

        @Override
        public void onError(int result) {
            AdLogger.getInstance().logInfo(getClass(), "GB-onError:" + result);

            try {
                // Null checks make the cleanup safe when load or onPaused already cleared the
                // pending reference.
                if (gappingViewRef != null) {
                    if (gappingViewRef.get() != null) {
                        BannerAdView.this.removeView(gappingViewRef.get());
                    }
                    gappingViewRef.clear();
                    gappingViewRef = null;
                }
            } catch (Exception ignored) {
            }
            tryNextAd();
        }
    };

    /**
     * Fixed-size mode (both sizes positive) uses only type "20". Without demo mode the platform
     * list replaces the field, and it may be null or empty, which load checks. In demo mode
     * only type "10" is used.
     */
    private void buildAdTypeList() {
        // Each call starts from a new list, so stale codes from an earlier build never remain.
        adTypeList = new ArrayList<>();
        if (adWidth > 0 && adHeight > 0) {
            adTypeList.add("20");
        } else {
            if (!rotator.demoMode) {
                adTypeList = AdPlatform.getInstance().getBannerOrder();
            } else {
                adTypeList.add("10");
            }
        }
        // Logging is skipped for a null or empty list.
        if (adTypeList != null && adTypeList.size() != 0) {
            AdLogger.getInstance().logDebug(BannerAdView.class, "adlibAdList:" + adTypeList.size());
            for (int i = 0; i < adTypeList.size(); i++) {
                AdLogger.getInstance().logDebug(BannerAdView.class, "adlibAdList[" + i + "]:" + adTypeList.get(i));
            }
        }
    }

    /**
     * Resets the index, builds the type list, and creates the four loaders once; load only updates
     * their media keys.
     */
    private void setupLoaders() {
        adIndex = 0;
        buildAdTypeList();
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        nativeLoader = new AdLoader(context);
        // Every loader gets the same test flag. Demo mode forces mode 1 on three loaders, and
        // the exchange loader always uses its default.
        nativeLoader.houseAd = this.testMode;
        if (rotator.demoMode) {
            nativeLoader.demoMode = 1;
        } else {
            nativeLoader.demoMode = AdDefaults.nativeMode;
        }
        nativeLoader.listener = nativeListener;
        exchangeLoader = new AdRequester(context);
        exchangeLoader.demoMode = AdDefaults.exchangeMode;
        exchangeLoader.houseAd = this.testMode;
        exchangeLoader.listener = exchangeListener;
        gappingLoader = new com.rentanix.adnext.request2.AdLoader(context);
        gappingLoader.isHouseAd = this.testMode;
        if (rotator.demoMode) {
            gappingLoader.demoMode = 1;
        } else {
            gappingLoader.demoMode = AdDefaults.gappingMode;
        }
        gappingLoader.listener = gappingListener;
        rewardLoader = new AdLoader(context);
        // This flag is the only difference from the native loader's setup besides its listener and
        // mode.
        rewardLoader.rtbNative = true;
        rewardLoader.houseAd = this.testMode;
        if (rotator.demoMode) {
            rewardLoader.demoMode = 1;
        } else {
            rewardLoader.demoMode = AdDefaults.rewardMode;
        }
        rewardLoader.listener = rewardListener;
    }

    @Override
    public void detachHandler() {
        // Every child ad view is removed before the base cleanup; the weak reference fields are
        // left as they are.
        this.removeAllViews();
        super.detachHandler();
    }

    @Override
    public void load() {
        AdLogger.getInstance().logDebug(BannerAdView.class, "------------query banner-----------");
        if (requesting) {
            return;
        }
        // The flag is set before any early return, and every failing return goes through
        // notifyFailed, which clears it.
        requesting = true;
        adIndex = 0;
        // With no rotator the previous adUnitId is kept.
        if (rotator != null) {
            adUnitId = rotator.getAdlibKey();
        }
        if (adUnitId == null) {
            notifyFailed();
            return;
        }

        nativeLoader.mediaKey = adUnitId;
        exchangeLoader.mediaKey = adUnitId;
        gappingLoader.mediaKey = adUnitId;
        rewardLoader.mediaKey = adUnitId;

        // Pending references from an earlier cycle are dropped, so a late response from that cycle
        // finds none and fails through its catch.
        if (nativeViewRef != null) {
            nativeViewRef.clear();
            nativeViewRef = null;
        }
        if (exchangeViewRef != null) {
            exchangeViewRef.clear();
            exchangeViewRef = null;
        }
        if (gappingViewRef != null) {
            gappingViewRef.clear();
            gappingViewRef = null;
        }
        if (rewardViewRef != null) {
            rewardViewRef.clear();
            rewardViewRef = null;
        }
        // The list is rebuilt only when empty, for example when the platform order was not ready
        // at construction.
        if (adTypeList == null || adTypeList.size() == 0)
            buildAdTypeList();
        if (adTypeList == null || adTypeList.size() == 0) {
            notifyFailed();
            return;
        }
        // The host is told the previous ad is closed before the first attempt of the new cycle
        // starts.
        notifyClosed();
        showAdAt(adIndex);
    }

    // Ad type codes: 10 native, 20 exchange, 30 gapping, 40 reward
    private void showAdAt(int adIndex) {
        // Height is 50 dp, or adHeight in fixed-size mode, so adHeight 250 gives 250 dp; width
        // always matches the parent.
        try {
            int heightDp = 50;
            if (adWidth > 0 && adHeight > 0)
                heightDp = adHeight;
            int height = AdPlatform.getInstance().dpToPx(context, heightDp);
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            // A non-numeric code or an index past the end throws here, and the catch calls
            // notifyFailed: a bad entry ends the cycle instead of trying the next code.
            int type = Integer.parseInt(adTypeList.get(adIndex));
            switch (type) {
                case 10:
                    nativeViewRef = new WeakReference<>(new MediaBannerView(this, context, adUnitId));
                    if (nativeViewRef.get() != null) {
                        nativeViewRef.get().setLayoutParams(pm);
                        nativeViewRef.get().setVisibility(View.INVISIBLE);
                        this.addView(nativeViewRef.get());
                        nativeLoader.loadAd();
                    } else {
                        notifyFailed();
                    }
                    break;
                case 20:
                    // The fixed-size check here is "both nonzero", while buildAdTypeList checks
                    // "both positive".
                    if (adWidth != 0 && adHeight != 0) {
                        exchangeViewRef = new WeakReference<>(new AdBannerView(this, context, adUnitId, adWidth, adHeight));
                    } else {
                        exchangeViewRef = new WeakReference<>(new AdBannerView(this, context, adUnitId));
                    }
                    if (exchangeViewRef.get() != null) {
                        exchangeViewRef.get().setLayoutParams(pm);
                        exchangeViewRef.get().setVisibility(View.INVISIBLE);
                        this.addView(exchangeViewRef.get());
                        if (adWidth != 0 && adHeight != 0)
                            exchangeLoader.requestAd(1, adWidth, adHeight);
                        else
                            exchangeLoader.requestAd(1);
                    } else {
                        notifyFailed();
                    }
                    break;
                case 30:
                    // The gapping view is added visible, unlike the other three types, and is
                    // shown through its engine attach.
                    gappingViewRef = new WeakReference<>(new BannerView(this, context, adUnitId));
                    if (gappingViewRef.get() != null) {
                        gappingViewRef.get().setLayoutParams(pm);
                        this.addView(gappingViewRef.get());
                        gappingLoader.requestAd(1);
                    } else {
                        notifyFailed();
                    }
                    break;
                case 40:
                    rewardViewRef = new WeakReference<>(new BannerLayout(this, context, adUnitId));
                    if (rewardViewRef.get() != null) {
                        rewardViewRef.get().setLayoutParams(pm);
                        rewardViewRef.get().setVisibility(View.INVISIBLE);
                        this.addView(rewardViewRef.get());
                        rewardLoader.loadAd();
                    } else {
                        notifyFailed();
                    }
                    break;
                default:
                    // An unknown code, such as 50, ends the cycle at once instead of moving to the
                    // next entry.
                    notifyFailed();
                    break;
            }
        } catch (Exception e) {
            AdLogger.getInstance().logException(BannerAdView.class, e);
            notifyFailed();
        }
    }

    public final void notifyListener() {
        if (rotator != null) {
            // Restarts the rotator's refresh timer, if a rotator is set.
            rotator.resetTimer();
        }
    }

    @Override
    public void notifyFailed() {
        // Clearing the flag first lets the next load start a new cycle.
        requesting = false;
        super.notifyFailed();
    }

    public final void tryNextAd() {
        // Posted to the main looper, so the next attempt runs after the failing callback has
        // returned and its view has been removed.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // For ["10","20","30"], a failure at index 0 tries 1, then 2; a failure at 2 calls
                // notifyFailed. A one-entry list fails at once.
                if (adIndex < adTypeList.size() - 1) {
                    adIndex++;
                    showAdAt(adIndex);
                } else {
                    notifyFailed();
                }
            }
        });
    }

    /**
     * 1 uses the exchange (smart) banner time, 3 the gapping banner time, 2 the native banner time
     * and 4 the rtb-native banner time. Any other value keeps the current refresh time. The
     * in-flight flag is cleared before notifyStarted.
     */
    public final void refreshByAdType(int adtype) {
        requesting = false;
        if (rotator != null) {
            // These codes (1 to 4) are the loader-reported types, not the 10 to 40 codes in
            // adTypeList.
            if (adtype == 1) {
                rotator.setRefreshSeconds(rotator.adConfig.getSmartBannerTime());
            } else if (adtype == 3) {
                rotator.setRefreshSeconds(rotator.adConfig.getGappingBannerTime());
            } else if (adtype == 2) {
                rotator.setRefreshSeconds(rotator.adConfig.getNativeBannerTime());
            } else if (adtype == 4) {
                rotator.setRefreshSeconds(rotator.adConfig.getRtbNativeBannerTime());
            }
        }
        notifyStarted();
    }

    /**
     * Plays the rotator's entry transition on a newly shown ad; any other transition value leaves
     * the view with no animation.
     */
    public final void animateView(final View adView) {
        if (rotator == null)
            return;
        Animation anim = null;

        if (rotator.transition == AdRotator.Transition.SLIDE_LEFT_TO_RIGHT) {
            // Slides in from one parent width to the left to its place over 300 ms; fillAfter
            // keeps the final position.
            anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            anim.setDuration(300);
            anim.setFillAfter(true);
            adView.startAnimation(anim);
        } else if (rotator.transition == AdRotator.Transition.SLIDE_RIGHT_TO_LEFT) {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            anim.setDuration(300);
            anim.setFillAfter(true);
            adView.startAnimation(anim);

        } else if (rotator.transition == AdRotator.Transition.ROTATE) {
            // Squeezes the width from 1 to 0 around the center; 2 repeats with mode 2 (REVERSE)
            // give three 200 ms runs, 600 ms in all, and fillAfter false restores the view
            // afterward.
            anim = new ScaleAnimation(1, 0, 1, 1, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatCount(2);
            anim.setRepeatMode(2);
            anim.setDuration(200);
            anim.setFillAfter(false);
            adView.startAnimation(anim);
        }
    }

    @Override
    public void onPaused() {

        // All eight references are cleared in one try, so an exception skips the rest of this
        // block.
        try {
            if (activeNativeRef != null) {
                activeNativeRef.clear();
                activeNativeRef = null;
            }
            if (activeExchangeRef != null) {
                activeExchangeRef.clear();
                activeExchangeRef = null;
            }
            if (activeGappingRef != null) {
                activeGappingRef.clear();
                activeGappingRef = null;
            }
            if (activeRewardRef != null) {
                activeRewardRef.clear();
                activeRewardRef = null;
            }
            if (nativeViewRef != null) {
                nativeViewRef.clear();
                nativeViewRef = null;
            }
            if (exchangeViewRef != null) {
                exchangeViewRef.clear();
                exchangeViewRef = null;
            }
            if (gappingViewRef != null) {
                gappingViewRef.clear();
                gappingViewRef = null;
            }
            if (rewardViewRef != null) {
                rewardViewRef.clear();
                rewardViewRef = null;
            }
        } catch (Exception ignored) {
        }

        // Detaches each loader's listener and empties its manager singleton. The reward loader
        // shares the native AdCache.
        try {
            // Listeners are set to null, so responses that arrive while paused reach no listener
            // here.
            if (gappingLoader != null) {
                gappingLoader.listener = null;
                AdManager.getInstance().release();
            }
            if (nativeLoader != null) {
                nativeLoader.listener = null;
                AdCache.getInstance().clear();
            }
            if (exchangeLoader != null) {
                exchangeLoader.listener = null;
                com.rentanix.adnext.request.AdCache.getInstance().clear();
            }
            if (rewardLoader != null) {
                rewardLoader.listener = null;
                AdCache.getInstance().clear();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResumed() {
        // Resumes each active view in turn: gapping, native, exchange, reward. One try covers all
        // four, so a throw skips the ones after it.
        try {
            if (activeGappingRef != null && activeGappingRef.get() != null) {
                activeGappingRef.get().resume();
            }
            if (activeNativeRef != null && activeNativeRef.get() != null) {
                activeNativeRef.get().resumeVideo();
            }
            if (activeExchangeRef != null && activeExchangeRef.get() != null) {
                activeExchangeRef.get().resetRedirect();
            }
            if (activeRewardRef != null && activeRewardRef.get() != null) {
                activeRewardRef.get().resume();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onHidden() {
        // Pauses active views in the same order as onResumed; the exchange banner gets onLoaded
        // instead of a pause call.
        try {
            if (activeGappingRef != null && activeGappingRef.get() != null) {
                activeGappingRef.get().pause();
            }
            if (activeNativeRef != null && activeNativeRef.get() != null) {
                activeNativeRef.get().pauseVideo();
            }
            if (activeExchangeRef != null && activeExchangeRef.get() != null) {
                activeExchangeRef.get().onLoaded();
            }
            if (activeRewardRef != null && activeRewardRef.get() != null) {
                activeRewardRef.get().pause();
            }
        } catch (Exception ignored) {
        }
    }

}
