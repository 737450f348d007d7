/*
 * Turns one repost object from the JSON stream into a flat record, handing the author to
 * User.parseUser and the forwarded post to Tweet.parseTweet. A known key is read only when its
 * value is not JSON null; otherwise, and for unknown keys, skipValue consumes the value so the
 * reader stays in step. The method needs the reader at an object start and returns with that
 * object fully consumed.
 */
package com.galrato.yiweibo.datastructure;

import com.galrato.yiweibo.util.JsonReader;
import com.galrato.yiweibo.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;

public class Repost implements Serializable {
	private static final long serialVersionUID = 1730188773794866436L;

	public String mCreatedAt; // Repost的创建时间
	public long mId; // Repost的Id
	public String mText; // Repost的内容
	public String mSource; // Repost的发布通过的微博来源

	public boolean mFavorited; // 是否收藏此条Repost的用户。
	public boolean mTruncated; // 判断Repost时候被截断，“TRUE”代表被截断。

	/**
	 * The in-reply-to ids are kept as strings here, while mId is a long.
	 */
	public String mInReplyToStatusId; // Repost的来自于谁
	public String mInReplyToUserId; // Repost的来自于谁
	public String mInReplyToScreenName; // Repost的来自于谁

	/**
	 * Null unless the object carried a non-null retweeted_status.
	 */
	public Tweet mRetweet; // 如果不为NULL的话
	public String mMid; // Repost的mid
	public int mRepostsCount; // 这条Repost的转发数
	public int mCommentsCount; // 评论的数量
	public User mUser;

	/**
	 * Example: {"id":5,"favorited":null,"foo":[1]} gives mId 5 and mFavorited false (the default,
	 * because the null is skipped), and foo is ignored after its whole array is skipped.
	 */
	public static Repost parseRepost(JsonReader reader) throws IOException {
		Repost repost = new Repost();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("created_at".equals(name) && reader.peek() != JsonToken.NULL) {
				repost.mCreatedAt = reader.nextString();
			} else if ("id".equals(name) && reader.peek() != JsonToken.NULL) {
				repost.mId = reader.nextLong();
			} else if ("text".equals(name) && reader.peek() != JsonToken.NULL) {
				repost.mText = reader.nextString();
			} else if ("source".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mSource = reader.nextString();
			} else if ("favorited".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mFavorited = reader.nextBoolean();
			} else if ("truncated".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mTruncated = reader.nextBoolean();
			} else if ("in_reply_to_status_id".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mInReplyToStatusId = reader.nextString();
			} else if ("in_reply_to_user_id".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mInReplyToUserId = reader.nextString();
			} else if ("in_reply_to_screen_name".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mInReplyToScreenName = reader.nextString();
			} else if ("mid".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				// mid is read as a string here, unlike Tweet where it is a long.
				repost.mMid = reader.nextString();

			} else if ("reposts_count".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mRepostsCount = reader.nextInt();
			} else if ("comments_count".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				repost.mCommentsCount = reader.nextInt();
			} else if ("user".equals(name) && reader.peek() != JsonToken.NULL) {
				repost.mUser= User.parseUser(reader); // 转发这条微博的人
			} else if ("retweeted_status".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				// The forwarded post is parsed in full, including its own user and any deeper
				// forwarded post.
				repost.mRetweet = Tweet.parseTweet(reader); // 该微博的转发的微博
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return repost;
	}

}
