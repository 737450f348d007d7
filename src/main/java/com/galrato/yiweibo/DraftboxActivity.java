/*
 * Lists unsent drafts of four kinds from ContentToSendDataStore in one ListView. The adapter's
 * constructor copies tweets, reposts, comments and reply comments, in that order, into
 * mDraftBoxItems, which both the adapter and the item-click listener read and change. Tapping a
 * row opens the matching Restore*Activity with that draft's fields as extras, and a row's delete
 * icon removes the draft without opening it.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.datastructure.dao.CommentDao;
import com.galrato.yiweibo.datastructure.dao.RepostDao;
import com.galrato.yiweibo.datastructure.dao.TweetToSendDao;
import com.galrato.yiweibo.store.ContentToSendDataStore;

import java.util.ArrayList;
import java.util.List;

public class DraftboxActivity extends BaseActivity {
	/**
	 * Filled only in the adapter's constructor, so drafts added to the store afterwards show up
	 * only when a new adapter is built.
	 */
	private List<DraftBoxItem> mDraftBoxItems = new ArrayList<DraftBoxItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
	View root = View.inflate(this, R.layout.draftbox_layout, null);
    	ListView mListView = (ListView) root.findViewById(R.id.draftbox_listview);
    	// The adapter fills mDraftBoxItems in its constructor, so the list has content before any
    	// click can arrive.
    	mListView.setAdapter(new DraftBoxAdapter());
	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view,
				 int position, long id){
			 DraftBoxItem item = mDraftBoxItems.get(position);
		 	// The store row is removed before the editor opens, so the draft exists only in the
		 	// intent extras from here on; it leaves this list too.
		 	ContentToSendDataStore.getInstance().removeItem(item.id);
		 	mDraftBoxItems.remove(position);
		 	((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
		 	// Each kind opens its own restore screen with only the fields it carries; e.g. a
		 	// repost passes content, tweetId and leaveComment.
		 	if (item.type == DraftBoxAdapter.TWEET) {
		 		Intent intent = new Intent(DraftboxActivity.this, RestoreCreateTweetActivity.class);
		 		intent.putExtra("content", item.content);
		 		intent.putExtra("lat", item.lat);
		 		intent.putExtra("lng", item.lng);
		 		intent.putExtra("picPath", item.picPath);
		 		DraftboxActivity.this.startActivity(intent);
		 	} else if (item.type == DraftBoxAdapter.REPOST) {
		 		Intent intent = new Intent(DraftboxActivity.this, RestoreCreateRepostActivity.class);
		 		intent.putExtra("content", item.content);
		 		intent.putExtra("tweetId", item.tweetId);
		 		intent.putExtra("leaveComment", item.leaveComment);
		 		DraftboxActivity.this.startActivity(intent);
		 	} else if (item.type == DraftBoxAdapter.COMMENT) {
		 		Intent intent = new Intent(DraftboxActivity.this, RestoreCreateCommentActivity.class);
		 		intent.putExtra("content", item.content);
		 		intent.putExtra("tweetId", item.tweetId);
		 		DraftboxActivity.this.startActivity(intent);
		 	} else if (item.type == DraftBoxAdapter.REPLY_COMMENT) {
		 		Intent intent = new Intent(DraftboxActivity.this, RestoreCreateCommentToCommentActivity.class);
		 		intent.putExtra("content", item.content);
		 		intent.putExtra("tweetId", item.tweetId);
		 		intent.putExtra("commentId", item.commentId);
		 		DraftboxActivity.this.startActivity(intent);
		 	}
		 }
	});
    	
	pushView(root);
}
    
    private static class DraftBoxItem {
    	int type;  // tweet, repost, comment, reply comment
    	/**
    	 * Row id in ContentToSendDataStore, passed to removeItem on open or delete.
    	 */
    	int id;
    	String content;
    	// initialized when type is tweet
    	String lat;
    	String lng;
    	String picPath;
    	// initialized when type is repost, comment or reply comment
    	long tweetId;
    	// initialized when type is repost
    	boolean leaveComment;
    	// initialized when type is reply comment
    	long commentId;
    }
    
    private class DraftBoxAdapter extends BaseAdapter {
    	/**
    	 * Type codes set in the constructor and compared in the click listener and in getView.
    	 */
    	public static final int TWEET = 0;
    	public static final int REPOST = 1;
    	public static final int COMMENT = 2;
    	public static final int REPLY_COMMENT = 3;
    	
    	private final ContentToSendDataStore mContentToSendDataStoreInstance;
    	
    	DraftBoxAdapter() {
		mContentToSendDataStoreInstance = ContentToSendDataStore.getInstance();
		List<TweetToSendDao> tweetItems = mContentToSendDataStoreInstance.getTweets();
		// A null or empty result from any store query just skips that kind.
		if (tweetItems != null && tweetItems.size() > 0) {
			for (TweetToSendDao tweetItem : tweetItems) {
				DraftBoxItem item = new DraftBoxItem();
				item.type = TWEET;
				item.id = tweetItem.getId();
				item.content = tweetItem.getContent();
				item.lat = tweetItem.getLat();
				item.lng = tweetItem.getLng();
				item.picPath = tweetItem.getPicPath();
				mDraftBoxItems.add(item);
			}
		}
		List<RepostDao> repostItems = mContentToSendDataStoreInstance.getReposts();
		if (repostItems != null && repostItems.size() > 0) {
			for (RepostDao repostItem : repostItems) {
				DraftBoxItem item = new DraftBoxItem();
				item.type = REPOST;
				item.id = repostItem.getId();
				item.content = repostItem.getContent();
				item.tweetId = repostItem.getTweetId();
				item.leaveComment = repostItem.getLeaveComment();
				mDraftBoxItems.add(item);
			}
		}
		List<CommentDao> commentItems  = mContentToSendDataStoreInstance.getComments();
		if (commentItems != null && commentItems.size() > 0) {
			for (CommentDao commentItem : commentItems) {
				DraftBoxItem item = new DraftBoxItem();
				item.type = COMMENT;
				item.id = commentItem.getId();
				item.content = commentItem.getContent();
				item.tweetId = commentItem.getTweetId();
				mDraftBoxItems.add(item);
			}
		}
		// Reply comments are also CommentDao objects; they are told apart only by the query that
		// returned them and by the commentId copied here.
		List<CommentDao> replyCommentItems = mContentToSendDataStoreInstance.getReplyComments();
		if (replyCommentItems != null && replyCommentItems.size() > 0) {
			for (CommentDao replyCommentItem : replyCommentItems) {
				DraftBoxItem item = new DraftBoxItem();
				item.type = REPLY_COMMENT;
				item.id = replyCommentItem.getId();
				item.content = replyCommentItem.getContent();
				item.tweetId = replyCommentItem.getTweetId();
				item.commentId = replyCommentItem.getCommentId();
				mDraftBoxItems.add(item);
			}
		}
    	}

	@Override
	public int getCount() {
		return mDraftBoxItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mDraftBoxItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// Recycled rows are reused as is; the type, the text and the delete listener are all reset
		// below, so no stale data shows.
		if (contentView == null) {
			contentView = View.inflate(DraftboxActivity.this, R.layout.draftbox_item_layout, null);
		}
		TextView type = (TextView) contentView.findViewById(R.id.draft_item_type);
		TextView content = (TextView) contentView.findViewById(R.id.draftbox_item_content);
		ImageView delete = (ImageView) contentView.findViewById(R.id.draftbox_item_delete_btn);
		final DraftBoxItem draftboxItem = mDraftBoxItems.get(position);
		int typeResId;
		switch (draftboxItem.type) {
			case TWEET:
				typeResId = R.string.tweet_string;
				break;
			case REPOST:
				typeResId = R.string.repost_string;
				break;
			// Covers both COMMENT and REPLY_COMMENT, which share the comment label.
			default:
				typeResId = R.string.comment_string;
				break;
		}
		type.setText(typeResId);
		content.setText(draftboxItem.content);
		// Rebound on every getView so a recycled row deletes the draft it now shows.
		delete.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				mContentToSendDataStoreInstance.removeItem(draftboxItem.id);
				// Removed by object rather than by index, so the right entry goes even after
				// earlier removals have shifted positions.
				mDraftBoxItems.remove(draftboxItem);
				notifyDataSetChanged();
			}
		});
		return contentView;
	}
    }
}
