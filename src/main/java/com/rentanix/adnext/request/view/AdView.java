/*
 * Shows one ad inside a RelativeLayout, through the image or WebView held in its public fields,
 * and sends an impression request when attached. It reports progress to messageHandler: 1 with
 * this view once content has loaded, -1 when loading fails, is cancelled or times out, and 2 on
 * the first landing. The image-loader callbacks, the auto-close task and the web clients all share
 * the view's fields. Every failure path runs the same teardown: it sends -1, drops the handler,
 * clears pending timeouts, then destroys and removes the child views. Clicks from the image, the
 * WebView and WebView popups all route the target URL through buildUrl to landingListener, or to
 * openInBrowser when no listener is set.
 */
package com.rentanix.adnext.request.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rentanix.adnext.ads.LoadCallback;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.download.HttpTask;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.model.AdData;

/**
 * Ad Viewer
 * @class AdView
 */
public class AdView extends RelativeLayout {

    /**
     * Supplies backgroundColor for getBgColor, the impression URL sent on attach, and the clickUrl
     * used by AdClickListener.
     */
    public AdData adData            = null;
    /**
     * Media key passed on to buildUrl and openInBrowser with each landing.
     */
    String adKey                    = null;
    public  ImageView image         = null;
    public  WebView webView         = null;
    public  ImageView adIcon        = null;
    /**
     * Teardown empties it with removeCallbacksAndMessages(null) and then nulls it, so nothing
     * queued on it runs afterwards.
     */
    Handler timeoutHandler          = null;
    /**
     * Receives 1 (loaded, obj is this view), -1 (failed or closed) and 2 (first landing). Teardown
     * nulls it right after sending -1, so a handler gets at most one -1 from this view unless
     * setHandler is called again.
     */
    Handler messageHandler          = null;
    LoadCallback landingListener    = null;
    /**
     * Set when the image bitmap or the web page has loaded; AutoCloseTask tears the view down only
     * while this is false.
     */
    public  boolean loaded          = false;
    /**
     * Shared by all three click paths, so message 2 goes out at most once per view.
     */
    boolean requestSent             = false;

    public String getBgColor() {
        if(this.adData != null)
            return this.adData.backgroundColor;
        return null;
    }

    // Overriding Method
    @Override
    protected void onAttachedToWindow() {

        try {
            // The impression GET is sent again on every attach to a window, including a re-attach
            // of the same view; failures are ignored, so attaching never throws from here.
            if(this.adData != null && this.adData.impressionUrl != null) {
                HttpTask imTask = new HttpTask();
                imTask.execute(this.adData.impressionUrl, null, HttpTask.HttpMethod.GET);
            }
        }catch(Exception e) {}

        super.onAttachedToWindow();
    }

    //Public Method
    public AdView(Context context, String medKey) {
        // Creates no child views; the image, WebView and icon fields start out null.
        super(context);
        this.adKey = medKey;
    }
    public void setHandler(Handler handler) {
        this.messageHandler = handler;
    }
    public void setInAppLandingListener(LoadCallback listener) { this.landingListener = listener; }
    /**
     * Does nothing while adIcon is null; GONE also gives up the icon's layout space.
     */
    public void setVisibleAdIcon(boolean isShow) { if(adIcon != null) adIcon.setVisibility(isShow ? View.VISIBLE : View.GONE); }

    // Public Internal Class
    public static final class ImageLoadListener implements ImageLoadingListener {

        /**
         * Universal Image Loader callbacks for adView's image: a non-null bitmap marks the ad
         * loaded, while a cancel, a null bitmap or a failure each run the full teardown.
         */
        final AdView adView;

        public ImageLoadListener(final AdView adView) {
            this.adView = adView;
        }

        @Override
        public final void onLoadingStarted(String s, View view) {}

