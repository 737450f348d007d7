/*
 * Converts a coordinate string into address records through LocationAPI.geoToLocation. It delivers
 * them to a GeoToAddressRequestListener, tagged with the LocationMode given at construction. The
 * constructor builds one reply listener that parses the "geos" array into Geo objects and posts
 * the result through the YiweiboApp UI handler. Each request() call issues a new call at once,
 * whether or not an earlier one is still pending.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Geo;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 经纬度转换为地址
 * 
 */
public class GeoToAddressController {
	private final LocationAPI mInstance;
	private final RequestListener mListener;
	private final GeoToAddressRequestListener mGeoToAddressRequestListener;
	/**
	 * Fixed for the controller's lifetime and passed back unchanged with every result, so one
	 * listener can tell apart controllers built with different modes.
	 */
	private final LocationMode mLocationMode;

	/**
	 * Only carried through to the listener; nothing in this class branches on it.
	 */
	public enum LocationMode {
		LAST_KNOWN, NETWORK, GPS
	}

	public GeoToAddressController(Oauth2AccessToken accessToken,
			GeoToAddressRequestListener requestListener,
			LocationMode locationMode) {
		mInstance = new LocationAPI(accessToken);
		mGeoToAddressRequestListener = requestListener;
		mLocationMode = locationMode;
		mListener = new CommonRequestListener(mGeoToAddressRequestListener) {

			@Override
			public void onComplete(String response) {
				JsonReader jr = new JsonReader(new StringReader(response));
				final List<Geo> geoList = new ArrayList<Geo>();
				try {
					// Only the "geos" array is parsed, in reply order; other keys are skipped, and
					// a reply without it delivers an empty list.
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if ("geos".equals(name)) {
							jr.beginArray();
							while (jr.hasNext()) {
								geoList.add(Geo.parseGeo(jr));
							}
							jr.endArray();
						} else
							jr.skipValue();
					}
					jr.endObject();
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mGeoToAddressRequestListener.onComplete(geoList,
									mLocationMode);
						}
					});
				} catch (IOException e) {
					// A parse error is logged and reported as an I/O error.
					Log.e(GeoToAddressController.class.getSimpleName(),
							e.getMessage(), e);
					onIOException(e);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
						Log.e(GeoToAddressController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * 经纬度转换为地址
	 * 
	 * @param coordinates
	 *            经纬度串
	 */
	public void request(String coordinates) {
		// Returns at once; the result arrives later through mListener.
		mInstance.geoToLocation(coordinates, mListener);
	}

	public static abstract class GeoToAddressRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Receives the parsed list together with the mode this controller was built with.
		 */
		public abstract void onComplete(List<Geo> geoList, LocationMode locationMode);
	}
}
