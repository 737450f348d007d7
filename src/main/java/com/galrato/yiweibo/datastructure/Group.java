/*
 * Builds a group record from one JSON object, matching keys to fields and skipping the rest. The
 * keys id, visible, like_count and member_count are read as numbers, so the stream must hold
 * values the reader can turn into a long or an int; the other keys are strings.
 */
package com.galrato.yiweibo.datastructure;

import com.galrato.yiweibo.util.JsonReader;
import com.galrato.yiweibo.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;

public class Group implements Serializable {

	private static final long serialVersionUID = -796654092732326217L;
	public long mId; // 小组id
	public String mIdStr; // 小组字符串型id
	public String mName; // 小组名称
	public String mMode; // 小组类型
	/**
	 * Stored as an int, not a boolean, exactly as nextInt returns it.
	 */
	public int mVisible; // 小组是否开放可见
	public int mLikeCount; // 喜欢数量
	public int mMemberCount; // 成员数量
	public String mDescription; // 小组描述
	public String mProfileImageUrl; // 头像


	// 小组的全部字段
	public static Group parseGroup(JsonReader reader) throws IOException {
		Group group = new Group();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("id".equals(name) && reader.peek() != JsonToken.NULL) {
				group.mId = reader.nextLong(); // 小组id
			} else if ("idstr".equals(name) && reader.peek() != JsonToken.NULL) {
				group.mIdStr = reader.nextString(); // 字符串型小组id
			} else if ("name".equals(name) && reader.peek() != JsonToken.NULL) {
				group.mName = reader.nextString(); // 小组名称
			} else if ("mode".equals(name) && reader.peek() != JsonToken.NULL) {
				group.mMode = reader.nextString(); // 小组类型
			} else if ("visible".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				group.mVisible = reader.nextInt(); // 小组是否开放可见
			} else if ("like_count".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				group.mLikeCount = reader.nextInt(); // 小组喜欢的数量
			} else if ("member_count".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				group.mMemberCount = reader.nextInt(); // 成员的数量
			} else if ("description".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				group.mDescription = reader.nextString(); // 小组的描述
			} else if ("profile_image_url".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				group.mProfileImageUrl = reader.nextString(); // 小组的头像
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return group;
	}

}
