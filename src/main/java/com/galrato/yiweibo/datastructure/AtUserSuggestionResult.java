/*
 * Holds one suggested user: a numeric id and a nickname.
 */
package com.galrato.yiweibo.datastructure;

public class AtUserSuggestionResult {

	public long mUid;
	public String mNickname;

}
