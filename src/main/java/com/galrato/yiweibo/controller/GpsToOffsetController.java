/*
 * Converts a GPS coordinate into offset coordinates through LocationAPI.gpsToOffset. It reports
 * the resulting longitude and latitude as strings to a GpsToOffsetRequestListener. The reply
 * listener walks the "geos" array, reads the two fields from each entry, and posts them through
 * the YiweiboApp UI handler; parse errors become I/O errors. Only one pair reaches the listener,
 * even when the reply holds several entries.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;

/**
 * GPS坐标转换成偏移坐标
 * 
 */
public class GpsToOffsetController {
	private final LocationAPI mInstance;
	private final RequestListener mListener;
	private final GpsToOffsetRequestListener mRequestListener;

	public GpsToOffsetController(Oauth2AccessToken accessToken,
			GpsToOffsetRequestListener requestListener) {
		mInstance = new LocationAPI(accessToken);
		mRequestListener = requestListener;
		mListener = new CommonRequestListener(mRequestListener) {

			@Override
			public void onComplete(String response) {
				JsonReader jr = new JsonReader(new StringReader(response));
				// Both stay null when the reply has no geos entry or an entry lacks the field, and
				// the listener then receives null.
				String longitude = null;
				String latitude = null;
				try {
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if ("geos".equals(name)) {
							jr.beginArray();
							while (jr.hasNext()) {
								jr.beginObject();
								while (jr.hasNext()) {
									name = jr.nextName();
									// Each entry overwrites the earlier values, so with two
									// entries the listener gets the second entry's pair; if the
									// second lacks latitude, the first entry's latitude is kept
									// alongside the second's longitude.
									if ("longitude".equals(name)) {
										longitude = jr.nextString();
									} else if ("latitude".equals(name)) {
										latitude = jr.nextString();
									} else {
										jr.skipValue();
									}
								}
								jr.endObject();
							}
							jr.endArray();
						} else {
							jr.skipValue();
						}
					}
					jr.endObject();
					// Copied into finals because the anonymous Runnable can only capture final
					// locals.
					final String finalLongitude = longitude;
					final String finalLatitude = latitude;
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mRequestListener
									.onComplete(finalLongitude, finalLatitude);
						}
					});
				} catch (IOException e) {
					// A parse error is logged and reported as an I/O error.
					Log.e(GpsToOffsetController.class.getSimpleName(),
							e.getMessage(), e);
					onIOException(e);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
						Log.e(GpsToOffsetController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * GPS坐标转换成偏移坐标
	 * 
	 * @param coordinate
	 *            需要转换的坐标点
	 */
	public void request(String coordinate) {
		// Sends immediately; a request already in flight does not stop a new one.
		mInstance.gpsToOffset(coordinate, mListener);
	}

	public static abstract class GpsToOffsetRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Receives the coordinates as the strings read from the reply, possibly null.
		 */
		public abstract void onComplete(String longitude, String latitude);
	}
}
