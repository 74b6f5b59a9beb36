package com.rentanix.adnext.ad.banner;

import android.view.View;

import com.rentanix.adnext.download.AdLogger;

/**
 * @class LoadTimeoutTask
 * @brief 광고 배너 로딩 타임아웃을 처리하는 클래스
 * <br>
 * 실행 시점까지 광고 웹뷰가 표시되지 않았으면 로그를 남기고 광고 배너를 제거한다.
 */
public final class LoadTimeoutTask implements Runnable {
	/**
	 * @brief 광고 배너 객체
	 *
     * 타임아웃을 처리할 대상 광고 배너를 나타내는 객체이다.
	 */	
    final AdBannerView banner;

 /**
  * @brief LoadTimeoutTask 생성자
  *
  * @param banner 광고 배너 객체
  */	
    public LoadTimeoutTask(AdBannerView banner) {
        this.banner = banner;
    }
    
    /**
     * @brief 타임아웃 발생 시 실행되는 메서드
     *
     * 웹뷰가 없거나 보이지 않는 상태이면 로그를 기록하고 광고 배너를 제거한다.
     */	
	@Override
    public final void run() {           
        // Only a visible web view counts as loaded. The checks short-circuit, so get() is read
        // only on a live reference.
        if(banner.webViewRef == null || 
        		banner.webViewRef.get() == null || 
        		banner.webViewRef.get().getVisibility() != View.VISIBLE) {			        		
        	AdLogger.getInstance().logDebug(LoadTimeoutTask.class,  ("Webview loading time is delayed."));	        	
        	// A banner already released also matches here, because its reference is null, so
        	// destroy and tryNextAd run again.
        	banner.destroy();
        }
    }

}
