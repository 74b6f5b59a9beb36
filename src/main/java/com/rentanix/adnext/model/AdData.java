/*
 * Parses the "ad" object of a dynamic or exchange response into public fields. Each string stays
 * null when its key is missing or JSON null, and contentType comes from "type" or is inferred from
 * html.
 */
package com.rentanix.adnext.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class AdData
 * @brief 다이나믹/익스체인지 광고 응답 항목을 나타내는 클래스
 *
 * 응답의 data 객체에서 "ad" 항목(img, imp, clk, html, type, bgcolor)을 읽는다.
 */
public class AdData {

	/** 소재 종류 (1: 이미지, 0: HTML) */
	public int contentType;
	
	/** HTML 소재 */
	public String html;
	
	/** 이미지 URL (ad.img) */
	public String imageUrl;
	
	/** 노출 URL (ad.imp) */
	public String impressionUrl;
	
	/** 랜딩 URL (ad.clk) */
	public String clickUrl;
	
	/** 배경색 */
	public String backgroundColor;
	
	/**
	 * A missing "ad" object throws. Without a "type" key, an ad with no html counts as an image.
	 */
	public AdData(JSONObject data) throws JSONException {
		JSONObject ad = data.getJSONObject("ad");
		
		if (!ad.isNull("img"))
			imageUrl = ad.getString("img");
		
		if (!ad.isNull("imp"))
			impressionUrl = ad.getString("imp");
		
		if (!ad.isNull("clk"))
			clickUrl = ad.getString("clk");
		
		if (!ad.isNull("html"))
			html = ad.getString("html");
		
		if (!ad.isNull("bgcolor"))
			backgroundColor = ad.getString("bgcolor");
		
		// Example: no "type" and an html value gives 0, and neither gives 1. An explicit "type"
		// always wins; a value that is not a number throws JSONException.
		contentType = ad.isNull("type") ? (html == null ? 1 : 0) : ad.getInt("type");
	}
}
