/*
 * Fetches the groups the user created or subscribed to through FriendshipsAPI.getGroups and passes
 * them as Group objects to a GetGroupsRequestListener. The constructor's reply listener reads the
 * "lists" array from the top-level JSON object and skips all other keys. It posts the list through
 * the YiweiboApp UI handler, and parse errors become I/O errors. Each request() starts a new
 * fetch.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Group;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取用户自己创建/订阅的分组列表
 * 
 */
public class GetGroupsController {
	private final FriendshipsAPI mInstance;
	private final RequestListener mListener;
	private final GetGroupsRequestListener mGetGroupRequestListener;

	public GetGroupsController(Oauth2AccessToken accessToken,
			GetGroupsRequestListener requestListener) {
		mInstance = new FriendshipsAPI(accessToken);
		mGetGroupRequestListener = requestListener;
		mListener = new CommonRequestListener(mGetGroupRequestListener) {
			@Override
			public void onComplete(String response) {
				JsonReader jr = new JsonReader(new StringReader(response));
				// Starts empty, so a reply without a "lists" key delivers an empty list rather
				// than null.
				final List<Group> groupList = new ArrayList<Group>();
				try {
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if ("lists".equals(name)) {
							jr.beginArray();
							while (jr.hasNext()) {
								// The loop relies on Group.parseGroup consuming exactly one array
								// element per call.
								groupList.add(Group.parseGroup(jr));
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
							mGetGroupRequestListener
									.onComplete(groupList);
						}
					});
				} catch (IOException e) {
					// A parse error is logged and reported as an I/O error.
					Log.e(GetGroupsController.class.getSimpleName(),
							e.getMessage(), e);
					onIOException(e);
				} finally {
					try {
						jr.close();
					} catch (IOException e) {
						Log.e(GetGroupsController.class.getSimpleName(),
								e.getMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * 获取用户自己创建/订阅的分组列表
	 */
	public void request() {
		// Takes no arguments; which user's groups come back is set by the access token given to
		// FriendshipsAPI.
		mInstance.getGroups(mListener);
	}

	public static abstract class GetGroupsRequestListener extends
			ControllerBaseRequestListener {
		/**
		 * Called through the UI handler once the whole reply has been parsed.
		 */
		public abstract void onComplete(List<Group> groupList);
	}
}
