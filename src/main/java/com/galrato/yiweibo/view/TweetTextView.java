/*
 * A TextView for tweet text with 1.1x line spacing and the app's global typeface, unless the
 * system font is chosen; it reports a touch as handled only after setLinkHit(true).
 */
package com.galrato.yiweibo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galrato.yiweibo.YiweiboApp;

public class TweetTextView extends TextView {
	private boolean mLinkHit;

	public TweetTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLineSpacing(0, 1.1f);
		if(!YiweiboApp.useSystemFont())
			setTypeface(YiweiboApp.getGlobalTypeface());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only consume the touch when a link was hit
		boolean ret = super.onTouchEvent(event);
		// The flag counts for one event only, and false lets the touch reach parent views.
		if (mLinkHit) {
			mLinkHit = false;
		} else {
			ret = false;
		}
		return ret;
	}

	public void setLinkHit(boolean value) {
		mLinkHit = value;
	}
}
