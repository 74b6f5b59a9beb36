package com.rentanix.adnext.model;

/**
 * @class SimpleRecord
 * @brief 간단한 데이터 항목을 나타내는 클래스
 *
 * 본 이미지 URL 하나만 추가로 가지는 데이터 항목이다.
 */
public class SimpleRecord extends AdResponse {

	/** 본 이미지 URL (contents.main) */
	public String mainUrl;
}
