/*
 * Handles the WebView's chrome events for pop-up windows and fullscreen custom views.
 * onCreateWindow builds a child WebView over the page and hands it back through the transport
 * message. It gives that child a client that either loads allowed hosts in the pop-up or removes
 * it and passes the link to an outside app. onShowCustomView and onHideCustomView work as a pair:
 * the first stores the view, its callback and the requested orientation and adds a black container
 * to the decor view, and the second undoes each step. This one instance is set as the chrome
 * client of every pop-up, so lastUrl and the custom-view fields are shared by all of them.
 */
package com.quadera.smartview.donga;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class BrowserChromeClient extends WebChromeClient {
    /**
     * Non-null exactly while a custom view is shown. onShowCustomView uses it to refuse a second
     * view, and onHideCustomView uses it to ignore a hide when nothing is shown.
     */
    private View customView;
    /**
     * Requested orientation saved by onShowCustomView before it forces landscape, and put back by
     * onHideCustomView.
     */
    private int originalOrientation;

    private FrameLayout fullscreenContainer;
    private WebView webView;
    private CustomViewCallback customViewCallback;
    private Activity activity = null;
    WebViewHelper utils = new WebViewHelper();
    /**
     * URL last handled by a pop-up's shouldOverrideUrlLoading. A request for the same URL again
     * returns false, which lets the WebView load it itself.
     */
    private String lastUrl = "";

    public BrowserChromeClient(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Case-insensitive match on the bare domain or any subdomain, so "M.DONGA.COM" matches while
     * "xdonga.com" fails, because the suffix test needs the leading dot. It uses getHost, so
     * unlike the callers' getAuthority compares, a port does not affect it.
     */
    private static boolean isDongaHost(Uri uri) {
        final String host = uri.getHost();
        return host != null && (host.equalsIgnoreCase("donga.com") || host.toLowerCase().endsWith(".donga.com"));
    }

    // Black container that swallows touches while a custom (fullscreen) view is shown
    private static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consuming every touch stops taps from reaching the WebView beneath while the
            // container covers the decor view.
            return true;
        }
    }

    /**
     * Both callers reach this only on API R or later, after checking SDK_INT.
     * setDecorFitsSystemWindows(false) lets content draw under the bars before the status bar is
     * shown or hidden through the insets controller.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private void setStatusBarVisible(boolean visible) {
        final Window window = activity.getWindow();
        window.setDecorFitsSystemWindows(false);
        final WindowInsetsController insetsController = window.getInsetsController();
        if (visible) {
            insetsController.show(WindowInsets.Type.statusBars());
        } else {
            insetsController.hide(WindowInsets.Type.statusBars());
        }
    }

    /**
     * Path for releases before R. The flag is changed on the window's attributes object and takes
     * effect only when that object is passed back to setAttributes at the end.
     */
    private void setFullscreen(boolean enabled) {
        final Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (enabled) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // onHideCustomView calls this before it clears customView, so on exit the custom view
            // is still set and gets its system UI flags reset.
            if (customView != null) {
                customView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        window.setAttributes(params);
    }

    /**
     * Pop-ups are children added to webView in onCreateWindow, so a closing window is detached
     * from there.
     */
    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        webView.removeView(window);
    }

    /**
     * Returning true tells the WebView that a window was created. The new view only starts
     * receiving content once it is placed in the WebViewTransport and the message is sent, which
     * happens after it has been added to webView.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        AppState.newWindowOpened = true;
        final WebView newWebView = new WebView(this.webView.getContext());
        WebViewHelper.configureSettings(newWebView.getSettings());
        newWebView.setWebChromeClient(this);
        newWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Places the pop-up at the parent's current scroll offset plus the parent's own Y, so it
        // covers the part of the page in view rather than the top.
        newWebView.setY(webView.getScrollY() + this.webView.getY());
        // Slides in over 300 ms from one parent width to the right to its final place.
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(300);
        newWebView.setAnimation(animation);

        activity.overridePendingTransition(R.xml.openweb, R.xml.noanimation);

        webView.addView(newWebView);
        // resultMsg.obj carries the transport that the WebView supplied, and sendToTarget delivers
        // the new view back through it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = String.valueOf(request.getUrl());
                Uri crackedURI = Uri.parse(url);
                String hostname = crackedURI.getAuthority();
                String path = crackedURI.getPath();
                String query = crackedURI.getQuery();

                WebViewHelper.log("ChromeClient URL =>" + url);
                WebViewHelper.log("ChromeClient hostname =>" + hostname);
                WebViewHelper.log("ChromeClient path =>" + path);
                WebViewHelper.log("ChromeClient query =>" + query);

                // A new URL is handled here, and returning true keeps the WebView from loading it.
                // A repeat of lastUrl falls through to false, so the pop-up loads it normally.
                if (!lastUrl.equals(url)) {
                    Intent extServiceIntent;
                    if (url.startsWith("system:")) {
                        webView.removeView(newWebView);

                        extServiceIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url.substring("system:".length()))
                        );
                        // If no app handles the link, the stack trace is only printed, and the
                        // pop-up is already gone either way.
                        try {
                            view.getContext().startActivity(extServiceIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Pop-ups stay open for donga hosts except ar.donga.com and for the listed
                        // sign-in hosts. Document and archive links on image.donga.com are sent
                        // outside. These are exact getAuthority compares, so a port or user-info
                        // in the URL prevents a match, and a link without a host goes outside.
                        if (hostname != null && !hostname.equals("ar.donga.com") && (
                                isDongaHost(crackedURI)
                                        || hostname.equals("twitter.com") || hostname.equals("api.twitter.com")
                                        || hostname.equals("m.facebook.com") || hostname.equals("www.facebook.com")
                                        || hostname.equals("nid.naver.com")
                                        || hostname.equals("appleid.apple.com")
                                ) && !(hostname.equals("image.donga.com") &&
                                (url.contains(".hwp")
                                        || url.contains(".doc")
                                        || url.contains(".docx")
                                        || url.contains(".xls")
                                        || url.contains(".xlsx")
                                        || url.contains(".pdf")
                                        || url.contains(".zip"))
                        )) {
                            // An allowed host loads inside the pop-up. A link such as
                            // image.donga.com/a.pdf fails the final test and goes to the else
                            // branch.
                            view.loadUrl(url);
                        } else {
                            // The pop-up is removed before the link is handed to an outside app.
                            webView.removeView(newWebView);
                            extServiceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                view.getContext().startActivity(extServiceIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Recorded after both branches, so asking for the same URL a second time
                    // reaches the false return.
                    lastUrl = url;

                    return true;
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Undoes onShowCustomView in order: shows the bars again, removes the container, clears the
     * fields, notifies the WebView through the callback, then restores orientation.
     */
    @Override
    public void onHideCustomView() {
        // With nothing shown, the container and callback may be null, so returning here avoids
        // touching them.
        if (this.customView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            setFullscreen(false);
        } else {
            setStatusBarVisible(true);
        }
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(this.fullscreenContainer);
        this.fullscreenContainer = null;
        this.customView = null;
        this.customViewCallback.onCustomViewHidden();
        activity.setRequestedOrientation(this.originalOrientation);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time. A second request is declined at once by telling
        // its callback that the view was hidden.
        if (this.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        this.originalOrientation = activity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        this.fullscreenContainer = new FullscreenContainer(activity);
        // An index of -1 appends at the end, so the container is the decor view's last child and
        // draws above the activity content.
        this.fullscreenContainer.addView(view, -1);
        decor.addView(this.fullscreenContainer, -1);
        this.customView = view;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            setFullscreen(true);
        } else {
            setStatusBarVisible(false);
        }
        this.customViewCallback = callback;
        // Forces reverse landscape whatever the shape of the content.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }
}
