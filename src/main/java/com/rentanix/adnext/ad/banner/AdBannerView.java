package com.rentanix.adnext.ad.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adnext.config.AdPlatform;
import com.rentanix.adnext.banner.view.BannerAdView;
import com.rentanix.adnext.download.AdLogger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;

/**
 * @class AdBannerView
 * @brief 배너 광고를 화면에 출력하기 위한 사용자 정의 뷰(Custom View)
 *
 * 이 클래스는 FrameLayout을 상속받아 광고 출력 전용 레이아웃을 정의하며
 * 내부에 WebView를 포함하여 광고 콘텐츠를 렌더링한다.
 * 내부 WebViewClient를 통해 광고 페이지 로드 완료와 URL 이동(클릭)을 처리한다.
 * 클릭 시에는 클릭 이벤트를 한 번만 전달하도록 리디렉션 플래그를 관리한다.
 */
@SuppressLint("ViewConstructor")
public class AdBannerView extends FrameLayout {	
	
	/**
	 * @brief 핸들러
	 *
	 * 자원 해제 시 대기 중인 콜백과 메시지가 제거된다.
	 */
	public Handler handler = null;
	
	/**
	 * @brief 컨텍스트
	 *
	 * 뷰 생성과 클릭 처리에 사용되는 안드로이드 컨텍스트 객체.
	 */
	public Context context = null;

	/**
	 * @brief 광고 중지 여부
	 *
	 * true일 경우 배경 이미지를 적용하지 않는다.
	 */
	public boolean hasBgColor = false;
		
	
    /**
     * @brief 배너 광고 객체
     *
     * 배너 광고의 상태 변화를 전달받는 객체
     */	
	BannerAdView callback;
	
    /**
     * @brief 미디어 키
     *
     * 클릭 처리 시 함께 전달되는 미디어 키
     */	
	String mediaKey;
	
    /**
     * @brief 웹뷰 참조
     *
     * 실제 광고를 표시하는 WebView의 약한 참조
     */	
	public WeakReference<WebView> webViewRef;


	/**
     * @brief 리디렉션 여부
     *
     * 클릭 이벤트가 이미 한 번 전달되었는지 체크하는 플래그
     */	
	boolean redirected = false;
	
    /**
     * @brief 가로 크기
     *
     * 광고 배너가 차지하는 가로 크기
     */	
	public int width = 0;
	/**
     * @brief 세로 크기
     *
     * 광고 배너가 차지하는 세로 크기
     */		
	public int height = 0;
		
