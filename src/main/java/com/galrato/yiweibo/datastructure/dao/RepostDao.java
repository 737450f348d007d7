/*
 * Plain bean for one queued repost: its row id, text, target tweet id and a leave-comment flag.
 * Setters store values unchecked, and unset fields keep Java defaults (0, null, false).
 */
package com.galrato.yiweibo.datastructure.dao;

/**
 * A queued repost of ContentToSendDataStore (action_type 1); id is the store row id.
 */
public class RepostDao {
	private int mId;
	private String mContent;
	private long mTweetId;
	/**
	 * Defaults to false until setLeaveComment is called.
	 */
	private boolean mLeaveComment;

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

	public boolean getLeaveComment() {
		return mLeaveComment;
	}

	public void setLeaveComment(boolean leaveComment) {
		mLeaveComment = leaveComment;
	}
}
