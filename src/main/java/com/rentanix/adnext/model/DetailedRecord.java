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
	
	/** 콘텐츠 제목 */	
	public String title;
	
	/** 콘텐츠 상세 설명 */
	public String description;
	
	/** 하단/부가 문구 */
	public String footer;
	
	/** 이미지 URL */
	public String imageUrl;
	
	/** 클릭 URL */
	public String clickUrl;
	
	/** 표시 우선순위(기본 0) */
	public int priority = 0;
	
	/** 높이 */
	public int height;
	
}
