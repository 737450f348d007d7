/*
 * sendComment posts the text through CommentsAPI.create. mListener parses the response with
 * Comment.parseComment on the callback thread and posts the resulting Comment to the UI handler. A
 * parse IOException goes to CommonRequestListener.onIOException, which reports it to the given
 * listener. Nothing gates repeated calls, so each call sends its own request.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;

/**
 * Comments on a tweet and passes the created comment to the listener through the UI handler.
 */
public class NewCommentController {

	private final CommentsAPI mInstance;
	private final RequestListener mListener;
	private final NewCommentRequestListener mNewCommentRequestListener;

	public NewCommentController(Oauth2AccessToken accessToken, NewCommentRequestListener newCommentRequestListener) {
		mInstance = new CommentsAPI(accessToken);
		mNewCommentRequestListener = newCommentRequestListener;
		mListener = new CommonRequestListener(mNewCommentRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				try{
					// The response body is the new comment itself.
					final Comment comment = Comment.parseComment(reader);
					// Delivery is posted to the UI handler, so the listener can update views
					// directly.
					YiweiboApp.getUIHandler().post(new Runnable(){
						
						@Override
						public void run() {
							mNewCommentRequestListener.onComplete(comment);
						}
						
					});
				}
				catch (IOException e){
					Log.e(NewCommentController.class.getSimpleName(), e.getMessage(), e);
					// A parse failure is reported as an I/O error, so the listener gets exactly
					// one of success or failure.
					onIOException(e);
				}
				finally{
					try{
						// Closes the reader whether or not parsing succeeded; the comment is
						// already parsed by then.
						reader.close();
					}
					catch (IOException e){
						Log.e(NewCommentController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
		};
	}

	public void sendComment(String content, long tweetId) {
		// The content and the tweet id are passed through unchanged. Each call is an independent
		// request.
		mInstance.create(content, tweetId, mListener);
	}

	public static abstract class NewCommentRequestListener extends ControllerBaseRequestListener {
		public abstract void onComplete(Comment cmt);
	}

}
