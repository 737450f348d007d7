/*
 * Exchanges an OAuth2 authorization code for an access token through OAuth2API.getAccessToken. It
 * reports the token, its expiry and the user id to a GetAccessTokenRequestListener. The single
 * reply listener scans the top-level JSON object for those three keys and keeps each as a string.
 * It then posts them through the YiweiboApp UI handler, and any failure while reading becomes an
 * I/O error.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.util.JsonReader;
import com.umeng.common.Log;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;

/**
 * 获取授权码的access_token
 * 
 */
public class GetAccessTokenController {
	private final OAuth2API mInstance = new OAuth2API();
	private final RequestListener mListener;
	private final GetAccessTokenRequestListener mGetAccessTokenRequestListener;

	public GetAccessTokenController(GetAccessTokenRequestListener requestListener) {
		mGetAccessTokenRequestListener = requestListener;
		mListener = new CommonRequestListener(mGetAccessTokenRequestListener) {

			@Override
			public void onComplete(String response) {
				// Each value stays null if its key is absent, and null is passed on as is; a key
				// that appears twice keeps its last value.
				String access_token = null;
				String expires_in = null;
				String uidString = null;
				final JsonReader jr = new JsonReader(new StringReader(response));

				try {
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if ("access_token".equals(name)) {
							access_token = jr.nextString();
						} else if ("expires_in".equals(name)) {
							expires_in = jr.nextString();
						} else if ("uid".equals(name)) {
							uidString = jr.nextString();
						} else {
							// Unknown keys are skipped so the reply can carry extra fields without
							// breaking the parse.
							jr.skipValue();
						}
					}
					jr.endObject();

					// Copied into finals because the anonymous Runnable can only capture final
					// locals.
					final String atFinal = access_token;
					final String eiFinal = expires_in;
					final String uidFinal = uidString;
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mGetAccessTokenRequestListener.onComplete(atFinal,
									eiFinal, uidFinal);
						}
					});
				} catch (Exception e) {
					Log.e(GetAccessTokenController.class.getSimpleName(),
							e.getMessage(), e);
					// A reply that can't be read is reported as an I/O error.
					onIOException(new IOException(e));
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
						Log.e(GetAccessTokenController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * 获取授权码的access_token
	 * 
	 * @param code
	 *            调用authorize获得的code值
	 * @param redirect_uri
	 *            回调地址
	 */
	public void request(String code, String redirect_uri) {
		// Sends the code and redirect URI with the app credentials; the reply is handled by
		// mListener.
		mInstance.getAccessToken("YOUR_APP_KEY", "YOUR_APP_SECRET",
				code, redirect_uri, mListener);
	}

	public static abstract class GetAccessTokenRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * All three arguments are strings and any of them may be null when the reply lacked that
		 * key.
		 */
		public abstract void onComplete(String access_token, String expires_in,
				String uid);
	}

}
