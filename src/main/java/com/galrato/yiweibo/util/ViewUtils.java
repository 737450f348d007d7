/*
 * Static helpers that fill labels and follower/following rows from User data, add a verification
 * badge beside a name, remove ListView dividers and show an OK/Cancel confirmation dialog.
 * updateFollowerOrFollowingPeopleView sets the name and passes the same TextView to
 * updateTextViewIconForUser for the badge. It then picks a description, loads the thumbnail into
 * AvatarView's inner image view, and wires a tap on the avatar to open that user's detail screen.
 */
package com.galrato.yiweibo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.R;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.view.AvatarView;

/**
 * A util class about common view operation.
 */
public class ViewUtils {

    /**
     * 专用于微博详情页面界面更新
     */
    public static class TweetBaseLayoutViewHolder {
        public TextView mWeiboContentTextView;
        public GridView mWeiboContentGridView;
        public ImageView mWeiboContentImageView;
        /**
         * Parent container of the reposted post; this field and the three below describe the
         * reposted post, and the three above describe the post itself.
         */
        public View mRefWeiboView;// 转发父布局
        public TextView mRefWeiboContentTextView;
        public GridView mRefWeiboContentGridView;
        public ImageView mRefWeiboContentImageView;
    }

    /**
     * Image load callback used for thumbnail images.
     * 
     */
    public interface LoadImageCallback {
        public void imageLoaded(Bitmap bitmap, String url);
    }

    /**
     * Hides the divider of {@code listView}.
     * 
     * @param listview
     */
    public static void hideListViewDivider(ListView listview) {
        listview.setDivider(null);
        listview.setDividerHeight(0);
    }

    /**
     * 设置备注或者昵称
     * @param tv
     * @param user
     */
    public static void setRemarkOrScreenName(TextView tv,
    		User user) {
    	// A remark, when present, takes precedence over the screen name; a null or empty remark
    	// falls back to the screen name.
    	if (TextUtils.isEmpty(user.mRemark)) {
    		tv.setText(user.mScreenName);
		} else {
			tv.setText(user.mRemark);
		}
	}
    
    /**
     * Updates {@code view}'s UI based on {@code user} data.
     * 
     * @param view
     * @param user
     */
    public static void updateFollowerOrFollowingPeopleView(final View view, final User user) {
        TextView userNameTextView = (TextView) view.findViewById(R.id.user_name_id);
        TextView userDescTextView = (TextView) view.findViewById(R.id.user_description_id);
        AvatarView userImageView = (AvatarView) view.findViewById(R.id.user_image_id);
        userNameTextView.setText(user.mScreenName);

        updateTextViewIconForUser(user, userNameTextView);// icon图标

        // The default text is set first so a reused row never keeps an earlier user's description;
        // the verified reason is checked last, so it overrides the user's own description when
        // both exist.
        userDescTextView.setText(R.string.user_default_description);// 描述

        if (!TextUtils.isEmpty(user.mDescription)) {
            userDescTextView.setText(user.mDescription);
        }
        if (!TextUtils.isEmpty(user.mVerifiedReason)) {
        	userDescTextView.setText(user.mVerifiedReason);
        }

        String imageUrl = user.mProfileImageUrl;
        // The male drawable is the placeholder handed to the thumbnail loader, and the image goes
        // into AvatarView's inner rounded view rather than the AvatarView itself.
        ImageUtils.updateThumbnailImageView(imageUrl, userImageView.getAvatarImageView(), view.getResources()
                .getDrawable(R.drawable.male));

        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures view and user, so each call replaces any earlier listener
                // with one for the current user.
                IntentUtils.gotoPeopleDetailActivity(view.getContext(), user.mId);
            }
        });
    }

    /**
     * Updates the {@code user}'s icon in {@code textview}, using the {@code user}'s verified type.
     * 
     * @param user
     * @param textview
     */
    public static void updateTextViewIconForUser(User user, TextView textview) {
        Drawable drawable = null;
        // Negative types get no badge, 0 a yellow V and 1 to 9 a blue V; 10 and above also leave
        // drawable null.
        if (user.mVerifiedType < 0) {
            drawable = null;
        } else if (user.mVerifiedType == 0) {
            drawable = textview.getResources().getDrawable(R.drawable.ico_yellow_v);
        } else if (user.mVerifiedType < 10) {
            drawable = textview.getResources().getDrawable(R.drawable.ico_blue_v);
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        // The right compound drawable is always replaced, so a null drawable clears a badge left
        // on the TextView by an earlier user.
        textview.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        textview.setCompoundDrawablePadding(textview.getResources().getDimensionPixelSize(R.dimen.half_padding));
    }

    /**
     * Shows a confirm dialog before executing {@code messageDialogClickListener}
     * 
     * @param context
     * @param promptMessageId
     * @param messageDialogClickListener
     */
    public static void showConfirmDialog(Context context, int promptMessageId,
            DialogInterface.OnClickListener messageDialogClickListener) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        // setCancelable(false) stops the back key or an outside tap from dismissing the dialog;
        // both buttons share one listener, which tells them apart by its which argument
        // (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
        AlertDialog alertDialog = ab.setMessage(promptMessageId).setCancelable(false)
                .setPositiveButton(android.R.string.ok, messageDialogClickListener)
                .setNegativeButton(android.R.string.cancel, messageDialogClickListener).create();
        alertDialog.show();
    }

}
