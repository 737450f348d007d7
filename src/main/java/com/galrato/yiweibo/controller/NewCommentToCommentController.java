/*
 * sendComment posts a reply through CommentsAPI.reply. mListener parses the response with
 * Comment.parseComment on the callback thread and posts the resulting Comment to the UI handler. A
 * parse IOException goes to CommonRequestListener.onIOException, which reports it to the listener.
 * Concurrent calls are not gated, so each one sends a request.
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
 * Replies to a comment and passes the created reply to the listener through the UI handler.
 */
public class NewCommentToCommentController {

	private final CommentsAPI mInstance;
	private final RequestListener mListener;
	private final NewCommentToCommentRequestListener mNewCommentToCommentRequestListener;

	public NewCommentToCommentController(Oauth2AccessToken accessToken, NewCommentToCommentRequestListener requestListener) {
		mInstance = new CommentsAPI(accessToken);
		mNewCommentToCommentRequestListener = requestListener;
		mListener = new CommonRequestListener(mNewCommentToCommentRequestListener){

			@Override
			public void onComplete(final String response) {
				JsonReader reader = new JsonReader(new StringReader(response));
				try{
					// The response body is the new reply, with the comment it answers.
					final Comment comment = Comment.parseComment(reader);
					// Posted to the UI handler so the listener can touch views.
					YiweiboApp.getUIHandler().post(new Runnable(){
						
						@Override
						public void run() {
							mNewCommentToCommentRequestListener.onComplete(comment);
						}
						
					});
				}
				catch (IOException e){
					Log.e(NewCommentToCommentController.class.getSimpleName(), e.getMessage(), e);
					// Parse failures are reported through the same error path as network I/O
					// errors.
					onIOException(e);
				}
				finally{
					try{
						// Runs on both success and failure. A close error is only logged.
						reader.close();
					}
					catch (IOException e){
						Log.e(NewCommentToCommentController.class.getSimpleName(), e.getMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * The order is content, comment id, tweet id.
	 */
	public void sendComment(String content, long commentId, long tweetId) {
		// Reordered for reply, which takes the comment id first and the content last. Swapping the
		// two long ids would still compile, so keep this mapping exact.
		mInstance.reply(commentId, tweetId, content, mListener);
	}

	public static abstract class NewCommentToCommentRequestListener extends ControllerBaseRequestListener {
		public abstract void onComplete(Comment cmt);
	}

}
