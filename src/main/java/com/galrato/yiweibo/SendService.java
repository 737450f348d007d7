/*
 * Sends queued items from the draft store in a background intent service. Each intent names an
 * action type (0 tweet, 1 repost, 2 comment, 3 reply to a comment) and may name a row id.
 * onHandleIntent loads the list for that type and hands each matching item to the sender for its
 * type. Each sender builds a controller with the saved access token and a listener. On success the
 * listener removes the item from the store and broadcasts a success message. On failure it only
 * broadcasts a failure message, so the item stays queued.
 */
package com.galrato.yiweibo;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.galrato.yiweibo.controller.ControllerBaseRequestListener;
import com.galrato.yiweibo.controller.NewCommentController;
import com.galrato.yiweibo.controller.NewCommentToCommentController;
import com.galrato.yiweibo.controller.NewRepostController;
import com.galrato.yiweibo.controller.NewTweetController;
import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.datastructure.dao.CommentDao;
import com.galrato.yiweibo.datastructure.dao.RepostDao;
import com.galrato.yiweibo.datastructure.dao.TweetToSendDao;
import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.store.PreferenceStore;

import java.io.Serializable;
import java.util.List;

public class SendService extends IntentService {

	private static final String SERVICE_NAME = "com.galrato.yiweibo.SendService";
	public static final String SEND_RESULT_BROADCAST = "com.galrato.yiweibo.sendresult";
	public static final String SEND_RESULT = "sendresult";
	public static final String REPLY_DATA = "replyData";
	
