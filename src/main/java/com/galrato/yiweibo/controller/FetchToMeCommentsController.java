/*
 * Fetches the comments addressed to the current user through the Weibo comments API and hands them
 * to a caller-supplied listener as Comment objects. request sends one query bounded by since_id
 * and max_id; the shared mListener gets the raw JSON reply. It reads every element of "comments",
 * skips other fields, and posts the finished list to the handler from YiweiboApp.getUIHandler.
 * Only IOException is caught here; on one, the error is logged, onIOException is called, and the
 * list is not delivered.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FetchToMeCommentsController {
	private final CommentsAPI mInstance;
	private final RequestListener mListener;
	private final FetchToMeCommentsRequestListener mFetchToMeCommentsRequestListener;

	public FetchToMeCommentsController(Oauth2AccessToken accessToken, FetchToMeCommentsRequestListener fetchToMeCommentsRequestListener) {
		super();
		mInstance = new CommentsAPI(accessToken);
		mFetchToMeCommentsRequestListener = fetchToMeCommentsRequestListener;
		// Built once and passed to every toME call, so all replies share this parser.
		mListener = new CommonRequestListener(mFetchToMeCommentsRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				final List<Comment> commentList = new ArrayList<Comment>();
				try{
					reader.beginObject();
					while (reader.hasNext()){
						String name = reader.nextName();
						if ("comments".equals(name)){
							reader.beginArray();
							while(reader.hasNext()){
								// Comment.parseComment must consume exactly one element for the
								// loop to advance; an empty array gives an empty list.
								commentList.add(Comment.parseComment(reader));
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					
					// Posting after endObject means the caller never receives a list from a reply
					// that failed partway.
					YiweiboApp.getUIHandler().post(new Runnable(){
						
						@Override
						public void run() {
							mFetchToMeCommentsRequestListener.onComplete(commentList);
						}
						
					});
				}
				catch (IOException e){
					Log.e(FetchToMeCommentsController.class.getSimpleName(), e.getMessage(), e);
					onIOException(e);
				}
				finally{
					try{
						// Runs after success or failure; a close error is only logged.
						reader.close();
					}
					catch (IOException e){
						Log.e(FetchToMeCommentsController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
		};
	}

	public void request(long since_id, long max_id) {
		// Always asks for page 1 with 20 comments, with author and source filters ALL; paging
		// comes only from since_id and max_id.
		mInstance.toME(since_id, max_id, 20, 1, WeiboAPI.AUTHOR_FILTER.ALL, WeiboAPI.SRC_FILTER.ALL, mListener);
	}

	public static abstract class FetchToMeCommentsRequestListener extends
			ControllerBaseRequestListener {
		public abstract void onComplete(List<Comment> commentList);
	}

}
