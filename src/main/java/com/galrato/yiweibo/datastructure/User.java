/*
 * Fills a user profile from one JSON object, with one branch per known key and skipValue for the
 * rest. No branch checks for JSON null, so every matched key is read with its typed call and
 * assumes a value of that type. A nested status is handed to Tweet.parseTweet, which may in turn
 * call parseUser for that post's author, so profiles and posts can nest within each other.
 */
package com.galrato.yiweibo.datastructure;

import com.galrato.yiweibo.util.JsonReader;

import java.io.IOException;
import java.io.Serializable;

public class User implements Serializable {
	/**
	 * Fixed id for Java serialization; the nested Tweet field is also Serializable, which
	 * serializing a User that holds a status requires.
	 */
	private static final long serialVersionUID = 2112717735344662867L;

	// User 做好的字段
	public long mId; // 用户id
	public String mIdstr; // 字符串
	public String mScreenName; // 微博昵称
	public String mName; // 友好显示名称
	/**
	 * Province and city are ints here, while Geo keeps its codes as strings.
	 */
	public int mProvince; // 省份编码
	public int mCity; // 城市编码
	public String mLocation; // 地址
	public String mDescription; // 个人描述
	public String mUrl; // 用户博客地址
	public String mProfileImageUrl; // 自定义图像
	public String mProfileUrl; // 用户的微博统一URL地址
	public String mDomain; // 用户个性化URL
	public String mGender;
	public String mRemark; // 备注信息。

	public String mAvatarLarge; // 用户大头像地址
	public String mCreatedAt; // 用户创建（注册）时间


	public int mFollowersCount; // 粉丝数
	public int mFriendsCount; // 关注数
	public int mStatusesCount; // 微博数
	/**
	 * Filled from the key favourites_count, spelled with a u.
	 */
	public int mFavoritesCount; // 收藏数
	public int mOnlineStatus; // 用户在线状态
	public int mBiFollowersCount; // 互粉数
	
	public String mWeihao; // 微号

	
	public String mLang; // 用户当前的语言版本

	
	public int mVerifiedType; // 微博认证类型

	

	// 布尔型状态字段
	public boolean mAllowAllActMsg; // 私信
	public boolean mGeoEnabled; // 地理位置
	public boolean mVerified; // 微博加V认证
	public boolean mFollowing; // 关注
	public boolean mAllowAllComment; // 评论权限
	public boolean mFollowMe; // 互相关注

	// 微博字段
	public Tweet mStatus;
	
	// 认证原因
	public String mVerifiedReason;

	// user 里包含的所有字段
	public static User parseUser(JsonReader reader) throws IOException {
		// Starts from defaults (numbers 0, booleans false, references null), which is what any key
		// missing from the object leaves behind.
		User user = new User();
		// The reader must be at the object's start; after endObject it is past the closing brace,
		// so Tweet and the other parsers can continue with their next key.
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// If a key appears twice, the later value wins, since every branch simply assigns.
			if ("id".equals(name)) {
				user.mId = reader.nextLong();
			} else if ("idstr".equals(name)) {
				user.mIdstr = reader.nextString();
			} else if ("screen_name".equals(name)) {
				user.mScreenName = reader.nextString();
			} else if ("name".equals(name)) {
				user.mName = reader.nextString();
			} else if ("province".equals(name)) {
				user.mProvince = reader.nextInt();
			} else if ("city".equals(name)) {
				user.mCity = reader.nextInt();
			} else if ("location".equals(name)) {
				user.mLocation = reader.nextString();
			} else if ("description".equals(name)) {
				user.mDescription = reader.nextString();
			} else if ("url".equals(name)) {
				user.mUrl = reader.nextString();
			} else if ("profile_image_url".equals(name)) {
				user.mProfileImageUrl = reader.nextString();
			} else if ("profile_url".equals(name)) {
				user.mProfileUrl = reader.nextString();
			} else if ("domain".equals(name)) {
				user.mDomain = reader.nextString();
			} else if ("weihao".equals(name)) {
				user.mWeihao = reader.nextString();
			} else if ("gender".equals(name)) {
				user.mGender = reader.nextString();
			} else if ("followers_count".equals(name)) {
				user.mFollowersCount = reader.nextInt();
			} else if ("friends_count".equals(name)) {
				user.mFriendsCount = reader.nextInt();
			} else if ("statuses_count".equals(name)) {
				user.mStatusesCount = reader.nextInt();
			} else if ("favourites_count".equals(name)) {
				user.mFavoritesCount = reader.nextInt();
			} else if ("created_at".equals(name)) {
				user.mCreatedAt = reader.nextString();
			} else if ("following".equals(name)) {
				user.mFollowing = reader.nextBoolean();
			} else if ("allow_all_act_msg".equals(name)) {
				user.mAllowAllActMsg = reader.nextBoolean();
			} else if ("geo_enabled".equals(name)) {
				user.mGeoEnabled = reader.nextBoolean();
			} else if ("verified".equals(name)) {
				user.mVerified = reader.nextBoolean();
			} else if ("verified_type".equals(name)) {
				user.mVerifiedType = reader.nextInt();
			} else if ("remark".equals(name)) {
				user.mRemark = reader.nextString();
			} else if ("status".equals(name)) {
				// The post is parsed in full, with its own pictures, geo and forwarded post.
				user.mStatus = Tweet.parseTweet(reader);
			} else if ("allow_all_comment".equals(name)) {
				user.mAllowAllComment = reader.nextBoolean();
			} else if ("avatar_large".equals(name)) {
				user.mAvatarLarge = reader.nextString();
			} else if ("verified_reason".equals(name)) {
				user.mVerifiedReason = reader.nextString();
			} else if ("follow_me".equals(name)) {
				user.mFollowMe = reader.nextBoolean();
			} else if ("online_status".equals(name)) {
				user.mOnlineStatus = reader.nextInt();
			} else if ("bi_followers_count".equals(name)) {
				user.mBiFollowersCount = reader.nextInt();
			} else if ("lang".equals(name)) {
				user.mLang = reader.nextString();
			} else {
				// Unknown keys are consumed whole here, even when the value is an object or an
				// array.
				reader.skipValue();
			}
		}
		reader.endObject();

		return user;
	}

}
