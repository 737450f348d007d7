/*
 * Fetches pages of statuses for a topic through SearchAPI.topics, 20 per page. The response's
 * "statuses" array is parsed on the callback thread and the list is posted to the UI handler.
 * mInRequest allows one request at a time: it is set in request() and cleared after the UI
 * callback on success, or in onIOException/onError on failure.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.SearchAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索某一话题下的微博
 * 
 */
public class SearchTopicController {
	private final SearchAPI mInstance;
	private final RequestListener mListener;
	private final SearchTopicRequestListener mSearchTopicRequestListener;
	/**
	 * Set while a page is being fetched; request() ignores calls meanwhile.
	 */
	private boolean mInRequest;

	public SearchTopicController(Oauth2AccessToken accessToken,
			SearchTopicRequestListener requestListener) {
		mInstance = new SearchAPI(accessToken);
		mSearchTopicRequestListener = requestListener;
		mListener = new CommonRequestListener(mSearchTopicRequestListener) {
			@Override
			public void onComplete(String response) {
				JsonReader jr = new JsonReader(new StringReader(response));
				// Final so the posted Runnable can capture it.
				final List<Tweet> tweetList = new ArrayList<Tweet>();
				try {
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						// Every other top-level key is skipped, so key order does not matter.
						if ("statuses".equals(name)) {
							jr.beginArray();
							while (jr.hasNext()) {
								tweetList.add(Tweet.parseTweet(jr));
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
							mSearchTopicRequestListener.onComplete(tweetList);
							// Cleared only after the listener runs, so a request() made inside
							// onComplete is ignored.
							mInRequest = false;
						}
					});
				} catch (IOException e) {
					Log.e(SearchTopicController.class.getSimpleName(),
							e.getMessage(), e);
					// Reported as an I/O error, which clears the flag.
					onIOException(e);
				} finally {
					try {
						// Closing runs on both paths. A close failure is only logged.
						jr.close();
					} catch (IOException e) {
						Log.e(SearchTopicController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}

			@Override
			public void onIOException(IOException e) {
				// Clears the flag so the next request() can go out after a failure.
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
	 * 搜索某一话题下的微博
	 * @param q
	 * 		话题关键词, 不带#
	 * @param page
	 * 		返回结果的页码
	 */
	public void request(String q, int page) {
		// Worked example: request("x", 1) sets the flag and sends. request("x", 2) before any
		// response is dropped, not queued, so the caller must ask again afterwards.
		if (!mInRequest) {
			mInRequest = true;
			mInstance.topics(q, 20, page, mListener);
		}
	}

	public static abstract class SearchTopicRequestListener extends
			ControllerBaseRequestListener {
		public abstract void onComplete(List<Tweet> tweetList);
	}

}
