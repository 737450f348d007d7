/*
 * Reads one user search hit, keeping only uid, screen_name and followers_count and skipping every
 * other key.
 */
package com.galrato.yiweibo.datastructure;

import com.galrato.yiweibo.util.JsonReader;

import java.io.IOException;

public class SearchUserResultItem {

	// 看User的字段
	public long mUid; // 用户ID
	public String mScreenName; // 微博昵称
	public int mFollowersCount; // 粉丝数

	// 所有的结果单项
	public static SearchUserResultItem parseSearchUserResultItem(JsonReader reader)
			throws IOException {
		SearchUserResultItem item = new SearchUserResultItem();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// There is no null check, so each of the three keys is expected to carry a non-null
			// value of the type read.
			if ("uid".equals(name)) {
				item.mUid = reader.nextLong();
			} else if ("screen_name".equals(name)) {
				item.mScreenName = reader.nextString();
			} else if ("followers_count".equals(name)) {
				item.mFollowersCount = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return item;
	}

}
