package com.rentanix.adnext.model;

/**
 * @class DetailedRecord
 * @brief 상세 정보를 포함하는 데이터 항목을 나타내는 클래스
 *
 * 여러 문자열 항목과 정수 값을 추가로 가지는 데이터 항목이다.
 */
public class DetailedRecord extends AdResponse {

	/** 콘텐츠 카테고리 정보 */
	public String category;
	
	/** 썸네일 동영상 URL (contents.thumb) */
	public String thumbUrl;
	
	/** 본 동영상 URL (contents.main) */
	public String mainUrl;
	
	/** 다시보기 보고 URL (replay) */
	public String replayUrl;
	
	/** 재생 시간 보고 URL (time) */
	public String reportUrl;
	
	/** 노출/클릭 추적 URL (show) */
	public String clickTrackingUrl;
	
	/** 표시 우선순위(기본 0) */
	public int priority = 0;
	
	/** 동영상 파일 길이 (contents.length) */
	public int videoLength;
	
}
