package com.rentanix.adnext.model;

/**
 * @class AdResponse
 * @brief 광고 응답 항목의 공통 정보를 나타내는 클래스
 *
 * DetailedRecord(동영상)와 SimpleRecord(이미지)가 공통으로 가지는 항목이다.
 * 값은 AdCache.parseAd 가 채운다.
 */
public class AdResponse {

	/** 광고 식별자 (xid) */
	public String xid;
	
	/** 노출 URL (imp) */
	public String impUrl;
	
	/** 랜딩 URL (clk) */
	public String clkUrl;
	
	/** 추가 노출 추적 URL */
	public String trackingUrl;
	
	/** 버튼 문구 (contents.btn) */
	public String buttonText;
	
	/** 아이콘 이미지 URL (contents.icon) */
	public String iconUrl;
	
	/** 제목 (contents.title) */
	public String headline;
	
	/** 부제목 (contents.subtitle) */
	public String subtitle;
	
	/** 설명 (contents.desc) */
	public String summary;
	
	/** 배너 이미지 URL (contents.banner) */
	public String bannerUrl;
	
	/** 배경색 (contents.bgcolor) */
	public String bgColor;
	
	/** 너비 (contents.width) */
	public int width;
	
	/** 이미지 높이 (contents.height) */
	public int imageHeight;
	
	/** 평점 */
	public float rating;
}
