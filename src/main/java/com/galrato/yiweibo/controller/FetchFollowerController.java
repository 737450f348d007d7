/*
 * Fetches one page of a user's followers through the Weibo friendships API and hands the parsed
 * users, the next cursor and the total count to a caller-supplied listener. request starts the SDK
 * call with the shared mListener. When the SDK calls mListener back with the raw JSON text, the
 * text is streamed field by field and the result is posted to the handler from
 * YiweiboApp.getUIHandler, where the caller's onComplete runs. A read error is logged and passed
 * to the inherited onIOException, and in that case the caller's onComplete is not called.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FetchFollowerController {
	private final FriendshipsAPI mInstance;
	private final FetchFollowerRequestListener mFetchFollowerRequestListener; 
	/**
	 * Built once in the constructor and passed to every followers call, so all responses of this
	 * controller go through the same parsing code.
	 */
	private final RequestListener mListener;

	public FetchFollowerController(Oauth2AccessToken accessToken,
			FetchFollowerRequestListener fetchFollowerRequestListener) {
		super();
		mInstance = new FriendshipsAPI(accessToken);
		mFetchFollowerRequestListener = fetchFollowerRequestListener;
		mListener = new CommonRequestListener(mFetchFollowerRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				final List<User> userList = new ArrayList<User>();
				// Both stay -1 if the response lacks the field; fields may come in any order, so
				// they start with this default.
				int total_number = -1;
				int next_cursor = -1;
				try{
					reader.beginObject();
					while (reader.hasNext()){
						String name = reader.nextName();
						// User.parseUser must consume exactly one array element for this loop to
						// advance; an empty array gives an empty list, not null.
						if ("users".equals(name)){
							reader.beginArray();
							while (reader.hasNext())
								userList.add(User.parseUser(reader));
							reader.endArray();
						}
						else if ("next_cursor".equals(name))
							next_cursor = reader.nextInt();
						else if ("total_number".equals(name))
							total_number = reader.nextInt();
						else reader.skipValue();
					}
					reader.endObject();

					// Copied into final locals because the anonymous Runnable may only capture
					// final variables.
					final int final_next_cursor = next_cursor;
					final int final_total_number = total_number;
					// The listener is reached only after the whole object parsed; after an
					// IOException it is logged and reported as an I/O error instead.
					YiweiboApp.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mFetchFollowerRequestListener.onComplete(userList, final_next_cursor, final_total_number);
						}
					});
				}
				catch (IOException e){
					Log.e(FetchFollowingController.class.getSimpleName(), e.getMessage(), e);
					onIOException(e);
				}
				finally {
					try{
						// Runs after success and after failure alike; a close error is only logged
						// and does not produce a second error report.
						reader.close();
					}
					catch (IOException e){
						Log.e(FetchFollowingController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
			
		};
	}
	public void request(long id, int cursor){
		// Defaults to 20 users per page.
		request(id, cursor, 20);
	}
	public void request(long id, int cursor, int count_per_page){
		// The SDK takes count before cursor, the reverse of this method's parameter order.
		mInstance.followers(id, count_per_page, cursor, true, mListener);
	}
	
	public static abstract class FetchFollowerRequestListener extends ControllerBaseRequestListener{
		public abstract void onComplete(List<User> followerList, int next_cursor, int total_number);
	}

}
