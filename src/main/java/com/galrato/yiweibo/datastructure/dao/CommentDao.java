/*
 * Plain bean for one queued comment or reply: its row id, text, target tweet id and, for replies,
 * target comment id. Setters store values as given, without checks, and fields stay 0 or null
 * until set.
 */
package com.galrato.yiweibo.datastructure.dao;

/**
 * A queued comment (action_type 2) or reply (action_type 3, with the comment id) of
 * ContentToSendDataStore; id is the store row id.
 */
public class CommentDao {
	private int mId;
	private String mContent;
	private long mTweetId;
	private long mCommentId;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public long getTweetId() {
		return mTweetId;
	}

	public void setTweetId(long tweetId) {
		mTweetId = tweetId;
	}

	public long getCommentId() {
		return mCommentId;
	}

	public void setCommentId(long commentId) {
		mCommentId = commentId;
	}
}
