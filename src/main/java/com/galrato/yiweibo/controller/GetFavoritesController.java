/*
 * Loads one page of the logged-in user's favorites through FavoritesAPI and hands the tweets they
 * contain to a GetFavoritesRequestListener. request(page) sends only when no earlier request is
 * still open, which the mInRequest flag tracks. The reply listener clears the flag after
 * delivering results on the UI handler, and also in its I/O and API error handlers. Each favorite
 * in the reply is an object whose "status" field holds the tweet, so parsing goes one level deeper
 * than a plain list.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.umeng.common.Log;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FavoritesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取当前登录用户的收藏列表
 * 
 */
public class GetFavoritesController {
	private final FavoritesAPI mInstance;
	private final RequestListener mListener;
	private final GetFavoritesRequestListener mGetFavoritesRequestListener;
	/**
	 * True from sending until the reply is handled; while true, request() calls are dropped rather
	 * than queued.
	 */
	private boolean mInRequest;

	public GetFavoritesController(Oauth2AccessToken accessToken,
			GetFavoritesRequestListener requestListener) {
		mInstance = new FavoritesAPI(accessToken);
		mGetFavoritesRequestListener = requestListener;
		mListener = new CommonRequestListener(mGetFavoritesRequestListener) {
			@Override
			public void onComplete(String response) {
				JsonReader jr = new JsonReader(new StringReader(response));
				final List<Tweet> tweetList = new ArrayList<Tweet>();
				try {
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if ("favorites".equals(name)) {
							jr.beginArray();
							while (jr.hasNext()) {
								// Each favorites entry wraps the tweet; only "status" is parsed
								// and the fields beside it are skipped, so an entry without a
								// status adds nothing to the list.
								jr.beginObject();
								while (jr.hasNext()) {
									name = jr.nextName();
									if ("status".equals(name)) {
										tweetList.add(Tweet.parseTweet(jr));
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
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mGetFavoritesRequestListener
									.onComplete(tweetList);
							// Cleared after the listener runs, so a request(page) made inside
							// onComplete is ignored.
							mInRequest = false;
						}
					});
				} catch (IOException e) {
					Log.e(GetFavoritesController.class.getSimpleName(),
							e.getMessage(), e);
					// A parse error is reported as an I/O error, which clears the flag.
					onIOException(e);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
						Log.d(GetFavoritesController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}

			@Override
			public void onIOException(IOException e) {
				mInRequest = false;
				super.onIOException(e);
			}

			@Override
			public void onError(WeiboException e) {
				mInRequest = false;
				super.onError(e);
			}
		};
	}

	/**
	 * 获取当前登录用户的收藏列表
	 * @param page
	 * 		返回结果的页码
	 */
	public void request(int page) {
		// A page asked for while another is pending is not remembered; the caller must ask again
		// after the result arrives.
		if (!mInRequest) {
			mInRequest = true;
			// Asks for 20 favorites on the given page.
			mInstance.favorites(20, page, mListener);
		}
	}

	public static abstract class GetFavoritesRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Receives the tweets in the order their favorites appeared in the reply.
		 */
		public abstract void onComplete(List<Tweet> tweetList);
	}

}
