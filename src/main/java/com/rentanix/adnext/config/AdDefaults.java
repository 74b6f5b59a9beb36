package com.rentanix.adnext.config;

/**
 * @class AdDefaults
 * @brief 광고 전반에 사용되는 기본 설정값을 정의한 클래스
 * <br>
 * 광고 전반에 사용되는 설정값과 초기화 API URL을 정의한다.
 */
public final class AdDefaults {

	/**
	 * The demo mode (0 normal, 1 demo) of each ad source; 0 until something assigns them.
	 */
	public static int nativeMode;
	
	public static int rewardMode;
	
	public static int exchangeMode;
	
	public static int gappingMode;
	
	/** 초기화 API 기본 URL */
	public static String initUrl = "https://api.adserver.example/ad/config/init";

	
	/**
	 * These values increase: 20, 40, 90, 150. The array is public and mutable, so every reader
	 * sees any change made to it.
	 */
	public static int[] retryDelaySeconds =  { 20, 40, 90, 150 };
		
}
