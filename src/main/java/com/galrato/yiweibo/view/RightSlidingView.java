/*
 * Fills the side drawer. Each entry opens a screen or runs an action, then closes the drawer 300
 * ms later through hideMe. The header shows the stored user name and an avatar read on a
 * background thread from the app's private "userImage" file; if that read fails, a host
 * MainActivity is asked once to fetch the logged-in user's info. updateUnreadCount reads three
 * unread counters off the UI thread and fades number badges in or out when a counter differs from
 * the value last shown. hideMe closes the drawer and finishes the host unless the host is
 * MainActivity.
 */
package com.galrato.yiweibo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrato.yiweibo.AboutActivity;
import com.galrato.yiweibo.AtAndCommentActivity;
import com.galrato.yiweibo.BaseActivity;
import com.galrato.yiweibo.FavoritesActivity;
import com.galrato.yiweibo.MainActivity;
import com.galrato.yiweibo.R;
import com.galrato.yiweibo.SearchActivity;
import com.galrato.yiweibo.SettingsActivity;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.Utils;
import com.galrato.yiweibo.util.ViewUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RightSlidingView extends ScrollView {

	/**
	 * Maps an unread count to its badge drawable. Keys 1 to 10 each have their own image, and key
	 * 11 holds the "10 plus" image used for every count above 10.
	 */
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, Integer> mNumberMap = new HashMap<Integer, Integer>();
	
	/**
	 * Counts last applied to the badges, each starting at 0. updateUnreadCount compares new counts
	 * against these to decide whether to animate.
	 */
	private int mUnreadAtTweet;
	
	private int mUnreadAtComment;
	
	private int mUnreadComment;
	
	public RightSlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mNumberMap.put(1, R.drawable.ico_drawer_1);
		mNumberMap.put(2, R.drawable.ico_drawer_2);
		mNumberMap.put(3, R.drawable.ico_drawer_3);
		mNumberMap.put(4, R.drawable.ico_drawer_4);
		mNumberMap.put(5, R.drawable.ico_drawer_5);
		mNumberMap.put(6, R.drawable.ico_drawer_6);
		mNumberMap.put(7, R.drawable.ico_drawer_7);
		mNumberMap.put(8, R.drawable.ico_drawer_8);
		mNumberMap.put(9, R.drawable.ico_drawer_9);
		mNumberMap.put(10, R.drawable.ico_drawer_10);
		mNumberMap.put(11, R.drawable.ico_drawer_10_plus);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Opens AtAndCommentActivity with the Comment type. The entries below follow the same
		// pattern: start an activity, then post hideMe on this view's handler with a 300 ms delay.
		findViewById(R.id.comment_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AtAndCommentActivity.class);
				intent.putExtra("com.galrato.yiweibo.AtAndComment.Type",
						"com.galrato.yiweibo.AtAndComment.Type.Comment");
				intent.putExtra("activity_start_from_sliding_menu", true);
				
				getContext().startActivity(intent);
				
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMe();
					}
				}, 300);
			}
		});
		
		// Unlike the other two AtAndCommentActivity entries, this one sets no type extra.
		findViewById(R.id.mentioned_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AtAndCommentActivity.class);
				intent.putExtra("activity_start_from_sliding_menu", true);
				getContext().startActivity(intent);
				
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMe();
					}
				}, 300);
			}
		});
		
		findViewById(R.id.mentioned_comment_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AtAndCommentActivity.class);
				intent.putExtra("com.galrato.yiweibo.AtAndComment.Type",
						"com.galrato.yiweibo.AtAndComment.Type.AtInComment");
				intent.putExtra("activity_start_from_sliding_menu", true);
				getContext().startActivity(intent);
				
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMe();
					}
				}, 300);
			}
		});
		
		((AvatarView)findViewById(R.id.user_image)).setBorderColor(
				getContext().getResources().getColor(R.color.right_sliding_view_user_image_border));
		
		findViewById(R.id.user_image).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means no user id is stored; in that case nothing happens and the drawer stays
				// open.
				long userId = PreferenceStore.readUserId(getContext());
				if(userId != -1) {
					IntentUtils.gotoPeopleDetailActivity(getContext(), userId);
					
					postDelayed(new Runnable() {
						@Override
						public void run() {
							hideMe();
						}
					}, 300);
				}
			}
		});
		
		findViewById(R.id.myfav_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FavoritesActivity.class);
				intent.putExtra("activity_start_from_sliding_menu", true);
				getContext().startActivity(intent);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMe();
					}
				}, 300);
			}
		});
		
		findViewById(R.id.settings_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), SettingsActivity.class);
				intent.putExtra("activity_start_from_sliding_menu", true);
				getContext().startActivity(intent);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMe();
					}
				}, 300);
			}
		});
		
		// Unlike the other Intents built in this method, this one carries no
		// activity_start_from_sliding_menu extra.
		findViewById(R.id.search_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), SearchActivity.class);
				getContext().startActivity(intent);
				
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMe();
					}
				}, 300);
			}
		});
		
		findViewById(R.id.signout_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button signs out; any other button leaves everything
						// as it was.
						if(DialogInterface.BUTTON_POSITIVE == which) {
							PreferenceStore.clearAccessToken(getContext());
							
							// Only a MainActivity host is refreshed in place; any other host is
							// finished by hideMe below.
							if(getContext() instanceof MainActivity) {
								((MainActivity)getContext()).refreshPage(true);
							}
							
							// The list cache is cleared after 1000 ms, so hideMe, delayed by only
							// 300 ms, runs before it.
							postDelayed(new Runnable() {
								@Override
								public void run() {
									Utils.clearSerializedListCache();
								}
							}, 1000);
							
							postDelayed(new Runnable() {
								@Override
								public void run() {
									hideMe();
								}
							}, 300);
						}
					}
				};
				
				ViewUtils.showConfirmDialog(getContext(),
						R.string.sign_out_confirm_string, listener);
			}
		});
		
		findViewById(R.id.about_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AboutActivity.class);
				intent.putExtra("activity_start_from_sliding_menu", true);
				getContext().startActivity(intent);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMe();
					}
				}, 300);
			}
		});
		
		// The header starts from stored values. updateUserName skips null or empty names, which
		// leaves the layout's own text in place.
		updateUserName(PreferenceStore.readUserName(getContext()));
		
		updateUserImage();
	}
	
	public void updateUserName(String userName) {
		if(!TextUtils.isEmpty(userName)) {
			((TextView)findViewById(R.id.user_name)).setText(userName);
		}
	}
	
	/**
	 * Reads the three counters on a background thread and applies them on the UI thread. The
	 * result list is in the order comments to me, mentioned tweets, mentioned comments, and
	 * onPostExecute reads it by those same indexes.
	 */
	public void updateUnreadCount() {
		AsyncTask<Void, Void, List<Integer>> loadUnreadCountTask =
				new AsyncTask<Void, Void, List<Integer>>() {
			@Override
			protected List<Integer> doInBackground(Void... params) {
				List<Integer> result = new ArrayList<Integer>();
				result.add(PreferenceStore.getToMeCommentsUnreadCount(getContext()));
				result.add(PreferenceStore.getMentionedTweetsUnreadCount(getContext()));
				result.add(PreferenceStore.getMentionedCommentsUnreadCount(getContext()));
				return result;
			}
			
			@Override
			protected void onPostExecute(List<Integer> result) {
				final ImageView unreadCommentView = (ImageView)findViewById(R.id.comment_view).
						findViewById(R.id.drawer_count_view);
				final ImageView unreadAtView = (ImageView)findViewById(R.id.mentioned_view).
						findViewById(R.id.drawer_count_view);
				final ImageView unreadAtCommentView = (ImageView)findViewById(R.id.mentioned_comment_view).
						findViewById(R.id.drawer_count_view);
				
				updateCountImageView(unreadCommentView, result.get(0), mUnreadComment);
				updateCountImageView(unreadAtView, result.get(1), mUnreadAtTweet);
				updateCountImageView(unreadAtCommentView, result.get(2), mUnreadAtComment);
				
				// Stored only after the comparisons above, because those comparisons need the
				// previous values.
				mUnreadComment = result.get(0);
				mUnreadAtTweet = result.get(1);
				mUnreadAtComment = result.get(2);
			}
			
			// Does nothing when the count has not changed. A count of zero fades the badge out
			// over 300 ms and sets it INVISIBLE at the end, because the alpha animation alone does
			// not keep the view hidden after it finishes. A positive count picks its image, so 7
			// uses key 7 and 25 uses key 11, then makes the badge visible and fades it in.
			private void updateCountImageView(final ImageView view, int newValue, int oldValue) {
				if(newValue != oldValue) {
					if(newValue == 0) {
						AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
						outAnimation.setDuration(300);
						outAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								view.setVisibility(View.INVISIBLE);
							}
						});
						
						view.startAnimation(outAnimation);
					} else {
						if(newValue < 11) {
							view.setImageResource(mNumberMap.get(newValue));
						} else {
							view.setImageResource(mNumberMap.get(11));
						}
						
						view.setVisibility(View.VISIBLE);
						
						AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
						inAnimation.setDuration(300);
						inAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						
						view.startAnimation(inAnimation);
					}
				}
			}
		};
		
		loadUnreadCountTask.execute();
	}
	
	/**
	 * Set once the first failed avatar load has asked MainActivity for user info, so later
	 * failures in this view do not ask again.
	 */
	private boolean mTryToGetUserInfoFlag = false;
	
	public void updateUserImage() {
		// Nothing is read when the stored access token is not a valid session.
		if(!PreferenceStore.readAccessToken(getContext()).isSessionValid()) {
			return;
		}
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Reads the avatar cached in the app's private files. A missing file, data
					// that decodes to a null bitmap, or a bitmap with a zero width or height all
					// end up in the catch below.
					FileInputStream input = getContext().openFileInput("userImage");
					final Bitmap bmp;
					try {
						bmp = BitmapFactory.decodeStream(input);
					} finally {
						input.close();
					}
					if(bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
						throw new Exception("bmp is not valid image");
					}
						
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((AvatarView)findViewById(R.id.user_image)).setImageBitmap(bmp);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					
					// getLoginUserInfo is requested at most once per view, and only when the host
					// is MainActivity.
					if(!mTryToGetUserInfoFlag &&
							(getContext() instanceof MainActivity)) {
						mTryToGetUserInfoFlag = true;
						
						// 当只有图片为空的时候才重新获取用户信息
						((MainActivity)getContext()).getLoginUserInfo();
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Assumes the context is a BaseActivity that has a sliding menu. It closes the menu only when
	 * the menu is showing, and finishes any host other than MainActivity.
	 */
	private void hideMe() {
		BaseActivity activity = (BaseActivity)getContext();
		SlidingMenu menu = activity.getSlidingMenu();
		if(menu.isMenuShowing()) {
			menu.toggle(false);
		}
		
		if(!(activity instanceof MainActivity)) {
			activity.finish();
		}
	}
}