	public SendService() {
		super(SERVICE_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 0: 微博, 1: 转发, 2: 评论, 3: 回复评论
		int actionType = intent.getIntExtra("action_type", -1);
		// An id of -1, the default, sends every queued item of that type. Any other id sends only
		// the row with that id.
		long id = intent.getLongExtra("_id", -1);
		
		final ContentToSendDataStore store = ContentToSendDataStore.getInstance();
		
		// An unknown or missing action type matches no branch, and nothing is sent.
		if (actionType == 0){
			List<TweetToSendDao> tweetList = store.getTweets();
			// Items are handed over one after another, and each send reports its outcome through
			// its own listener.
			for (TweetToSendDao tweet : tweetList) {
			  if (-1 != id && id != tweet.getId()) {
			    continue;
			  }
			  sendTweet(store, tweet);
			}
		} else if (1 == actionType){
			List<RepostDao> repostList = store.getReposts();
      for (RepostDao repost :repostList) {
        if (-1 != id && id != repost.getId()) {
          continue;
        }
        sendRepost(store, repost);
      }
		} else if (2 == actionType) {
			List<CommentDao> commentList = store.getComments();
			for (CommentDao comment : commentList) {
	      if (-1 != id && id != comment.getId()) {
	        continue;
	      }
	      sendComment(store, comment);
	    }
		} else if (3 == actionType) {
			List<CommentDao> commentList = store.getReplyComments();
			for (CommentDao comment : commentList) {
	      if (-1 != id && id != comment.getId()) {
	        continue;
	      }
	      sendReplyComment(store, comment);
	    }
		}
	}
	
	 /**
	  * Broadcasts the result text from the given string resource together with the created object,
	  * so receivers also get the new comment.
	  */
	 private void sendResultBroadcast(int strId, Serializable obj) {
	    Intent sendResultintent = new Intent(SEND_RESULT_BROADCAST);
	    sendResultintent.putExtra(SEND_RESULT, getBaseContext().getString(strId));
	    sendResultintent.putExtra(REPLY_DATA, obj);
	    getBaseContext().sendBroadcast(sendResultintent);
	  }
	 
	  /**
	   * This form carries no payload, only the result text.
	   */
	  private void sendResultBroadcast(int strId) {
	    Intent sendResultintent = new Intent(SEND_RESULT_BROADCAST);
	    sendResultintent.putExtra(SEND_RESULT, getBaseContext().getString(strId));
	    getBaseContext().sendBroadcast(sendResultintent);
	  }
	  
	  private void sendReplyComment(final ContentToSendDataStore store, final CommentDao comment) {
	    NewCommentToCommentController.NewCommentToCommentRequestListener replyCommentListener = new NewCommentToCommentController.NewCommentToCommentRequestListener() {
	      @Override
	      public void onComplete(Comment cmt) {
	        // The draft is removed only after the request completes. An error leaves it in the
	        // store, where it still counts toward the draft box.
	        store.removeItem(comment.getId());
	        sendResultBroadcast(R.string.send_comment_successfully, cmt);
	      }
	      @Override
	      public void onError(int errorCode, String error) {
	        sendResultBroadcast(R.string.send_comment_failed);
	      }
	    };
	    
	    NewCommentToCommentController newCommentToCommentController = new NewCommentToCommentController(
	        PreferenceStore.readAccessToken(getBaseContext()), replyCommentListener);
	    // Passes the content, the id of the comment being replied to and its tweet id, in that
	    // order.
	    newCommentToCommentController.sendComment(comment.getContent(), comment.getCommentId(), comment.getTweetId());
	  }
	  
	  private void sendComment(final ContentToSendDataStore store, final CommentDao comment) {
	    NewCommentController.NewCommentRequestListener commentListener = new NewCommentController.NewCommentRequestListener() {
	      @Override
	      public void onComplete(Comment cmt) {
	        store.removeItem(comment.getId());
	        sendResultBroadcast(R.string.send_comment_successfully, cmt);
	      }
	      @Override
	      public void onError(int errorCode, String error) {
	        sendResultBroadcast(R.string.send_comment_failed);
	      }
	    };
	    
	    NewCommentController newCommentController = new NewCommentController(
	        PreferenceStore.readAccessToken(getBaseContext()), commentListener);
	    // A plain comment needs only the content and the tweet id.
	    newCommentController.sendComment(comment.getContent(), comment.getTweetId());
	  }
	  
	  private void sendRepost(final ContentToSendDataStore store, final RepostDao repost) {
      ControllerBaseRequestListener newRepostListener = new ControllerBaseRequestListener() {          
        @Override
        public void onComplete() {
          store.removeItem(repost.getId());
          sendResultBroadcast(R.string.repost_successfully);
        }
        @Override
        public void onError(int errorCode, String error) {
          sendResultBroadcast(R.string.repost_failed);
        }
      };
      
      NewRepostController newRepostController = new NewRepostController(
          PreferenceStore.readAccessToken(getBaseContext()), newRepostListener);
      // The leave-comment value is the string stored when the item was queued, such as "true" from
      // the comment editors.
      newRepostController.sendRepost(repost.getContent(), repost.getTweetId(), repost.getLeaveComment());
	  }
	  
	  private void sendTweet(final ContentToSendDataStore store, final TweetToSendDao tweet) {
	    ControllerBaseRequestListener newTweetListener = new ControllerBaseRequestListener(){
        @Override
        public void onComplete() {
          store.removeItem(tweet.getId());
          sendResultBroadcast(R.string.send_tweet_successfully);
        }
        @Override
        public void onError(int errorCode, String error) {
          sendResultBroadcast(R.string.send_tweet_failed);
        }
	    };
	    
      NewTweetController newTweetController = new NewTweetController(
          PreferenceStore.readAccessToken(getBaseContext()), newTweetListener);
      
      // A missing or empty picture path sends a text tweet with the location. Otherwise the photo
      // is sent along with the text.
      if (TextUtils.isEmpty(tweet.getPicPath())) {
        newTweetController.sendNormalTweet(tweet.getContent(), tweet.getLat(), tweet.getLng());
      } else {
        newTweetController.sendTweetWithPhoto(tweet.getContent(),tweet.getLat(),tweet.getLng(), tweet.getPicPath());
      }
	  }
	
}
