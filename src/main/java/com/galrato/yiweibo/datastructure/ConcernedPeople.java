package com.galrato.yiweibo.datastructure;

import android.graphics.Bitmap;

/**
 * Holds a decoded Bitmap, so unlike the parsed types it is not Serializable.
 */
public class ConcernedPeople {
	public int mCount; // 数量
	public long mUserId; // 用户id
	public String mScreenName; // 微博昵称
	public String mLocation; // 地址
	public String mDescription; // 个人描述
	public String mGender; // 性别
	public Bitmap mUserImage; // 用户头像
}
