package com.rentanix.adnext.request2;

import org.json.JSONObject;

/**
 * Gets one request's result; failures arrive as numeric codes.
 */
public interface AdListener {

    void onSuccess(JSONObject result);  // 광고 요청에 대한 성공시에 응답이 온다.
    void onError(int error);            // 광고 요청에 대한 실패시에 응답이 온다. [ response (int) - ErrorCode ]
}
