package com.rentanix.adnext.ad.banner;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentanix.adnext.download.AdLogger;
import com.rentanix.adnext.config.AdPlatform;

/**
 * @class PopupChromeClient
 * @brief WebChromeClient 구현 클래스 (팝업 광고 제어)
 *
 * 광고 배너 내에서 '새 창 열기(window.open 등)'를 시도할 경우 발생하는 이벤트를 처리한다. 이 클래스는 광고 콘텐츠에서 팝업 창이 생성되는 것을 감지하고
 * 이를 별도의 WebView에서 광고 클릭 이벤트로 처리한다
 */
public final class PopupChromeClient extends WebChromeClient {
	/**
	 * @brief 광고 배너 뷰 객체
	 *
	 * 광고가 실행되는 AdBannerView 인스턴스로, 광고 콘텐츠와 관련된 이벤트를 처리하는 데 사용된다.
	 */		
    final AdBannerView banner;
	
	/**
	 * @brief PopupChromeClient 생성자
	 *
	 * AdBannerView 인스턴스를 전달받아 초기화한다. 전달받은 배너 뷰 객체는 팝업 이벤트의 클릭 처리에 사용된다.
	 * 
	 * @param bannerView 광고 배너를 나타내는 AdBannerView 객체
	 */	
	public PopupChromeClient(AdBannerView bannerView) {
        super();
        this.banner = bannerView;
    }
	
	/**
	 * @brief 새 창 생성 이벤트 처리 메서드
	 *
	 * 광고 콘텐츠 내에서 새 창이 열릴 경우, 별도의 WebView를 만들어 전달하고
	 * 그 WebView에서 페이지 로드가 시작되면 로드를 멈추고 광고 클릭으로 처리한다.
	 *
     * @param view WebView 객체
     * @param isDialog 새 창이 Dialog 형태로 열리는지 여부
     * @param isUserGesture 사용자 동작으로 인해 발생한 이벤트인지 여부
     * @param resultMsg 새 창에 대한 정보를 포함한 메시지 객체 (WebView.WebViewTransport 포함)
     * @return 항상 true
	 */		
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// This WebView is handed to the page as its new window. It exists only to capture the
		// first URL loaded in it.
		WebView webView = new WebView(banner.getContext());
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	
		    	AdLogger.getInstance().logDebug(getClass(), "onPageStarted - url:" + url);
		    	 
				// Loading is stopped at start, so the popup never renders; its URL is treated as a
				// click.
				try {
					if(view!=null) {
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
					
					if(AdPlatform.getInstance().openInBrowser(banner.context, url, banner.mediaKey, 1, 1, 1)) {
						// This shares the banner's redirected flag, so a click already counted by
						// another path is not reported again.
						if(!banner.redirected) {
				        	banner.redirected = true;
				        	banner.callback.notifyClicked();
						}
						banner.callback.notifyListener();
					}
				} catch(Exception e) {
					
				}
		    } 
			
			 
	    });
		
		// For onCreateWindow, obj is a WebView.WebViewTransport. Sending the message delivers the
		// new WebView to the page.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(webView);
		resultMsg.sendToTarget();
		return true;
    }
}
