/*
 * Sends every page a popup window starts to load to the browser: the load is stopped, the URL is
 * opened with the owning ad's id, and the owning view's click listener is told; exceptions are
 * ignored.
 */
package com.rentanix.adnext.nativeview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.download.AdLogger;

final class PopupPageClient extends WebViewClient {
	final ContentChromeClient chromeClient;
	PopupPageClient(ContentChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		AdLogger.getInstance().logDebug(PopupPageClient.class, "onPageStarted - url:" + url);
		try {
			if (view != null)
				view.stopLoading();
			AdPlatform.getInstance().openInBrowser(chromeClient.contentView.getContext(), url, chromeClient.contentView.adId, 1, 2, 1);
			if (chromeClient.contentView.clickListener != null) chromeClient.contentView.clickListener.onClick(chromeClient.contentView);
		} catch (Exception e) {
		}
	}
}
