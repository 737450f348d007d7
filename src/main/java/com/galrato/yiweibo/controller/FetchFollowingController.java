/*
 * Fetches one page of the users a given user follows, through the friends call of the Weibo
 * friendships API, and returns the users, the next cursor and the total count to a caller-supplied
 * listener. request fires the SDK call with the one shared mListener. Its onComplete streams the
 * JSON reply, collects every element of "users", reads the two counters and skips all else, then
 * posts the caller's onComplete to the UI handler. If reading fails with an IOException, the
 * result is dropped and onIOException is called instead.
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

public class FetchFollowingController {
	private final FriendshipsAPI mInstance;
	private final FetchFollowingRequestListener mFetchFollowingRequestListener;
	private final RequestListener mListener;
	
	public FetchFollowingController(Oauth2AccessToken accessToken,
			FetchFollowingRequestListener fetchFollowingRequestListener) {
		super();
		mInstance = new FriendshipsAPI(accessToken);
		mFetchFollowingRequestListener = fetchFollowingRequestListener;
		// The anonymous subclass overrides only the success path; failure callbacks come from
		// CommonRequestListener, which receives the caller's listener.
		mListener = new CommonRequestListener(mFetchFollowingRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				final List<User> userList = new ArrayList<User>();
				// A missing total_number or next_cursor reaches the caller as -1.
				int total_number = -1;
				int next_cursor = -1;
				try{
					reader.beginObject();
					while (reader.hasNext()){
						String name = reader.nextName();
						if ("users".equals(name)){
							reader.beginArray();
							while (reader.hasNext()){
								userList.add(User.parseUser(reader));
							}
							reader.endArray();
						}
						else if ("next_cursor".equals(name))
							next_cursor = reader.nextInt();
						else if ("total_number".equals(name))
							total_number = reader.nextInt();
						else reader.skipValue();
					}
					reader.endObject();
					
					final int final_next_cursor = next_cursor;
					final int final_total_number = total_number;
					YiweiboApp.getUIHandler().post(new Runnable(){

						@Override
						public void run() {
							mFetchFollowingRequestListener.onComplete(userList, final_next_cursor, final_total_number);
						}
						
					});
				}
				catch (IOException e){
					Log.e(FetchFollowingController.class.getSimpleName(), e.getMessage(), e);
					onIOException(e);
				}
				finally{
					try{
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
		// Page size of 20 when the caller gives none.
		request(id, cursor, 20);
	}
	public void request(long id, int cursor, int count_per_page){
		// Parameters are reordered for the SDK: count goes before cursor.
		mInstance.friends(id, count_per_page, cursor, true, mListener);
	}
	
	public static abstract class FetchFollowingRequestListener extends ControllerBaseRequestListener{
		public abstract void onComplete(List<User> followingList, int next_cursor, int total_number);
	}

}
