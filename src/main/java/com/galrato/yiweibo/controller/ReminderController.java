/*
 * request(uid) calls RemindAPI.unreadCount. mListener reads the four counters it knows into a
 * ReminderResult, and posts that result to the UI handler. Parse failures are reported as I/O
 * errors. Nothing gates overlapping calls, so each request delivers its own result.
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
 * 获取某个用户的各种消息未读数
 * 
 */
public class ReminderController {
	private final RemindAPI mInstance;
	private final RequestListener mListener;
	private final ReminderRequestListener mReminderRequestListener;

	public ReminderController(Oauth2AccessToken accessToken,
			ReminderRequestListener requestListener) {
		mInstance = new RemindAPI(accessToken);
		mReminderRequestListener = requestListener;
		mListener = new CommonRequestListener(mReminderRequestListener) {
			@Override
			public void onComplete(String response) {
				JsonReader jsonReader = new JsonReader(new StringReader(
						response));
				try {
					// Counters missing from the response stay 0; other counters are skipped.
					final ReminderResult result = new ReminderResult();
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						String name = jsonReader.nextName();
						if ("follower".equals(name)) {
							result.mNewFollowers = jsonReader.nextInt();
						} else if ("cmt".equals(name)) {
							result.mNewComments = jsonReader.nextInt();
						} else if ("mention_cmt".equals(name)) {
							result.mNewMentionComments = jsonReader.nextInt();
						} else if ("mention_status".equals(name)) {
							result.mNewMentionTweets = jsonReader.nextInt();
						} else {
							jsonReader.skipValue();
						}
					}
					jsonReader.endObject();
					// The result is fully built before it is posted, so the listener never sees a
					// partly filled object.
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mReminderRequestListener.onComplete(result);
						}
					});
				} catch (IOException e) {
					Log.e(ReminderController.class.getSimpleName(),
							e.getMessage(), e);
					// A parse failure goes through the I/O error path instead of delivering a
					// partial result.
					onIOException(e);
				} finally {
					try {
						// Runs on both paths. A close error is only logged.
						jsonReader.close();
					} catch (IOException e) {
						Log.e(ReminderController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}
		};
	}

	public void request(long uid) {
		mInstance.unreadCount(uid, mListener);
	}

	/**
	 * 未读数: 新粉丝, 新评论, 提及我的评论, 提及我的微博
	 */
	public static class ReminderResult {
		/**
		 * Each counter is 0 unless the response names it.
		 */
		public int mNewFollowers;
		public int mNewComments;
		public int mNewMentionComments;
		public int mNewMentionTweets;
	}

	public static abstract class ReminderRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Called on the UI thread.
		 */
		public abstract void onComplete(ReminderResult result);
	}
}
