/*
 * Fetches one page of a friend group's timeline through FriendshipsAPI.groupTimeline. The
 * response's "statuses" array is parsed into Tweets on the callback thread, and the list is then
 * posted to the UI handler. mRequestInProgressCount gates requests: request() is dropped while any
 * call is outstanding, while forceRequest() always sends and adds to the count. Each finished
 * request lowers the count exactly once, after the UI callback on success or in
 * onIOException/onError on failure.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 获取当前登录用户某一好友分组的微博列表
 * 
 */
public class GroupTimelineController {
	private final FriendshipsAPI mInstance;
	private final RequestListener mListener;
	private final GroupTimelineRequestListener mGroupTimelineRequestListener;
	/**
	 * Requests sent but not yet finished, as in FriendsTimelineController.
	 */
	private AtomicInteger mRequestInProgressCount = new AtomicInteger(0);

	public GroupTimelineController(Oauth2AccessToken accessToken,
			GroupTimelineRequestListener requestListener) {
		mInstance = new FriendshipsAPI(accessToken);
		mGroupTimelineRequestListener = requestListener;
		mListener = new CommonRequestListener(mGroupTimelineRequestListener) {

			@Override
			public void onComplete(String response) {
				JsonReader jr = new JsonReader(new StringReader(response));
				// Final so the posted Runnable can capture it.
				final List<Tweet> tweetList = new ArrayList<Tweet>();
				try {
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						// Every other top-level key is skipped, so the order of keys in the
						// response does not matter.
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
							mGroupTimelineRequestListener.onComplete(tweetList);
							// The count drops only after the listener runs, so a plain request()
							// made inside onComplete still sees a nonzero count and is ignored.
							mRequestInProgressCount.decrementAndGet();
						}
					});
				} catch (Exception e) {
					// Reported as an I/O error, which releases the count, as in FriendsTimelineController.
					Log.e(GroupTimelineController.class.getSimpleName(),
							e.getMessage(), e);
					onIOException(new IOException(e));
				} finally {
					try {
						// Closing runs after both success and failure. A failed close is only
						// logged.
						jr.close();
					} catch (IOException e) {
						Log.e(GroupTimelineController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}

			@Override
			public void onIOException(IOException e) {
				// Releases the slot before the base listener reports the error.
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
	 * 获取分组的微博, 已有请求未完成时忽略
	 * 
	 * @param groupId
	 *            分组ID
	 * @param sinceId
	 *            若指定此参数，则返回ID比since_id大的微博
	 * @param maxId
	 *            若指定此参数，则返回ID小于或等于max_id的微博
	 */
	public void request(long groupId, long sinceId, long maxId) {
		request(groupId, sinceId, maxId, false);
	}

	/**
	 * 强制获取分组的微博
	 */
	public void forceRequest(long groupId, long sinceId, long maxId) {
		request(groupId, sinceId, maxId, true);
	}

	private void request(long groupId, long sinceId, long maxId, boolean force) {
		// Worked example: with the count at 0 a call raises it to 1 and sends, and a second
		// request() is dropped. A forceRequest raises it to 2, and each response brings it back
		// down by one.
		if (force || mRequestInProgressCount.get() == 0) {
			mRequestInProgressCount.incrementAndGet();
			// 20 statuses, page 1.
			mInstance.groupTimeline(groupId, sinceId, maxId, 20, 1, mListener);
		}
	}

	public static abstract class GroupTimelineRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Called on the UI thread with every parsed tweet, which may be an empty list.
		 */
		public abstract void onComplete(List<Tweet> tweetList);
	}
}
