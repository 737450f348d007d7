/*
 * Reopens the repost editor from a saved draft, filling in the tweet id, the text and the
 * leave-comment checkbox from the intent. Sending is left to the parent activity.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class RestoreCreateRepostActivity extends CreateRepostActivity {
  //从Intent中获取相应参数时使用的key
	public static final String TWEETID = "tweetId";
	public static final String CONTENT = "content";
	public static final String LEAVECOMMENT = "leaveComment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String content = intent.getStringExtra(CONTENT);
		boolean leaveComment = intent.getBooleanExtra(LEAVECOMMENT, false);
		mTweetId = intent.getLongExtra(TWEETID, -1);
		
		if (!TextUtils.isEmpty(content)){
			mAutoCompleteTextView.setText(content);
		}

		// The box stays unchecked when the intent carries no flag.
		mCreateCheckBox.setChecked(leaveComment);
	}
}