        @Override
        public final void onLoadingCancelled(String s, View view) {

            AdLogger.getInstance().logDebug(this.getClass(), "onLoadingCancelled - imagUri : " + s);

            // Reports -1 once, then nulls the handler so later callbacks for this view send
            // nothing more.
            if(this.adView.messageHandler != null)
                this.adView.messageHandler.sendMessage(Message.obtain(this.adView.messageHandler, -1));
            this.adView.messageHandler = null;

            // Pending timeout work is discarded and the handler is dropped, so no timed action
            // runs on a torn-down view.
            if(this.adView.timeoutHandler != null) {
                this.adView.timeoutHandler.removeCallbacksAndMessages(null);
                this.adView.timeoutHandler = null;
            }

            // Errors from cancelling or destroying are ignored, so the field clearing and
            // removeAllViews below still run.
            try {
                if(this.adView.image != null) {
                    AdPlatform.getInstance().cancelImage(this.adView.image);
                    AdPlatform.getInstance().destroyView(this.adView.image);
                }

                if(this.adView.webView != null) {
                    this.adView.webView.stopLoading();
                    AdPlatform.getInstance().destroyView(this.adView.webView);
                }

            } catch(Exception e) {}
            // Nulling the fields makes any later teardown skip these views instead of destroying
            // them a second time.
            if(this.adView.image != null) {
                this.adView.image.clearFocus();
                this.adView.image = null;
            }

            if(this.adView.webView != null) {
                this.adView.webView.clearFocus();
                this.adView.webView = null;
            }

            // Removes every child, including adIcon, which stays referenced in its field.
            this.adView.removeAllViews();
        }

        @Override
        public final void onLoadingComplete(String s, View view, Bitmap bitmap) {

            AdLogger.getInstance().logDebug(this.getClass(), "onLoadingComplete - imagUri : " + s + ", loadedImage : " + bitmap);

            // A non-null bitmap is the only success case; the handler is kept so that a later
            // click can still send 2.
            if(bitmap != null) {
                this.adView.loaded = true;
                if(this.adView.messageHandler != null)
                    this.adView.messageHandler.sendMessage(Message.obtain(this.adView.messageHandler, 1, this.adView));
            } else {

                // A completed load that produced no bitmap is treated like a failure.
                if(this.adView.messageHandler != null)
                    this.adView.messageHandler.sendMessage(Message.obtain(this.adView.messageHandler, -1));
                this.adView.messageHandler = null;

                if(this.adView.timeoutHandler != null) {
                    this.adView.timeoutHandler.removeCallbacksAndMessages(null);
                    this.adView.timeoutHandler = null;
                }

                try {
                    if(this.adView.image != null) {
                        AdPlatform.getInstance().cancelImage(this.adView.image);
                        AdPlatform.getInstance().destroyView(this.adView.image);
                    }

                    if(this.adView.webView != null) {
                        this.adView.webView.stopLoading();
                        AdPlatform.getInstance().destroyView(this.adView.webView);
                    }

                } catch(Exception e) {}
                if(this.adView.image != null) {
                    this.adView.image.clearFocus();
                    this.adView.image = null;
                }

                if(this.adView.webView != null) {
                    this.adView.webView.clearFocus();
                    this.adView.webView = null;
                }

                this.adView.removeAllViews();
            }
        }

        @Override
        public final void onLoadingFailed(String s, View view, FailReason failReason) {

            // The failure type is only logged; every type gets the same teardown.
            AdLogger.getInstance().logDebug(this.getClass(), "onLoadingFailed - imagUri : " + s + ", failReason : " + failReason.getType());

            if(this.adView.messageHandler != null)
                this.adView.messageHandler.sendMessage(Message.obtain(this.adView.messageHandler, -1));
            this.adView.messageHandler = null;

            if(this.adView.timeoutHandler != null) {
                this.adView.timeoutHandler.removeCallbacksAndMessages(null);
                this.adView.timeoutHandler = null;
            }

            try {
                if(this.adView.image != null) {
                    AdPlatform.getInstance().cancelImage(this.adView.image);
                    AdPlatform.getInstance().destroyView(this.adView.image);
                }

                if(this.adView.webView != null) {
                    this.adView.webView.stopLoading();
                    AdPlatform.getInstance().destroyView(this.adView.webView);
                }

            } catch(Exception e) {}
            if(this.adView.image != null) {
                this.adView.image.clearFocus();
                this.adView.image = null;
            }

            if(this.adView.webView != null) {
                this.adView.webView.clearFocus();
                this.adView.webView = null;
            }

            this.adView.removeAllViews();
        }

    }

