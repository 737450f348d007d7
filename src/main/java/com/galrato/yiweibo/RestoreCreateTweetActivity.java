/*
 * Reopens the new-tweet editor from a saved draft, restoring the location, the picture path and
 * the text from the intent.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class RestoreCreateTweetActivity extends CreateSthActivity {
  //从Intent中获取相应参数时使用的key
  public static final String PICPATH = "picPath";
  public static final String LAT = "lat";
  public static final String LNG = "lng";
  public static final String CONTENT = "content";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		mLat = intent.getStringExtra(LAT);
		mLng = intent.getStringExtra(LNG);
		mPicPath = intent.getStringExtra(PICPATH);
		String content = intent.getStringExtra(CONTENT);
		
		if (!TextUtils.isEmpty(content)){
			mAutoCompleteTextView.setText(content);
		}
		
		// Runs after mPicPath is set so the preview reflects the restored picture path.
		initImagePreview();
	}
}
