/*
 * Looks up the numeric user id that belongs to an access token through AccountAPI.getUid and gives
 * it to a GetUidRequestListener as a long. The reply listener examines only the first key of the
 * top-level object and posts the id through the YiweiboApp UI handler. An empty reply object
 * yields DEFAULT_UID.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;

/**
 * 通过OAuth2的access_token获取用户的UID
 * 
 */
public class GetUidController {
	private final AccountAPI mInstance;
	private final RequestListener mListener;
	private final GetUidRequestListener mGetUidRequestListener;

	/**
	 * -1 marks that no uid was read; the listener receives it when the reply object is empty.
	 */
	private static final long DEFAULT_UID = -1;

	public GetUidController(Oauth2AccessToken accessToken,
			GetUidRequestListener requestListener) {
		mInstance = new AccountAPI(accessToken);
		mGetUidRequestListener = requestListener;
		mListener = new CommonRequestListener(mGetUidRequestListener) {
			@Override
			public void onComplete(String response) {
				JsonReader jsonReader = new JsonReader(new StringReader(
						response));
				try {
					long uid = DEFAULT_UID;
					jsonReader.beginObject();
					// Only the first member is examined; for example, a reply {"uid":12345}
					// delivers 12345.
					if (jsonReader.hasNext()) {
						String name = jsonReader.nextName();
						if (name.equals("uid"))
							uid = jsonReader.nextLong();
					}
					jsonReader.endObject();
					// Copied into a final so the posted Runnable can capture it.
					final long finalUid = uid;
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mGetUidRequestListener.onComplete(finalUid);
						}
					});
				} catch (IOException e) {
					// A parse error is logged and reported as an I/O error.
					Log.e(GetUidController.class.getSimpleName(),
							e.getMessage(), e);
					onIOException(e);
				} finally {
					try {
						jsonReader.close();
					} catch (IOException e) {
						Log.e(GetUidController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * Sends at once without any in-flight guard; the reply arrives through mListener.
	 */
	public void request() {
		mInstance.getUid(mListener);
	}

	public static abstract class GetUidRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Receives the parsed id, or DEFAULT_UID when none was read.
		 */
		public abstract void onComplete(long uid);
	}
}