    /**
     * 로딩되지 않은 광고 정리
     */
    public static final class AutoCloseTask implements Runnable {

        final AdView adView;

        public AutoCloseTask(AdView adView) {
            this.adView = adView;
        }

        @Override
        public final void run() {

            // A loaded view is left alone; otherwise the same teardown as a failed image load runs
            // and -1 is sent.
            if(!this.adView.loaded) {

                if(this.adView.messageHandler != null)
                    this.adView.messageHandler.sendMessage(Message.obtain(this.adView.messageHandler, -1));
                this.adView.messageHandler = null;

                if(this.adView.timeoutHandler != null) {
                    this.adView.timeoutHandler.removeCallbacksAndMessages(null);
                    this.adView.timeoutHandler = null;
                }

                try {
                    if(this.adView.image != null) {
                        AdPlatform.getInstance().cancelImage(this.adView.image);
                        AdPlatform.getInstance().destroyView(this.adView.image);
                    }

                    if(this.adView.webView != null) {
                        this.adView.webView.stopLoading();
                        AdPlatform.getInstance().destroyView(this.adView.webView);
                    }

                } catch(Exception e) {}
                if(this.adView.image != null) {
                    this.adView.image.clearFocus();
                    this.adView.image = null;
                }

                if(this.adView.webView != null) {
                    this.adView.webView.clearFocus();
                    this.adView.webView = null;
                }

                this.adView.removeAllViews();
            }

        }
    }

    /**
     * Inner class, so it works directly on the enclosing view's fields; it marks page loads and
     * turns every navigation into a landing.
     */
    public final class AdWebViewClient extends WebViewClient {

        @Override
        public final void onPageFinished(WebView webView, String url) {

            AdLogger.getInstance().logDebug(this.getClass(), "[onPageFinished] url:" + url);
            // There is no guard here, so each onPageFinished call sends another 1 to the handler.
            AdView.this.loaded = true;
            if(AdView.this.messageHandler != null)
                AdView.this.messageHandler.sendMessage(Message.obtain(AdView.this.messageHandler, 1, AdView.this));
        }

        /**
         * Returning true keeps all navigation out of the ad WebView. The URL goes to
         * landingListener if set, or to openInBrowser.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            AdLogger.getInstance().logInfo(this.getClass(), "[shouldOverrideUrlLoading] url:" + url);

            try {
                // Stops the load the navigation started before the URL is handed on.
                if(view != null) view.stopLoading();

                if(AdView.this.landingListener != null) {

                    try {
                        // A null or empty result from buildUrl falls back to the raw URL. An
                        // exception passes null to the listener.
                        String targetUrl = AdPlatform.getInstance().buildUrl(getContext(), url, adKey, 1, 2, 1);

                        if (targetUrl != null && !targetUrl.equals("")) {
                            AdView.this.landingListener.onLoaded(targetUrl);
                        } else {
                            AdView.this.landingListener.onLoaded(url);
                        }
                    } catch(Exception e) {
                        if(AdView.this.landingListener != null)
                            AdView.this.landingListener.onLoaded(null);
                    }

                } else {
                    AdPlatform.getInstance().openInBrowser(getContext(), url, adKey, 1, 2, 1);
                }

                // The flag is set before sending, so a later navigation, popup or image click
                // sends no further 2.
                if(AdView.this.messageHandler != null && !AdView.this.requestSent) {
                    AdView.this.requestSent = true;
                    AdView.this.messageHandler.sendMessage(Message.obtain(AdView.this.messageHandler, 2));
                }
            } catch(Exception e) {}
            // Still returns true after a swallowed exception, so the WebView never loads the URL
            // itself.
            return true;
        }

    }

    public static final class PopupChromeClient extends WebChromeClient {

        /**
         * Handles pages that open new windows: instead of showing a second WebView, it catches the
         * first URL the new window starts and treats it as a landing.
         */
        final AdView adView;

