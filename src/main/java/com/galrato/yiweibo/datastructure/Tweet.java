/*
 * Parses a post object from the JSON stream, pulling in its author through User.parseUser, its
 * location through Geo.parseGeo, image thumbnails through parsePicUrls and a forwarded post by
 * calling itself. Both methods expect the reader at the start of their container and leave it just
 * past its end, so they can be nested inside other parsers. Counters start at zero and stay there
 * when their keys are absent.
 */
package com.galrato.yiweibo.datastructure;

import com.galrato.yiweibo.util.JsonReader;
import com.galrato.yiweibo.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class Tweet implements Serializable {

	private static final long serialVersionUID = -3513599084140300589L;

	// 1 是原Tweet 的所有字段
	public String mCreatedAt; // Tweet的创建时间
	public long mId; // Tweet的Id
	public long mMid; // 微博的Mid
	public String mIdstr; // Tweet 的字符串型的Id
	public String mText; // Tweet 的内容
	public String mSource; // Tweet 的发布通过的微博来源

	public boolean mFavorited; // 是否收藏此条Tweet的用户。
	public boolean mTruncated; // 判断Tweet时候被截断，“TRUE”代表被截断。

	public String mInReplyToStatusId; // Tweet的来自于谁
	public String mInReplyToUserId; // Tweet的来自于谁
	public String mInReplyToScreenName; // Tweet的来自于谁

	public Tweet mRetweetedStatus; // 即被转发的Tweet
	public User mUser; // Tweet的作者
	public Geo mGeo; // 地理信息字段

	/**
	 * Created up front so it is never null and parsePicUrls can append to it; a post without
	 * pic_urls keeps an empty list.
	 */
	public ArrayList<String> mPicUrls = new ArrayList<String>();// 图片缩略图地址
	public int mLevel; // 微博等级
	public String mThumbnailPic; // 缩略图，可选
	public String mBmiddlePic; // 中等尺寸图片，可选
	public String mOriginalPic; // 原始图片，可选

	public int mRepostsCount = 0; // 转发的数量
	public int mCommentsCount = 0; // 评论的数量
	public int mAttitudesCount; // 表态的数量


	// 把Tweet中所有的缩略图地址加入到ArrayList中
	public static void parsePicUrls(ArrayList<String> picUrls,
			JsonReader reader) throws IOException {
		// Walks an array of objects and appends each thumbnail_pic value; objects without that key
		// add nothing. Example: [{"thumbnail_pic":"a"},{"x":1},{"thumbnail_pic":"b"}] appends a,
		// then b. The list is appended to, not cleared, so entries already in it stay.
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			while (reader.hasNext()) {
				// nextName is called once per key inside this test, so the else branch must skip
				// the value to keep name and value reads paired.
				if ("thumbnail_pic".equals(reader.nextName())) {
					picUrls.add(reader.nextString());

				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		reader.endArray();
	}


	// 所有的Tweet 的字段
	public static Tweet parseTweet(JsonReader reader) throws IOException {
		Tweet tweet = new Tweet();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Only geo, user and retweeted_status check for JSON null; every other key is read
			// directly with its typed call and assumes a present, non-null value of that type.
			if ("created_at".equals(name)) {
				tweet.mCreatedAt = reader.nextString();
			} else if ("id".equals(name)) {
				tweet.mId = reader.nextLong();
			} else if ("mid".equals(name)) {
				tweet.mMid = reader.nextLong();
			} else if ("idstr".equals(name)) {
				tweet.mIdstr = reader.nextString();
			} else if ("text".equals(name)) {
				tweet.mText = reader.nextString();
			} else if ("source".equals(name)) {
				tweet.mSource = reader.nextString();
			} else if ("favorited".equals(name)) {
				tweet.mFavorited = reader.nextBoolean();
			} else if ("truncated".equals(name)) {
				tweet.mTruncated = reader.nextBoolean();
			} else if ("in_reply_to_status_id".equals(name)) {
				tweet.mInReplyToStatusId = reader.nextString();
			} else if ("in_reply_to_user_id".equals(name)) {
				tweet.mInReplyToUserId = reader.nextString();
			} else if ("in_reply_to_screen_name".equals(name)) {
				tweet.mInReplyToScreenName = reader.nextString();
			}else if ("pic_urls".equals(name)) {
				parsePicUrls(tweet.mPicUrls, reader);
			} else if ("thumbnail_pic".equals(name)) {
				tweet.mThumbnailPic = reader.nextString();
			} else if ("bmiddle_pic".equals(name)) {
				tweet.mBmiddlePic = reader.nextString();
			} else if ("original_pic".equals(name)) {
				tweet.mOriginalPic = reader.nextString();
			} else if ("geo".equals(name) && reader.peek() != JsonToken.NULL) {
				tweet.mGeo = Geo.parseGeo(reader); // 地理信息字段 geo
			} else if ("user".equals(name) && reader.peek() != JsonToken.NULL) {
				tweet.mUser = User.parseUser(reader); // 微博作者的用户信息字段 user
			} else if ("retweeted_status".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				// Recursion depth follows how deeply forwarded posts are nested in the input.
				tweet.mRetweetedStatus = parseTweet(reader); // retweeted_status
			} else if ("reposts_count".equals(name)) {
				tweet.mRepostsCount = reader.nextInt();
			} else if ("comments_count".equals(name)) {
				tweet.mCommentsCount = reader.nextInt();
			} else if ("attitudes_count".equals(name)) {
				tweet.mAttitudesCount = reader.nextInt(); // 表态数
			} else if ("mlevel".equals(name)) {
				tweet.mLevel = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return tweet;
	}

}
