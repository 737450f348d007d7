/*
 * Exchanges an authorization code for an access token by sending the four OAuth2 fields to
 * oauth2/access_token. The raw response goes to the caller's listener unparsed.
 */
package com.galrato.yiweibo.controller;

import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * OAuth2 授权接口. The token exchange needs no access token.
 */
public class OAuth2API extends WeiboAPI {

	public OAuth2API() {
		super(null);
	}

	/**
	 * 用授权码换取access_token
	 */
	public void getAccessToken(String appKey, String appSecret, String code,
			String redirectUri, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", appKey);
		params.put("client_secret", appSecret);
		params.put("code", code);
		params.put("redirect_uri", redirectUri);
		// All four values are sent exactly as given, with no checks for null or empty.
		request("oauth2/access_token", params, listener);
	}
}