        public PopupChromeClient(final AdView adView) {
            this.adView = adView;
        }

        @Override
        public final boolean onCreateWindow(WebView wv, boolean d, boolean u, Message m) {

            // A throwaway WebView is handed back as the new window, so the parent's request
            // completes and its URL arrives in onPageStarted below.
            WebView tempWebView = new WebView(this.adView.getContext());
            tempWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    AdLogger.getInstance().logDebug(this.getClass(), "onPageStarted - url:" + url);
                    try {
                        if(view != null) {
                            // Stopping first keeps the popup from loading the page; destroy is
                            // posted to the main thread's queue, so it runs after this callback
                            // returns rather than inside it.
                            view.stopLoading();
                            // The popup is never shown, so it is destroyed once its URL is taken.
                            final WebView popup = view;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    popup.destroy();
                                }
                            });
                        }

                        // Uses the same routing as the main WebView's shouldOverrideUrlLoading,
                        // applied to the popup's first URL.
                        if(adView.landingListener != null) {

                            try {
                                String targetUrl = AdPlatform.getInstance().buildUrl(adView.getContext(), url, adView.adKey, 1, 2, 1);

                                if (targetUrl != null && !targetUrl.equals("")) {
                                    adView.landingListener.onLoaded(targetUrl);
                                } else {
                                    adView.landingListener.onLoaded(url);
                                }
                            } catch(Exception e) {
                                if(adView.landingListener != null)
                                    adView.landingListener.onLoaded(null);
                            }

                        } else {
                            AdPlatform.getInstance().openInBrowser(adView.getContext(), url, adView.adKey, 1, 2, 1);
                        }

                        // Shares requestSent with the other click paths, so 2 is sent at most once
                        // per view.
                        if(adView.messageHandler != null && !adView.requestSent) {
                            adView.requestSent = true;
                            adView.messageHandler.sendMessage(Message.obtain(adView.messageHandler, 2));
                        }
                    } catch(Exception e) {}
                }

            });
            ((WebView.WebViewTransport)m.obj).setWebView(tempWebView);
            // Sending the transport message tells the parent WebView the new window is ready, and
            // returning true confirms that one was created.
            m.sendToTarget();
            return true;
        }
    }

    public static final class AdClickListener implements OnClickListener {

        /**
         * Click handler for the image path. adData must be set before a click, because its
         * clickUrl is read first and a null adData throws.
         */
        final AdView adView;

        public AdClickListener(final AdView adView) {
            this.adView = adView;
        }

        @Override
        public final void onClick(View view) {

            String landingUrl = this.adView.adData.clickUrl;

            if(this.adView.landingListener != null) {

                try {
                    // A null or empty buildUrl result falls back to clickUrl; an exception passes
                    // null to the listener.
                    String targetUrl = AdPlatform.getInstance().buildUrl(this.adView.getContext(), landingUrl, this.adView.adKey, 1, 2, 1);

                    if (targetUrl != null && !targetUrl.equals("")) {
                        this.adView.landingListener.onLoaded(targetUrl);
                    } else {
                        this.adView.landingListener.onLoaded(landingUrl);
                    }
                } catch(Exception e) {
                    if(this.adView.landingListener != null)
                        this.adView.landingListener.onLoaded(null);
                }

            } else {
                AdPlatform.getInstance().openInBrowser(this.adView.getContext(), landingUrl, this.adView.adKey, 1, 2, 1);
            }

            // Sent after routing, and only on the first landing from any of the three click paths.
            if(this.adView.messageHandler != null && !this.adView.requestSent)
            {
                this.adView.requestSent = true;
                this.adView.messageHandler.sendMessage(Message.obtain(this.adView.messageHandler, 2));
            }

        }

    }
}
