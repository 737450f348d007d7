/*
 * Loads the comments that mention the current user through the Weibo comments API and delivers
 * them as a list of Comment objects. request sends one fixed-size query bounded by since_id and
 * max_id. The shared mListener parses the "comments" array from the JSON reply, skips the other
 * fields, and posts the list to the UI handler. Unlike the similar controllers, it also catches
 * non-I/O exceptions from parsing and sends them through the same onIOException path.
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

public class FetchMentionedCommentsController {

	private final CommentsAPI mInstance;
	private final RequestListener mListener;
	private final FetchMentionedCommentsRequestListener mRequestListener;

	public FetchMentionedCommentsController(Oauth2AccessToken accessToken, FetchMentionedCommentsRequestListener requestListener) {
		super();
		mInstance = new CommentsAPI(accessToken);
		mRequestListener = requestListener;
		mListener = new CommonRequestListener(mRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				final List<Comment> commentList = new ArrayList<Comment>();
				try{
					reader.beginObject();
					while (reader.hasNext()){
						String name = reader.nextName();
						// Each element is parsed by Comment.parseComment; a reply with no
						// "comments" field leaves the list empty and still reaches the caller.
						if ("comments".equals(name)){
							reader.beginArray();
							while(reader.hasNext()){
								commentList.add(Comment.parseComment(reader));
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					
					// Posting happens only after endObject succeeds, so the caller never receives
					// a partly read list.
					YiweiboApp.getUIHandler().post(new Runnable(){

						@Override
						public void run() {
							mRequestListener.onComplete(commentList);
						}
						
					});
				}
				catch (IOException e){
					Log.e(FetchMentionedCommentsController.class.getSimpleName(), e.getMessage(), e);
					onIOException(e);
				}
				catch (Exception e){
					// Any other exception, such as a runtime error inside Comment.parseComment, is
					// logged with the raw response appended and then wrapped in an IOException, so
					// callers see a single error route.
					Log.e(FetchMentionedCommentsController.class.getSimpleName(), "invalid data" + response, e);
					onIOException(new IOException(e));
				}
				finally{
					try{
						// Closing here covers success and both catch branches; a close failure is
						// only logged.
						reader.close();
					}
					catch (IOException e){
						Log.e(FetchMentionedCommentsController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
		};
	}

	public void request(long since_id, long max_id) {
		// Always asks for page 1 with 20 comments, with author and source filters both set to ALL;
		// only the id bounds vary.
		mInstance.mentions(since_id, max_id, 20, 1, WeiboAPI.AUTHOR_FILTER.ALL, WeiboAPI.SRC_FILTER.ALL, mListener);
	}

	public static abstract class FetchMentionedCommentsRequestListener extends
			ControllerBaseRequestListener {
		public abstract void onComplete(List<Comment> commentList);
	}

}
