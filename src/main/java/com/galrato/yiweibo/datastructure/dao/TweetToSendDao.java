/*
 * Plain bean for one queued tweet: its row id, text, coordinates as strings, and a picture path.
 * Values are stored unchecked, and every String field stays null until set.
 */
package com.galrato.yiweibo.datastructure.dao;

/**
 * A queued tweet of ContentToSendDataStore (action_type 0); id is the store row id.
 */
public class TweetToSendDao {
	private int mId;
	private String mContent;
	/**
	 * Coordinates are kept as strings, the same form NewTweetController's send methods take.
	 */
	private String mLat;
	private String mLng;
	private String mPicPath;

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

	public String getLat() {
		return mLat;
	}

	public void setLat(String lat) {
		mLat = lat;
	}

	public String getLng() {
		return mLng;
	}

	public void setLng(String lng) {
		mLng = lng;
	}

	public String getPicPath() {
		return mPicPath;
	}

	public void setPicPath(String picPath) {
		mPicPath = picPath;
	}
}
