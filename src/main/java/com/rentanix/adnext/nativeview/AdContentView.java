/*
 * Shows one ad, either as an HTML page in a WebView or as a picture in an ImageView, chosen when
 * the ad JSON is accepted. acceptAd builds that view and a hidden spinner; onAdShown sizes the
 * view, shows the spinner and starts loading; onAdClosed, also run on detach, tears the views
 * down. Page links and popup windows (through PageViewClient, ContentChromeClient and
 * PopupPageClient) and image taps (through ContentClickListener) go to AdPlatform.openInBrowser
 * and then to the inherited clickListener. The spinner is hidden when the page finishes, when page
 * progress reaches 100, or when the image loads.
 */
package com.rentanix.adnext.nativeview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentanix.adnext.BaseAdLayout;
import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.model.AdData;
import com.rentanix.adnext.download.AdLogger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;

public class AdContentView extends BaseAdLayout {
/**
 * Passed to openInBrowser by this view and by its click and popup helpers.
 */
String adId = null;
/**
 * Parsed ad, read by ContentClickListener for the click URL, so it stays null until acceptAd runs.
 */
AdData adInfo;

private ImageView imageView;
private WebView webView;
ProgressBar progressBar = null;
/**
 * HTML kept from acceptAd so onAdShown can load it later.
 */
private String htmlBody = null;

public AdContentView(Context context, String adId) {
	super(context);
	this.adId = adId;
}

/**
 * Builds one content view and a spinner from the ad JSON, and returns false on any exception,
 * including a non-JSONObject argument or a bad background colour string. It must run before
 * onAdShown, which expects these views to exist.
 */
@Override
public final boolean acceptAd(Object ad) {
	try {
		adInfo = new AdData((JSONObject) ad);

		// Content type 0 builds a WebView for the HTML; any other value builds an ImageView.
		if (adInfo.contentType == 0) {
			htmlBody = adInfo.html;

			WebView web = new WebView(getContext());
			FrameLayout.LayoutParams lp = null;
			// Splash mode fills the parent; other modes use the inherited pixel size, centred.
			if (layoutMode == LAYOUTMODE_SPLASH) {
				lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				lp = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
			}
			lp.gravity = Gravity.CENTER;
			web.setLayoutParams(lp);
			web.setBackgroundColor(Color.BLACK);

			// Software layer only where setLayerType exists, API 11 and up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			web.setVerticalScrollBarEnabled(false);
			web.setHorizontalScrollBarEnabled(false);
			web.getSettings().setLoadWithOverviewMode(true);
			web.getSettings().setUseWideViewPort(true);
			web.getSettings().setJavaScriptEnabled(true);
			// Lets pages open new windows, which reaches ContentChromeClient.onCreateWindow.
			web.getSettings().setSupportMultipleWindows(true);
			if (Build.VERSION.SDK_INT >= 21) {
				web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			web.getSettings().setDefaultTextEncodingName("utf-8");

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			}

			// These two setters exist only from API 16.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				web.getSettings().setAllowUniversalAccessFromFileURLs(false);
				web.getSettings().setAllowFileAccessFromFileURLs(false);
			}

			web.setWebViewClient(new PageViewClient());
			web.setWebChromeClient(new ContentChromeClient(this));
			webView = web;

			addView(web);
		} else {
			ImageView image = new ImageView(getContext());
			FrameLayout.LayoutParams lp = null;
			if (layoutMode == LAYOUTMODE_SPLASH) {
				lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				lp = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
			}
			lp.gravity = Gravity.CENTER;
			image.setLayoutParams(lp);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setBackgroundColor(Color.BLACK);
			// A colour from the ad replaces the black default; parseColor throws on an unparseable
			// value, which makes acceptAd return false.
			if (adInfo.backgroundColor != null) {
				image.setBackgroundColor(Color.parseColor(adInfo.backgroundColor));
			}

			image.setOnClickListener(new ContentClickListener(this));
			imageView = image;

			addView(image);
		}

		// Added after the content view so the FrameLayout draws it on top; it stays invisible
		// until onAdShown.
		progressBar = new ProgressBar(context);
		FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		spinnerParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(spinnerParams);
		progressBar.setVisibility(View.INVISIBLE);
		addView(progressBar);

		return true;
	} catch (Exception e) {
	}
	return false;
}

@Override
protected void onLayout(boolean changed, int l, int t, int r, int b) {
	super.onLayout(changed, l, t, r, b);
}

/**
 * After refreshLayout, re-applies the current pixel size unless in splash mode, which keeps
 * MATCH_PARENT, shows the spinner and starts the load. Only the branch for the view acceptAd
 * created runs.
 */
@Override
public final void onAdShown() {
	refreshLayout();
	if (webView != null) {
		if (layoutMode != LAYOUTMODE_SPLASH) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.width = pixelWidth;
			layoutParams.height = pixelHeight;
			layoutParams.gravity = Gravity.CENTER;
			webView.setLayoutParams(layoutParams);
		}
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		// Empty base URL with the stored HTML; the spinner is hidden later by onPageFinished or by
		// progress reaching 100.
		webView.loadDataWithBaseURL("", htmlBody, "text/html","utf-8", null);
	}
	if (imageView != null) {
		if (layoutMode != LAYOUTMODE_SPLASH) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
			layoutParams.width = pixelWidth;
			layoutParams.height = pixelHeight;
			layoutParams.gravity = Gravity.CENTER;
			imageView.setLayoutParams(layoutParams);
		}
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		// expanded becomes true only when the bitmap arrives, and only that path hides the
		// spinner.
		AdPlatform.loadImage(adInfo.imageUrl, imageView, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				expanded = false;
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				expanded = false;
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				expanded = true;
				if (progressBar != null) progressBar.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason reason) {
				expanded = false;
				AdLogger.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + reason.getType() );
			}
		});
	}
}

/**
 * Stops and destroys whichever content view exists and clears its field, so a second call skips
 * it; exceptions there are ignored before the spinner is destroyed.
 */
@Override
public final void onAdClosed() {
	try {
		if (webView != null) {
			webView.stopLoading();
			AdPlatform.getInstance().destroyView(webView);
			webView = null;
		}
		if (imageView != null) {
			AdPlatform.getInstance().cancelImage(imageView);
			AdPlatform.getInstance().destroyView(imageView);
			imageView = null;
		}
	} catch (Exception e) {
	}
	AdPlatform.getInstance().destroyView(progressBar);
}

@Override
protected void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
}

/**
 * Detaching from the window releases the views the same way closing the ad does.
 */
@Override
protected void onDetachedFromWindow() {
	onAdClosed();
	super.onDetachedFromWindow();
}

/**
 * Sends every link the page follows to AdPlatform.openInBrowser and reports it as a click.
 */
final class PageViewClient extends WebViewClient {
	/**
	 * Returns true so the WebView never loads the link itself: loading is stopped, the URL goes to
	 * openInBrowser with this ad's id, and a click is reported. Exceptions are swallowed and true
	 * is still returned.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AdLogger.getInstance().logInfo(PageViewClient.class, "[shouldOverrideUrlLoading] url:" + url);
		try {
			if (view != null) view.stopLoading();
			AdPlatform.getInstance().openInBrowser(context, url, adId, 1, 2, 1);
			if(clickListener!=null) clickListener.onClick(AdContentView.this);
		} catch (Exception e) {
		}
		return true;
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		AdLogger.getInstance().logDebug(PageViewClient.class, "[onPageFinished] url:" + url);
		if (progressBar != null) progressBar.setVisibility(View.GONE);
	}
}
}
