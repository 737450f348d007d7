/*
 * Reads one comment object from a streaming JSON reader into public fields, recursing into its
 * author, the post it belongs to and the comment it replies to. The reader must sit at the start
 * of an object; on return it sits just past that object's end, so a caller can keep reading
 * sibling keys. Unknown keys and keys whose value is JSON null are skipped, leaving the field at
 * its default.
 */
package com.galrato.yiweibo.datastructure;

import com.galrato.yiweibo.util.JsonReader;
import com.galrato.yiweibo.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;

public class Comment implements Serializable {

	/**
	 * Fixed so serialized instances still match after recompiling; changing a field's type still
	 * breaks reading older serialized data.
	 */
	private static final long serialVersionUID = 8394102661198413543L;

	public String mCreatedAt;
	public long mId;
	public String mText;
	public String mSource;
	public User mUser;
	public String mMid;
	public String mIdstr;
	public Tweet mTweet;
	public Comment mReplyComment;


	public static Comment parseComment(JsonReader reader) throws IOException {
		Comment comment = new Comment();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Each branch checks peek before reading, so a null value falls through to skipValue;
			// for example {"text":null} leaves mText null.
			if ("created_at".equals(name) && reader.peek() != JsonToken.NULL) {
				comment.mCreatedAt = reader.nextString();
			} else if ("id".equals(name) && reader.peek() != JsonToken.NULL) {
				comment.mId = reader.nextLong();
			} else if ("text".equals(name) && reader.peek() != JsonToken.NULL) {
				comment.mText = reader.nextString();
			} else if ("source".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				comment.mSource = reader.nextString();
			} else if ("user".equals(name) && reader.peek() != JsonToken.NULL) {
				comment.mUser = User.parseUser(reader);
			} else if ("mid".equals(name) && reader.peek() != JsonToken.NULL) {
				comment.mMid = reader.nextString();
			} else if ("idstr".equals(name) && reader.peek() != JsonToken.NULL) {
				comment.mIdstr = reader.nextString();
			} else if ("status".equals(name) && reader.peek() != JsonToken.NULL) {
				comment.mTweet = Tweet.parseTweet(reader);
			} else if ("reply_comment".equals(name) && reader.peek() != JsonToken.NULL) {
				// A replied-to comment goes through this same method, so nesting depth follows the
				// JSON.
				comment.mReplyComment = parseComment(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return comment;
	}

}
