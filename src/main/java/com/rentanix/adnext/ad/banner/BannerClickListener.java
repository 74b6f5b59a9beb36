package com.rentanix.adnext.ad.banner;

import android.view.View;

import com.rentanix.adnext.config.AdPlatform;

/**
 * @class BannerClickListener
 * @brief 광고 배너 클릭 이벤트를 처리하는 클래스
 * <br>
 * 사용자가 광고 배너를 클릭할 경우 지정된 URL로 클릭 처리를 수행하고,
 * 처음 한 번만 클릭 이벤트를 전달한다.
 */
public final class BannerClickListener implements View.OnClickListener {
	/**
	 * @brief 광고 배너 객체
	 *
     * 클릭 이벤트를 처리하는 배너 광고 객체이다.
	 */		
    final AdBannerView banner;
	
	/**
	 * @brief 광고 클릭 시 처리할 URL
	 */		
    final String url;
	
	/**
	 * @brief BannerClickListener 생성자
	 *
	 * 광고 배너 객체와 클릭 시 처리할 URL을 받아 Listener를 초기화한다.
	 * 
	 * @param banner 광고 배너 객체
	 * @param url    클릭 시 처리할 URL
	 */
    public BannerClickListener(AdBannerView banner, String url) {
        this.banner = banner;
        this.url = url;
    }
    
	/**
	 * @brief 광고 배너 클릭 이벤트 처리 메서드
	 *
	 * 설정된 URL로 클릭 처리를 수행하고, 처리에 성공했으며 아직 전달되지 않았다면
	 * 클릭 이벤트를 전달한다.
	 *
	 * @param view 클릭된 뷰 객체
	 */		
	@Override
    public final void onClick(View view) {
		// Exceptions are swallowed so a failed click never escapes into the view's click dispatch.
		try {			
			// openInBrowser runs on every tap; redirected only gates the click report (notifyClicked). Unlike the web
			// client paths, notifyListener is not called here.
			if(AdPlatform.getInstance().openInBrowser(banner.context, url, banner.mediaKey, 1, 1, 1) && !banner.redirected) {
				banner.redirected = true;
				banner.callback.notifyClicked();
			}

		} catch (Exception e) {
		}
		
    }

}