	/**
	 * Only this constructor loads the tiled placeholder background. The sized constructor skips it
	 * and keeps the given width and height.
	 */
	public AdBannerView(BannerAdView viewer, Context context, String mediaKey) {
		super(context);
		this.context = context;
        this.callback = viewer;
        this.mediaKey = mediaKey;
        this.width = 0;
        this.height = 0;
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView placeholderLabel = new ImageView(this.context);
		placeholderLabel.setLayoutParams(params);
		
		// The returned instance is not used here. The call just runs before the static
		// loadImage.
		AdPlatform.getInstance();
		
		AdPlatform.loadImage("assets://adnext/adlib_banner_bg.png", placeholderLabel, new ImageLoadingListener() {
			
			@Override
			public final void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public final void onLoadingCancelled(String imageUri, View view) {
			}

			@Override
			public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
								
				// The image arrives asynchronously, so hasBgColor is checked when it lands, not when
				// it was requested.
				if (!hasBgColor) {
					BitmapDrawable target = new BitmapDrawable(getResources(),bitmap);
					// Tiling in both directions fills the banner whatever its size, without
					// scaling the bitmap.
					target.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					// setBackground exists only from API 16; older versions need
					// setBackgroundDrawable.
					if(Build.VERSION.SDK_INT<16) {
						setBackgroundDrawable(target);
					}
					else {
						setBackground(target);
					}
				}					
			}

			@SuppressWarnings("deprecation")
			@Override
			public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
        });
	}
	
    /**
     * @brief 생성자
     *
     * @param viewer       배너 광고 객체
     * @param context      안드로이드 컨텍스트
     * @param mediaKey     미디어 키
     * @param initialWidth 광고 뷰 가로 크기
     * @param initialHeight 광고 뷰 세로 크기
     */	
	public AdBannerView(BannerAdView viewer, Context context, String mediaKey, int initialWidth, int initialHeight) {
		super(context);
		this.context = context;
		this.callback = viewer;
        this.mediaKey = mediaKey;
        this.width = initialWidth;
        this.height = initialHeight;
	}
	
    /**
     * @brief 웹뷰 관련 리소스 해제
     *
     * 광고 관련 핸들러 및 WebView 자원을 정리하고
     * 내부 참조를 해제
     */		
	private final void releaseWebView() {
		// Pending handler work is dropped first, so no queued callback runs against a released web
		// view.
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		// Failures are swallowed so that clearing the reference and removing the views still
		// happen.
		try {
			if(webViewRef != null) {
				if(webViewRef.get() != null) {
					webViewRef.get().stopLoading();
					AdPlatform.getInstance().destroyView(webViewRef.get());
				}
			}
		} catch(Exception e) {
		}
		
	
		try {
			if(webViewRef != null) {
				webViewRef.clear();
				webViewRef = null;
			}
		} catch(Exception e) {
		}
		
		removeAllViews();			
	}
	
    /**
     * @brief 광고 뷰 제거 및 리스너 통보
     *
     * 광고 뷰 자원 해제 후 콜백의 tryNextAd() 호출
     */	
	public final void destroy() {
		// The view is released before tryNextAd, so the next ad starts with no handler or web view
		// left here. Repeated calls release only once, but each one reaches tryNextAd.
		releaseWebView();
		callback.tryNextAd();
	}
	
    /**
     * @brief 하위 클래스에서 재정의할 수 있는 빈 메서드
     */	
	public void onLoaded() {		
	}
	
    /**
     * @brief 리디렉션 상태 초기화
     *
     * 클릭 이벤트를 다시 전달할 수 있도록 리디렉션 플래그를 해제
     */	
	public void resetRedirect() {
		redirected = false;
	}
		
	@Override
	protected void onDetachedFromWindow() {
		// Detaching releases resources but, unlike destroy, does not ask for the next ad.
		releaseWebView();
		super.onDetachedFromWindow();
	}

    /**
     * @brief WebView 클라이언트
     *
     * 광고 배너 내부에서 로드되는 WebView의 상태 변화 및
     * URL 이동 동작을 제어하는 WebViewClient 클래스
     */	
	@SuppressLint("NewApi")
	public final class BannerWebClient extends WebViewClient {
		
		/**
		 * @brief 페이지 로드 완료 시
		 *
		 * WebPage 로드가 완료되었을 때 처리
		 * 광고 노출 여부 판단 및 콜백 호출 수행
		 *
		 * @param view WebView 객체
		 * @param url  로드된 URL
		 */		
		@Override
	    public final void onPageFinished(WebView view, String url) {
	    	
	    	AdLogger.getInstance().logDebug(BannerWebClient.class, "[onPageFinished] url:" + url);	 

	    	// Loading has finished, so queued handler work is cancelled and cannot act on this
	    	// banner afterwards.
	    	if(handler!=null){
	    		handler.removeCallbacksAndMessages(null);
	    		handler = null;
	    	}
	    		    	
			// The reference may already be empty, through garbage collection or releaseWebView;
			// either case ends in destroy.
			if(webViewRef != null && webViewRef.get() != null) {
				if(AdPlatform.getInstance().showOnly(AdBannerView.this, callback)) {
					webViewRef.get().setVisibility(VISIBLE);
					callback.refreshByAdType(1);
			    	callback.animateView(AdBannerView.this);	
				} else {
					destroy();
				}
			
			} else {			
				destroy();
			}
	    }
				
		/**
		 * @brief 페이지 이동 처리
		 *
		 * 광고 클릭 시 클릭 처리 및 클릭 이벤트 전달을 수행
		 *
		 * @param view WebView 객체
		 * @param url  클릭된 URL
		 * @return 무조건 true 반환 (URL 이동 차단)
		 */		
		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	AdLogger.getInstance().logDebug(BannerWebClient.class, "[shouldOverrideUrlLoading] url:" + url);

			// Navigation is stopped so the banner page stays loaded and the URL goes only to
			// openInBrowser.
			try {
				if(view!=null) {
					view.stopLoading();
				}
				
				if(AdPlatform.getInstance().openInBrowser(context, url, mediaKey, 1, 1, 1)) {
					// The click report (notifyClicked) fires once until resetRedirect. notifyListener fires on every
					// successful click.
					if(!redirected) {
						redirected = true;
						callback.notifyClicked();
					}
					callback.notifyListener();
				}
			} catch(Exception e) {
			}
			
			// Returns true even when openInBrowser fails or throws, so the WebView never loads the
			// URL itself.
			return true;
	    }

	}
			
}
