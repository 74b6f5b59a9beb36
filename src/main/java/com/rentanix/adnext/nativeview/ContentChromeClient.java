/*
 * Handles WebView chrome events for AdContentView: each new window gets a fresh WebView whose
 * PopupPageClient sends its page to the browser, and the spinner is hidden when page progress
 * reaches 100.
 */
package com.rentanix.adnext.nativeview;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ContentChromeClient extends WebChromeClient {
	final AdContentView contentView;
	ContentChromeClient(AdContentView contentView) {
		this.contentView = contentView;
	}
	@Override
	public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

		WebView nwv = new WebView(this.contentView.getContext());
		nwv.setWebViewClient(new PopupPageClient(this));

		// Handing the new WebView back through the message's transport and sending the message
		// lets the calling WebView load the popup into it.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(nwv);
		resultMsg.sendToTarget();
		return true;
	}
	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		if (newProgress == 100) {
			if (this.contentView.progressBar != null) this.contentView.progressBar.setVisibility(View.GONE);
		}
		super.onProgressChanged(view, newProgress);
	}
}
