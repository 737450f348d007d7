/*
 * Fetches a user's photo statuses through the Weibo place API and gives them to a caller-supplied
 * listener as Tweet objects. request sends the query; the shared mListener receives the raw JSON.
 * It collects each element of the "statuses" array, skips every other field, and posts the list to
 * the UI handler. If reading fails with an IOException, it is logged and passed to onIOException,
 * and the list is not delivered.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.PlaceAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FetchPhotoController {

	private final PlaceAPI mInstance;
	private final RequestListener mListener;
	private final FetchPhotoRequestListener mFetchPhotoRequestListener;

	public FetchPhotoController(Oauth2AccessToken accessToken, FetchPhotoRequestListener photoRequestListener) {
		mInstance = new PlaceAPI(accessToken);
		mFetchPhotoRequestListener = photoRequestListener;
		// Only the success path is written here; the base class receives the caller's listener for
		// the rest.
		mListener = new CommonRequestListener(mFetchPhotoRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				final List<Tweet> tweetList = new ArrayList<Tweet>();
				try{
					// if {statuses[Tweet]}
					reader.beginObject();
					while (reader.hasNext()){
						String name = reader.nextName();
						// Each element goes through Tweet.parseTweet; if the field is absent, the
						// caller still gets an empty list.
						if ("statuses".equals(name)){
							reader.beginArray();
							while(reader.hasNext()){
								tweetList.add(Tweet.parseTweet(reader));
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					
					// Reached only after the whole object has been read.
					YiweiboApp.getUIHandler().post(new Runnable(){

						@Override
						public void run() {
							mFetchPhotoRequestListener.onComplete(tweetList);
						}
						
					});
				}
				catch (IOException e){
					Log.e(FetchPhotoController.class.getSimpleName(), e.getMessage(), e);
					onIOException(e);
				}
				finally{
					try{
						// Closing in finally covers both outcomes; a close failure is only logged.
						reader.close();
					}
					catch (IOException e){
						Log.e(FetchPhotoController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
		};
	}

	public void request(long id) {
		// Always page 1 with 20 items and the flag false, so only the first 20 photo statuses can
		// be fetched.
		mInstance.usersPhotos(id, 20, 1, false, mListener);
	}

	public static abstract class FetchPhotoRequestListener extends
			ControllerBaseRequestListener {
		public abstract void onComplete(List<Tweet> tweetList);
	}

}
