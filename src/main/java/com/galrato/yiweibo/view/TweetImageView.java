/*
 * An ImageView that sizes itself from its drawable's aspect ratio, padding included. The three
 * setters only store flags that the next measure pass reads. onMeasure lets the parent resolve
 * each dimension. It then makes the height follow the width, and optionally the width follow the
 * height, so the image keeps its shape. Last, it caps the height.
 */
package com.galrato.yiweibo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TweetImageView extends ImageView {
	private boolean mAutoAdjustHeight = false;
	private boolean mAdjustWidthIfNeeded = false;
	private int mMaxViewHeight = Integer.MAX_VALUE;

	public TweetImageView(Context context) {
		this(context, null);
	}

	public TweetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAutoAdjustHeight(boolean autoAdjustHeight) {
		mAutoAdjustHeight = autoAdjustHeight;
	}

	public void setAdjustWidthIfNeeded(boolean value) {
		mAdjustWidthIfNeeded = value;
	}

	public void setMaxViewHeight(int maxHeight) {
		mMaxViewHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Drawable d = getDrawable();
		int w = 0, h = 0;
		if(d == null) {
			h = w;
		} else {
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();
			// A drawable with no intrinsic size reports -1, so sizes of zero or less become 1.
			w = w <= 0? 1: w;
			h = h <= 0? 1: h;
		}
		final int pleft = getPaddingLeft();
		final int pright = getPaddingRight();
		final int ptop = getPaddingTop();
		final int pbottom = getPaddingBottom();

		w += pleft + pright;
		h += ptop + pbottom;

		int widthSize = resolveSize(w, widthMeasureSpec);
		int heightSize = resolveSize(h, heightMeasureSpec);

		// w can be 0 when there is no drawable and no padding
		if(w > 0 && ((h < w) || mAutoAdjustHeight)) {
			// For example, a 200x100 drawable with no padding and a resolved width of 400 gives
			// height 400*100/200 = 200.
			heightSize = widthSize * h / w;
		}
		// heightSize may already have been rescaled above when mAutoAdjustHeight is set.
		if((w < h) && mAdjustWidthIfNeeded) {
			widthSize = heightSize * w / h;
		}
		
		// The cap is applied after scaling, so a capped view no longer keeps the drawable's ratio;
		// the default MAX_VALUE means no cap.
		if(heightSize > mMaxViewHeight)
			heightSize = mMaxViewHeight;

		setMeasuredDimension(widthSize, heightSize);
	}
}
