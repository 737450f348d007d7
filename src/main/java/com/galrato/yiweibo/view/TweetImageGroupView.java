/*
 * A FrameLayout whose only child is the tweet_image_group_view layout, inflated in the
 * constructor; the one-argument constructor delegates to the two-argument one.
 */
package com.galrato.yiweibo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galrato.yiweibo.R;

/** 显示微博图片组的View，内容由tweet_image_group_view布局构造。 */
public class TweetImageGroupView extends FrameLayout {

    public TweetImageGroupView(Context context) {
        this(context, null);
    }

    public TweetImageGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with a null parent drops the root's XML layout parameters, so addView gives it
        // FrameLayout defaults.
        addView(View.inflate(context, R.layout.tweet_image_group_view, null));
    }
}
