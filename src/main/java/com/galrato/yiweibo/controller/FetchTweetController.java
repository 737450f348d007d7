/*
 * Loads one status by id through the Weibo statuses API and delivers it to a caller-supplied
 * listener as a Tweet. request sends the show call with the shared mListener. That listener parses
 * the whole JSON reply as one tweet and posts it to the UI handler. If reading fails with an
 * IOException, it is logged and passed to onIOException, and no tweet is delivered.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;

public class FetchTweetController {

	private final StatusesAPI mInstance;
	private final RequestListener mListener;
	private final FetchTweetRequestListener mFetchTweetRequestListener;

	public FetchTweetController(Oauth2AccessToken accessToken, FetchTweetRequestListener fetchTweetRequestListener) {
		super();
		mInstance = new StatusesAPI(accessToken);
		mFetchTweetRequestListener = fetchTweetRequestListener;
		mListener = new CommonRequestListener(mFetchTweetRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				try{
					// The reply's top-level object is the status itself, so Tweet.parseTweet reads
					// it directly with no field loop.
					final Tweet tweet = Tweet.parseTweet(reader);
					// Posted only after parsing succeeded; an IOException is logged and reported
					// as an I/O error instead.
					YiweiboApp.getUIHandler().post(new Runnable(){
						
						@Override
						public void run() {
							mFetchTweetRequestListener.onComplete(tweet);
						}
						
					});
				}
				catch (IOException e){
					Log.e(FetchTweetController.class.getSimpleName(), e.getMessage(), e);
					onIOException(e);
				}
				finally{
					try{
						// Closing in finally covers both outcomes; a close error is only logged.
						reader.close();
					}
					catch (IOException e){
						Log.e(FetchTweetController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
		};
	}

	public void request(long id) {
		// One request per id; the same mListener handles every reply.
		mInstance.show(id, mListener);
	}

	/**
	 * Callers subclass this to receive the parsed tweet; error callbacks come from
	 * ControllerBaseRequestListener.
	 */
	public static abstract class FetchTweetRequestListener extends ControllerBaseRequestListener {
		public abstract void onComplete(Tweet t);
	}

}
