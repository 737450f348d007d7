/*
 * Binds one comment row: the user's name with an icon, the comment parsed into clickable text, a
 * formatted time and the avatar. setData fills child views that onFinishInflate looks up, so it
 * can only be called after inflation. The avatar either appears at once or shows a placeholder
 * until the loader's listener delivers a bitmap whose URL still matches the one recorded for the
 * current binding.
 */
package com.galrato.yiweibo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrato.yiweibo.BaseActivity;
import com.galrato.yiweibo.R;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.util.ImageLoader;
import com.galrato.yiweibo.util.ImageUtils;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.MyTextUtils;
import com.galrato.yiweibo.util.Utils;
import com.galrato.yiweibo.util.ViewUtils;

public class CommentView extends RelativeLayout {

	private AvatarView mUserImageView;
	
	private TextView mUserNameView;
	
	private TextView mCommentView;
	
	private TextView mTimeView;
	
	/**
	 * URL of the avatar this view is still waiting for, or null when it waits for none. The
	 * listener compares against it, so a late download for a user this view showed earlier is
	 * dropped.
	 */
	private String mPendingDownloadImageUrl;
	
	private ImageLoader.ImageLoaderListener mListener = new ImageLoader.ImageLoaderListener() {
		
		@Override
		public void onImageLoadSuccessfully(Bitmap bitmap, String url, Object data) {
			if(url.equals(mPendingDownloadImageUrl)) {
				mUserImageView.setImageBitmap(bitmap);
			}
		}
		
		@Override
		public void onImageLoadFailed(String url) {
			
		}
	};
	
	public CommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mUserImageView = (AvatarView)findViewById(R.id.user_image_id);
		mUserNameView = (TextView)findViewById(R.id.user_name_id);
		mCommentView = (TextView)findViewById(R.id.user_comment_id);
		mTimeView = (TextView)findViewById(R.id.time_view_id);
	}
	
	public void setData(final User user, String comment,
			String source, String time) {
		// Cleared first so that a download started by an earlier binding can no longer replace
		// this row's avatar.
		mPendingDownloadImageUrl = null;
		
		mUserNameView.setText(user.mScreenName);
		ViewUtils.updateTextViewIconForUser(user, mUserNameView);
		
		mCommentView.setText(comment);
		mCommentView.setText(MyTextUtils.parseTweetContent(comment, (BaseActivity)getContext()));
		mCommentView.setMovementMethod(MyLinkMovementMethod.getInstance());
		
		mTimeView.setText(Utils.generateTimeText(time, getContext()));
		
		// When the helper returns false, the male placeholder is shown and the URL is recorded so
		// the listener can apply the bitmap once it arrives.
		if(!ImageUtils.updateThumbnailImageView(user.mProfileImageUrl,
				mUserImageView.getAvatarImageView(), mListener, false)) {
			mPendingDownloadImageUrl = user.mProfileImageUrl;
			
			mUserImageView.setImageResource(R.drawable.male);
		}
		
		// Set again on each binding, so a tap opens the profile of the user currently shown rather
		// than an earlier one.
		mUserImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.gotoPeopleDetailActivity(getContext(), user.mId);
			}
		});
	}
}
