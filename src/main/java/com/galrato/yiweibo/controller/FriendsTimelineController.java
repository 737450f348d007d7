/*
 * Fetches the timeline of the logged-in user and the users they follow through StatusesAPI and
 * hands the parsed tweets to a FriendsTimelineRequestListener. request() or forceRequest() starts
 * a call. The single listener built in the constructor parses the JSON reply into Tweet objects
 * and posts the result through the handler from YiweiboApp.getUIHandler(). An AtomicInteger shared
 * by the caller and the reply callbacks holds back overlapping unforced requests. Every completion
 * path must decrement it, or later unforced calls are ignored for good.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 获取当前登录用户及其所关注用户的最新微博
 * 
 */
public class FriendsTimelineController {
	private final StatusesAPI mInstance;
	private final RequestListener mListener;
	private final FriendsTimelineRequestListener mFriendsTimelineRequestListener;
	/**
	 * Counts requests sent but not yet finished. request() sends only while it is zero, unless
	 * forced. The success, IO-error (parse failures included) and API-error paths each decrement it.
	 */
	private AtomicInteger mRequestInProgressCount = new AtomicInteger(0);

	public FriendsTimelineController(Oauth2AccessToken accessToken,
			FriendsTimelineRequestListener requestListener) {
		mInstance = new StatusesAPI(accessToken);
		mFriendsTimelineRequestListener = requestListener;
		// One listener object serves every call to friendsTimeline, so all replies update the same
		// counter.
		mListener = new CommonRequestListener(mFriendsTimelineRequestListener) {

			@Override
			public void onComplete(String response) {
				JsonReader jr = new JsonReader(new StringReader(response));
				final List<Tweet> tweetList = new ArrayList<Tweet>();
				try {
					// Walks the top-level object and parses only the "statuses" array, keeping
					// tweets in reply order and skipping every other key; a reply without
					// "statuses" yields an empty list.
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if ("statuses".equals(name)) {
							jr.beginArray();
							while (jr.hasNext()) {
								tweetList.add(Tweet.parseTweet(jr));
							}
							jr.endArray();
						} else
							jr.skipValue();
					}
					jr.endObject();
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mFriendsTimelineRequestListener
									.onComplete(tweetList);
							// The count is released only after the UI listener has run, so an
							// unforced request() made from inside onComplete still sees a nonzero
							// count and is dropped.
							mRequestInProgressCount.decrementAndGet();
						}
					});
				} catch (Exception e) {
					// A reply that can't be read, whatever the parser throws, is reported as an
					// I/O error; onIOException releases the count.
					Log.e(FriendsTimelineController.class.getSimpleName(),
							e.getMessage(), e);
					onIOException(new IOException(e));
				} finally {
					try {
						// The reader is closed on both outcomes; a close failure is only logged
						// and does not touch the count.
						jr.close();
					} catch (IOException e) {
						Log.e(FriendsTimelineController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}

			@Override
			public void onIOException(IOException e) {
				// The count is decremented before delegating to the base handler.
				mRequestInProgressCount.decrementAndGet();
				super.onIOException(e);
			}

			@Override
			public void onError(WeiboException e) {
				mRequestInProgressCount.decrementAndGet();
				super.onError(e);
			}
		};
	}

	/**
	 * 获取当前登录用户及其所关注用户的最新微博
	 * 
	 * @param sinceId
	 *            若指定此参数，则返回ID比since_id大的微博（即比since_id时间晚的微博）
	 * @param maxId
	 *            若指定此参数，则返回ID小于或等于max_id的微博
	 */
	public void request(long sinceId, long maxId) {
		request(sinceId, maxId, false);
	}

	/**
	 * 强制获取当前登录用户及其所关注用户的最新微博
	 * 
	 * @param sinceId
	 *            若指定此参数，则返回ID比since_id大的微博（即比since_id时间晚的微博）
	 * @param maxId
	 *            若指定此参数，则返回ID小于或等于max_id的微博
	 */
	public void forceRequest(long sinceId, long maxId) {
		request(sinceId, maxId, true);
	}

	private void request(long sinceId, long maxId, boolean force) {
		// Forced calls skip the check but still increment, so with two forced calls outstanding
		// the count is 2 and unforced calls stay blocked until both replies finish.
		if (force || mRequestInProgressCount.get() == 0) {
			mRequestInProgressCount.incrementAndGet();
			// Asks for page 1 with 20 items per page; since_id and max_id come straight from the
			// caller.
			mInstance.friendsTimeline(sinceId, maxId, 20, 1, false,
					WeiboAPI.FEATURE.ALL, false, mListener);
		}
	}

	public static abstract class FriendsTimelineRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Runs through the UI handler with the parsed tweets; failures reach the inherited
		 * callbacks instead.
		 */
		public abstract void onComplete(List<Tweet> tweetList);
	}
}
