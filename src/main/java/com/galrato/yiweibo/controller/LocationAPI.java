/*
 * Wraps two location endpoints of the Weibo API. Each sends one "coordinate" parameter built by
 * coordinateParams and hands the raw response to the caller's listener, without parsing it.
 */
package com.galrato.yiweibo.controller;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 位置服务接口. Coordinates are "经度,纬度" strings (Utils.convertLocationToString).
 */
public class LocationAPI extends WeiboAPI {

	public LocationAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * 根据地理信息坐标返回实际地址
	 */
	public void geoToLocation(String coordinate, RequestListener listener) {
		request("location/geo/geo_to_address", coordinateParams(coordinate), listener);
	}

	/**
	 * 根据GPS坐标获取偏移后的坐标
	 */
	public void gpsToOffset(String coordinate, RequestListener listener) {
		request("location/geo/gps_to_offset", coordinateParams(coordinate), listener);
	}

	private static Map<String, String> coordinateParams(String coordinate) {
		// A new map on every call, so concurrent requests never share parameters.
		Map<String, String> params = new HashMap<String, String>();
		params.put("coordinate", coordinate);
		return params;
	}
}
