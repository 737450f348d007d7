/*
 * Retrieves the statuses that mention the current user through the Weibo statuses API and turns
 * them into Tweet objects for a caller-supplied listener. request issues the query; the reply
 * arrives at the shared mListener. It reads the "statuses" array element by element, ignores every
 * other field, and posts the finished list to the handler from YiweiboApp.getUIHandler. If reading
 * fails with an IOException, the list is discarded, the error is logged and onIOException is
 * called.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FetchMentionedTweetController {

	private final StatusesAPI mInstance;
	private final RequestListener mListener;
	private final FetchMentionedTweetRequestListener mFetchMentionedTweetRequestListener;

	public FetchMentionedTweetController(Oauth2AccessToken accessToken, FetchMentionedTweetRequestListener fetchMentionedTweetRequestListener) {
		super();
		mInstance = new StatusesAPI(accessToken);
		mFetchMentionedTweetRequestListener = fetchMentionedTweetRequestListener;
		// The caller's listener is handed to CommonRequestListener here and also kept in the field
		// so the success path can call its typed onComplete.
		mListener = new CommonRequestListener(mFetchMentionedTweetRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				final List<Tweet> tweetList = new ArrayList<Tweet>();
				try{
					reader.beginObject();
					while (reader.hasNext()){
						String name = reader.nextName();
						if ("statuses".equals(name)){
							reader.beginArray();
							while(reader.hasNext()){
								// Tweet.parseTweet has to consume exactly one array element;
								// otherwise the hasNext loop would lose its place.
								tweetList.add(Tweet.parseTweet(reader));
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					
					// Posting happens only after endObject succeeds, so a partly read list never
					// reaches the caller.
					YiweiboApp.getUIHandler().post(new Runnable(){

						@Override
						public void run() {
							mFetchMentionedTweetRequestListener.onComplete(tweetList);
						}
						
					});
				}
				catch (IOException e){
					Log.e(FetchMentionedTweetController.class.getSimpleName(), e.getMessage(), e);
					onIOException(e);
				}
				finally{
					try{
						// Runs on both success and failure; a close error is logged and not
						// reported to the listener.
						reader.close();
					}
					catch (IOException e){
						Log.e(FetchMentionedTweetController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
		};
	}

	public void request(long since_id, long max_id) {
		// Fixed to page 1 with 20 items, all three filters ALL, and false for the remaining flag;
		// only the id bounds vary per call.
		mInstance.mentions(since_id, max_id, 20, 1, WeiboAPI.AUTHOR_FILTER.ALL, WeiboAPI.SRC_FILTER.ALL, WeiboAPI.TYPE_FILTER.ALL, false, mListener);
	}

	public static abstract class FetchMentionedTweetRequestListener extends
			ControllerBaseRequestListener {
		public abstract void onComplete(List<Tweet> tweetList);
	}

}
