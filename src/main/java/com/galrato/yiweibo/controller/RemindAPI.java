/*
 * Wraps the Weibo remind endpoints. unreadCount sends the uid, and setCount sends the type string
 * of a ReminderSetCountType. Responses go to the listener unparsed.
 */
package com.galrato.yiweibo.controller;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 提醒接口: unread counters and their reset.
 */
public class RemindAPI extends WeiboAPI {

	/**
	 * The counter to reset; each carries the server's type name.
	 */
	public enum ReminderSetCountType {
		/**
		 * Each constant sends its own string, e.g. MentionStatus sends "mention_status".
		 */
		Follower("follower"), Cmt("cmt"), MentionStatus("mention_status"), MentionCmt("mention_cmt");

		private final String mType;

		ReminderSetCountType(String type) {
			mType = type;
		}
	}

	public RemindAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * 获取某个用户的各种消息未读数
	 */
	public void unreadCount(long uid, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// Sent as a decimal string, e.g. 12345 becomes "12345".
		params.put("uid", Long.toString(uid));
		request("remind/unread_count", params, listener);
	}

	/**
	 * 对当前登录用户某一种消息未读数进行清零
	 */
	public void setCount(ReminderSetCountType type, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// Reads the enum's private field, which is reachable here because the enum is nested in
		// this class.
		params.put("type", type.mType);
		request("remind/set_count", params, listener);
	}
}
