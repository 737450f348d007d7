/*
 * Shows one tweet as a scrolling page: a list header with the author, time, source, images and any
 * retweeted post, a paged list of comments, and a footer that switches between loading, load-more
 * and no-comment states. A bottom bar offers repost, comment and a popup with favorite, share,
 * copy and delete. setTweet must run before anything else, because it stores the tweet, builds the
 * header and footer, and creates the adapter, which asks for the first comment page at once. Each
 * comment page arrives through the adapter's listener, which appends rows, overwrites the tweet's
 * comment count and picks the footer state. While the view is attached, a broadcast receiver puts
 * newly sent comments for this tweet at the top of the list.
 */
package com.galrato.yiweibo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galrato.yiweibo.CreateCommentActivity;
import com.galrato.yiweibo.CreateCommentToCommentActivity;
import com.galrato.yiweibo.CreateRepostActivity;
import com.galrato.yiweibo.R;
import com.galrato.yiweibo.RepostActivity;
import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.controller.ControllerBaseRequestListener;
import com.galrato.yiweibo.controller.CreateFavoriteController;
import com.galrato.yiweibo.controller.DestroyCommentController;
import com.galrato.yiweibo.controller.DestroyFavoriteController;
import com.galrato.yiweibo.controller.DestroyTweetController;
import com.galrato.yiweibo.controller.ShowCommentsController;
import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.ImageLoader;
import com.galrato.yiweibo.util.ImageUtils;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only the XML-inflation constructor, so it is built from a layout that holds the list, the
 * count views and the bottom-bar ids looked up below.
 */
public class TweetView extends LinearLayout {
	private ListView mListView;
	private View mHeaderView;
	private View mFooterView;
	private TextView mCommentNumTextView;
	private TextView mRepostTextView;
	/**
	 * Shared by all handlers and listeners, which mutate it in place: the comment count (on page
	 * load or comment delete) and the favorited flag (on favorite calls).
	 */
	private Tweet mCurrentTweet;

	/**
	 * Null until setTweet runs; the click and broadcast handlers use it without a check.
	 */
	private CommonAdapter mCommonAdapter;

	/**
	 * Non-null only while a tweet delete request is pending; both callbacks dismiss it and reset
	 * it to null.
	 */
	private ProgressDialog mDeleteDialog;

	/**
	 * On success, the context is cast to Activity and finished, so this view must sit directly in
	 * an Activity.
	 */
	private ControllerBaseRequestListener mDeleteTweetListener = new ControllerBaseRequestListener() {
		@Override
		public void onComplete() {
			if (mDeleteDialog != null) {
				mDeleteDialog.dismiss();
				mDeleteDialog = null;
			}
			Toast.makeText(getContext(), R.string.delete_successfully,
					Toast.LENGTH_SHORT).show();
			((Activity) getContext()).finish();
		}
		
		@Override
		public void onError(int errCode, String errMsg) {
			if (mDeleteDialog != null) {
				mDeleteDialog.dismiss();
				mDeleteDialog = null;
			}
			// The progress dialog is dismissed before the base listener's error handling runs, so
			// a failed delete does not leave the non-cancelable dialog on screen.
			super.onError(errCode, errMsg);
		}
		
	};



	public TweetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * position is already relative to the comments, with headers subtracted. If the current user
	 * wrote neither the comment nor the tweet, the reply composer opens directly. Otherwise a
	 * dialog offers delete or reply. Example: current user 5, comment by 7, tweet by 9 opens the
	 * composer; a tweet by 5 shows the dialog.
	 */
	private void onCommentItemClicked(int position) {
		// Drops clicks on the footer. With one header and 3 comments, the footer is list position
		// 4, which becomes 4 - 1 = 3; that is not below the count of 3, so it is ignored.
		if (position < mCommonAdapter.getCount()) {
			final Comment comment = (Comment) mCommonAdapter.getItem(position);
			if (comment.mUser.mId != PreferenceStore.readUserId(getContext())
					&& mCurrentTweet.mUser.mId != PreferenceStore
							.readUserId(getContext())) {
				Intent intent = new Intent(getContext(),
						CreateCommentToCommentActivity.class);
				intent.putExtra(
						"com.galrato.yiweibo.CreateComment.TweetID",
						comment.mTweet.mId);
				intent.putExtra(
						"com.galrato.yiweibo.CreateComment.CommentId",
						comment.mId);
				// The reply is prefilled as "//@name:text", quoting the comment being answered.
				intent.putExtra("com.galrato.yiweibo.CreateComment.TweetContent",
						"//@" + comment.mUser.mScreenName + ":" + comment.mText);
				getContext().startActivity(intent);
			} else {
				final AlertDialog dialog = new AlertDialog.Builder(getContext())
						.setTitle(R.string.choose_string).create();
				View alertDialogView = View.inflate(getContext(),
						R.layout.comment_view_clicked_layout, null);
				alertDialogView.findViewById(R.id.delete_action_id)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ControllerBaseRequestListener listener = new ControllerBaseRequestListener() {
									@Override
									public void onComplete() {
										// List, count and count text change only in the success
										// callback, so a failed delete leaves them as they were.
										mCommonAdapter.mCommentList.remove(comment);
										mCommonAdapter.notifyDataSetChanged();
										mCurrentTweet.mCommentsCount--;
										mCommentNumTextView.setText("" + mCurrentTweet.mCommentsCount);

										Toast.makeText(getContext(),
												R.string.delete_successfully,
												Toast.LENGTH_SHORT).show();
									}
								};
								DestroyCommentController controller = new DestroyCommentController(
										PreferenceStore
												.readAccessToken(getContext()),
										listener);
								controller.destroyComment(comment.mId);
								// The dialog closes as soon as the request is sent, without
								// waiting for its result.
								dialog.dismiss();
							}
						});
				
				alertDialogView.findViewById(R.id.comment_action_id).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), CreateCommentToCommentActivity.class);
						intent.putExtra("com.galrato.yiweibo.CreateComment.TweetID", comment.mTweet.mId);
						intent.putExtra("com.galrato.yiweibo.CreateComment.CommentId", comment.mId);
						intent.putExtra("com.galrato.yiweibo.CreateComment.TweetContent", "//@" + comment.mUser.mScreenName + ":" + comment.mText);
						getContext().startActivity(intent);
						dialog.dismiss();
					}
				});

				dialog.setView(alertDialogView);
				dialog.show();
			}
		}
	}

	/**
	 * Order matters: the tweet is stored first, because the adapter constructor below reads its
	 * id. Header and footer are added before setAdapter, which older ListView versions require for
	 * header and footer views.
	 */
	@SuppressLint("NewApi")
	public void setTweet(Tweet tweet) {
		mCurrentTweet = tweet;
		mListView = (ListView) findViewById(R.id.tweet_page_main_listview);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mListView.setScrollingCacheEnabled(false);
		mListView.setCacheColorHint(0); // 防止拖动时背景变黑

		mHeaderView = View.inflate(getContext(), R.layout.tweet_page_header,
				null);
		mListView.setHeaderDividersEnabled(false);
		mListView.addHeaderView(mHeaderView);
		mListView.setDivider(new ColorDrawable(0xffcacaca));
		mListView.setDividerHeight(1);
		mListView.setFooterDividersEnabled(false);

		mFooterView = View.inflate(getContext(),
				R.layout.load_more_listview_footer, null);
		// The footer acts only while more pages remain. showLoadingInFooter makes it non-clickable
		// until the response picks the next state, so repeat taps do not send duplicate page
		// requests.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListView.getAdapter() != null
						&& !mCommonAdapter.allLoaded()) {
					showLoadingInFooter();
					mCommonAdapter.nextPage();
				}
			}
		});
		mListView.addFooterView(mFooterView);

		// Creating the adapter fires the first comment request at once.
		mCommonAdapter = new CommonAdapter();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// 点击的是Header/Footer时，直接返回
				if (position >= mListView.getHeaderViewsCount()) {
					onCommentItemClicked(position
							- mListView.getHeaderViewsCount());
				}
			}
		});
		mListView.setAdapter(mCommonAdapter);
		// The footer shows the loading state until the first page response switches it.
		showLoadingInFooter();

		((TextView)findViewById(R.id.tweet_comment_view)).setTypeface(YiweiboApp.getGlobalTypeface());
		
		mRepostTextView = (TextView) findViewById(R.id.tweet_repost_view);
		mRepostTextView.setTypeface(YiweiboApp.getGlobalTypeface());
		mRepostTextView.setText(getResources().getString(
				R.string.repost_string)
				+ " " + tweet.mRepostsCount);
		// The repost count links to the repost list only when it is above zero; with 0, tapping it
		// does nothing.
		if (tweet.mRepostsCount > 0) {
			mRepostTextView.setClickable(true);
			mRepostTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(),
							RepostActivity.class);
					intent.putExtra("tweet", mCurrentTweet);
					getContext().startActivity(intent);
				}
			});
		} else {
			mRepostTextView.setClickable(false);
		}

		mCommentNumTextView = (TextView) findViewById(R.id.tweet_comment_count_view);
		mCommentNumTextView.setTypeface(YiweiboApp.getGlobalTypeface());
		mCommentNumTextView.setText("" + tweet.mCommentsCount);

		// Both helpers read mCurrentTweet and mHeaderView, so they must run after those are set
		// above.
		initHeaderView();
		initBottomBar();
	}

	/**
	 * The non-cancelable progress dialog stays up until mDeleteTweetListener reports success or an
	 * error.
	 */
	private void deleteTweet() {
		mDeleteDialog = new ProgressDialog(getContext());
		mDeleteDialog.setCancelable(false);
		mDeleteDialog.setMessage(getResources().getString(
				R.string.deleting_tweet_string));
		mDeleteDialog.show();
		DestroyTweetController controller = new DestroyTweetController(
				PreferenceStore.readAccessToken(getContext()), mDeleteTweetListener);
		controller.destroyTweet(mCurrentTweet.mId);
	}

	private void initBottomBar() {
		findViewById(R.id.tweet_repost_id).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent repostIntent = new Intent(getContext(),
								CreateRepostActivity.class);
						repostIntent.putExtra(
								"com.galrato.yiweibo.CreateRepost.TweetID",
								mCurrentTweet.mId);
						// A quote prefix is sent only when this tweet is itself a retweet, so the
						// repost chain keeps its text. An original tweet sends only its id.
						if (mCurrentTweet.mRetweetedStatus != null) {
							repostIntent
									.putExtra(
											"com.galrato.yiweibo.CreateRepost.TweetContent",
											"//@" + mCurrentTweet.mUser.mScreenName +
											":" + mCurrentTweet.mText);
						}
						getContext().startActivity(repostIntent);
					}
				});
		findViewById(R.id.tweet_comment_id).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent commentIntent = new Intent(getContext(),
								CreateCommentActivity.class);
						commentIntent.putExtra(
								"com.galrato.yiweibo.CreateComment.TweetID",
								mCurrentTweet.mId);
						if (mCurrentTweet.mRetweetedStatus != null) {
							commentIntent
									.putExtra(
											"com.galrato.yiweibo.CreateComment.TweetContent",
											"//@" + mCurrentTweet.mUser.mScreenName +
											":" + mCurrentTweet.mText);
						}
						getContext().startActivity(commentIntent);
					}
				});
		findViewById(R.id.tweet_more_id).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup view is inflated fresh on every tap, so its labels and
						// listeners always match the current tweet state.
						View popupWindowView = View.inflate(getContext(),
								R.layout.tweet_more_window_layout, null);
						final TextView favView = (TextView) popupWindowView
								.findViewById(R.id.tweet_fav_id);
						View shareView = popupWindowView
								.findViewById(R.id.tweet_share_id);
						View deleteView = popupWindowView
								.findViewById(R.id.tweet_delete_id);
						View copyView = popupWindowView.findViewById(R.id.tweet_copy_id);

						final PopupWindow window = new PopupWindow(
								popupWindowView);
						// Your own tweet shows the delete row, so the popup uses the full height.
						// Other tweets hide that row and use three quarters; for example, 200 px
						// becomes 150 px.
						if (mCurrentTweet.mUser.mId == PreferenceStore
								.readUserId(getContext())) { // 自己的Tweet
							window.setHeight(getResources()
									.getDimensionPixelSize(
											R.dimen.tweet_more_window_height));
						} else {
							window.setHeight(getResources()
									.getDimensionPixelSize(
											R.dimen.tweet_more_window_height) * 3 / 4);
						}
						window.setWidth(getResources().getDimensionPixelSize(
								R.dimen.tweet_more_window_width));
						window.getHeight();
						window.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.dialog_shadow_bg));
						// Outside touches dismiss the popup only because a background drawable is
						// set just above.
						window.setOutsideTouchable(true);
						window.showAsDropDown(v);

						// Only the tweet's author gets the delete action; for others the row is
						// GONE, to match the shorter window.
						if (mCurrentTweet.mUser.mId == PreferenceStore
								.readUserId(getContext())) {
							deleteView.setVisibility(View.VISIBLE);
							deleteView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									window.dismiss();
									deleteTweet();
								}
							});
						} else {
							deleteView.setVisibility(View.GONE);
						}

						shareView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								window.dismiss();
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
										mCurrentTweet.mText);
								String title = getContext().getString(
										R.string.share_string);
								getContext().startActivity(
										Intent.createChooser(intent, title));
							}
						});

						copyView.setOnClickListener(new OnClickListener() {

							@SuppressLint({ "NewApi", "ServiceCast" })
							@Override
							public void onClick(View v) {
								// The copied text is the tweet text. When the retweeted status and
								// its user are known, it adds the localized prefix, the original
								// author's name and the original text.
								String content = mCurrentTweet.mText;
								if (mCurrentTweet.mRetweetedStatus != null && 
										mCurrentTweet.mRetweetedStatus.mUser != null) {
									content += " " +
									getContext().getString(R.string.retweet_prefix_in_copy_content) + 
											" " + mCurrentTweet.mRetweetedStatus.mUser.mScreenName + ":" +
											mCurrentTweet.mRetweetedStatus.mText;
								}
								
								// Before Honeycomb only the text clipboard API exists; newer
								// versions use ClipData. In both branches the toast shows only
								// when the clipboard service is returned.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
									ClipboardManager clipboard = (ClipboardManager) 
											getContext().getSystemService(Context.CLIPBOARD_SERVICE);
									if (clipboard != null) {
										clipboard.setText(content);
										Toast.makeText(getContext(), R.string.copy_successfully_string, Toast.LENGTH_SHORT).show();
									}
								} else {
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
											getContext().getSystemService(Context.CLIPBOARD_SERVICE);
									if (clipboard != null) {
										ClipData clip = ClipData.newPlainText("text", content);
										clipboard.setPrimaryClip(clip);
										Toast.makeText(getContext(), R.string.copy_successfully_string, Toast.LENGTH_SHORT).show();
									}
								}
								
								window.dismiss();
							}
						});
						
						// The label reflects mFavorited when the popup opens; the flag itself
						// changes only in the favorite callbacks.
						if (!mCurrentTweet.mFavorited) {
							favView.setText(R.string.favorite_string);
						} else {
							favView.setText(R.string.unfavorite_string);
						}

						favView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mCurrentTweet.mFavorited) {
									removeFromMyFavorite();
								} else {
									addToMyFavorite();
								}
								window.dismiss();
							}
						});

					}
				});

	}

	/**
	 * Fills the header from mCurrentTweet: avatar, name, time, source, tweet images, and the
	 * retweeted block when present.
	 */
	private void initHeaderView() {
		final AvatarView userImageView = (AvatarView) mHeaderView
				.findViewById(R.id.user_image_id);
		TextView userNameTextView = (TextView) mHeaderView
				.findViewById(R.id.user_name_id);
		TextView timeTextView = (TextView) mHeaderView
				.findViewById(R.id.time_text_id);
		TextView fromTextView = (TextView) mHeaderView
				.findViewById(R.id.from_text_id);

		userImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.gotoPeopleDetailActivity(getContext(),
						mCurrentTweet.mUser.mId);
			}
		});

		userNameTextView.setText(mCurrentTweet.mUser.mScreenName);
		timeTextView.setText(Utils.generateTimeText(mCurrentTweet.mCreatedAt,
				getContext()));
		// The source arrives as HTML; it is rendered and reduced to plain text, so any link markup
		// shows only as its text.
		fromTextView.setText(Html.fromHtml(
				getResources().getString(R.string.from_message)
						+ mCurrentTweet.mSource).toString());

		// When the call returns false, the default drawable is set. Otherwise the bitmap is
		// applied in the success callback, and a failed load leaves the view unchanged.
		if (!ImageUtils.updateThumbnailImageView(mCurrentTweet.mUser.mAvatarLarge,
				userImageView.getAvatarImageView(),
				new ImageLoader.ImageLoaderListener() {

					@Override
					public void onImageLoadSuccessfully(Bitmap bitmap,
							String url, Object tag) {
						userImageView.setImageBitmap(bitmap);
					}

					@Override
					public void onImageLoadFailed(String url) {

					}
				}, false)) {
			userImageView.setImageResource(R.drawable.male); // default
		}

		TweetBaseLayout tweetBaseView = (TweetBaseLayout) mHeaderView
				.findViewById(R.id.tweet_base_layout_id);
		TweetImageView weiboContent = (TweetImageView) tweetBaseView
				.findViewById(R.id.weibo_image_content);
		TweetImageView refWeiboContentImageView = (TweetImageView) tweetBaseView
				.findViewById(R.id.reference_weibo_image_content);
		// One set of params is shared by both image containers (top margin of half_padding,
		// centered) and one by both image views. Both images auto-adjust height under the same
		// maximum.
		LinearLayout.LayoutParams weiboContentImageContainerLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams weiboContentImageViewLp = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		weiboContentImageContainerLp.topMargin = getResources()
				.getDimensionPixelSize(R.dimen.half_padding);
		weiboContentImageContainerLp.gravity = Gravity.CENTER_HORIZONTAL;
		weiboContent.setLayoutParams(weiboContentImageViewLp);
		weiboContent.setAutoAdjustHeight(true);
		weiboContent.setMaxViewHeight(1024);
		refWeiboContentImageView.setLayoutParams(weiboContentImageViewLp);
		refWeiboContentImageView.setAutoAdjustHeight(true);
		refWeiboContentImageView.setMaxViewHeight(1024);
		((View) weiboContent.getParent())
				.setLayoutParams(weiboContentImageContainerLp);
		((View) refWeiboContentImageView.getParent())
				.setLayoutParams(weiboContentImageContainerLp);
		// The tweet is handed to the base layout only after the image params are set.
		tweetBaseView.setTweetInTweetView(mCurrentTweet);

		// For a retweet, the original's repost and comment counts are shown, and each count is
		// hidden when zero. Tapping the block opens the original tweet's own page.
		if (mCurrentTweet.mRetweetedStatus != null) {
			View refWeiboBlock = tweetBaseView
					.findViewById(R.id.reference_weibo_block);
			View refWeiboCommentAndRepostBlock = tweetBaseView
					.findViewById(R.id.reference_weibo_repost_and_comment_block);
			TextView refWeiboCommentCount = (TextView) refWeiboCommentAndRepostBlock
					.findViewById(R.id.reference_weibo_comment_count);
			TextView refWeiboRepostCount = (TextView) refWeiboCommentAndRepostBlock
					.findViewById(R.id.reference_weibo_repost_count);

			refWeiboCommentAndRepostBlock.setVisibility(View.VISIBLE);
			if (mCurrentTweet.mRetweetedStatus.mRepostsCount > 0) {
				refWeiboRepostCount.setText(getResources().getString(
						R.string.repost_string)
						+ " " + mCurrentTweet.mRetweetedStatus.mRepostsCount);
			} else {
				refWeiboRepostCount.setVisibility(View.GONE);
			}

			if (mCurrentTweet.mRetweetedStatus.mCommentsCount > 0) {
				refWeiboCommentCount.setText(getResources().getString(
						R.string.comment_string)
						+ " " + mCurrentTweet.mRetweetedStatus.mCommentsCount);
			} else {
				refWeiboCommentCount.setVisibility(View.GONE);
			}

			refWeiboBlock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.gotoTweetActivity(getContext(),
							mCurrentTweet.mRetweetedStatus);
				}
			});
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the registration in onAttachedToWindow. The bitmap recycle below needs
		// mHeaderView, so setTweet must have run before detach.
		getContext().unregisterReceiver(mReceiver);
        
		TweetBaseLayout tweetBaseView = (TweetBaseLayout) mHeaderView
				.findViewById(R.id.tweet_base_layout_id);
		tweetBaseView.recycleBitmap();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		// Only this action is received. The receiver then keeps only Comment payloads whose tweet
		// id matches the shown tweet.
		filter.addAction("com.galrato.yiweibo.sendresult");
		getContext().registerReceiver(mReceiver, filter);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Serializable obj = intent.getSerializableExtra("replyData");
			if (obj != null) {
				if (obj instanceof Comment 
						&& mCurrentTweet != null
						&& ((Comment)obj).mTweet.mId == mCurrentTweet.mId) {
					// The new comment is put first; the comment count and its text are not changed
					// here.
					mCommonAdapter.addNewlyComment((Comment)obj);
				}
			}
			
		}
	};

	/**
	 * The favorited flag is cleared only on success; errors go to the base listener.
	 */
	public void removeFromMyFavorite() {
		ControllerBaseRequestListener requestListener = new ControllerBaseRequestListener() {
			@Override
			public void onComplete() {
				mCurrentTweet.mFavorited = false;
				Toast.makeText(
						getContext(),
						R.string.remove_from_favorite_string,
						Toast.LENGTH_SHORT).show();
			}
		};

		DestroyFavoriteController controller = new DestroyFavoriteController(
				PreferenceStore.readAccessToken(getContext()), requestListener);
		controller.destroyFavorite(mCurrentTweet.mId);
	}

	public void addToMyFavorite() {
		ControllerBaseRequestListener requestListener = new ControllerBaseRequestListener() {
			@Override
			public void onComplete() {
				mCurrentTweet.mFavorited = true;
				Toast.makeText(getContext(),
						R.string.added_to_favorite_string,
						Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				// Error code 20704 is treated like success: the tweet is marked favorited and the
				// same toast shows. Any other error shows its message.
				if (errorCode == 20704) {
					mCurrentTweet.mFavorited = true;
					Toast.makeText(getContext(),
							R.string.added_to_favorite_string,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), errorMsg,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		CreateFavoriteController controller = new CreateFavoriteController(
				PreferenceStore.readAccessToken(getContext()), requestListener);
		controller.createFavorite(mCurrentTweet.mId);
	}

	/**
	 * Holds the loaded comments in display order and pages through them with the last loaded
	 * comment's id as the upper bound.
	 */
	private class CommonAdapter extends PagerAdapter {
		private boolean mCommentsAllLoaded = false;

		private List<Comment> mCommentList = new ArrayList<Comment>();

		private ShowCommentsController.ShowCommentsRequestListener mCommentsRequestListener = new ShowCommentsController.ShowCommentsRequestListener() {

			@Override
			public void onComplete(List<Comment> commentList, int totalNumber) {
				// The first page is taken whole. Later pages drop their first item, because
				// nextPage asks from the last loaded comment's id, and that item is taken to be
				// that same comment.
				if (mCommentList.size() == 0) {
					for (Comment comment : commentList) {
						mCommentList.add(comment);
					}
				} else if (commentList.size() > 0) {
					for (Comment comment : commentList.subList(1,
							commentList.size())) {
						mCommentList.add(comment);
					}
				}
				
				// The server total overwrites the tweet's count. The text is updated only when the
				// total is above zero, so zero keeps the text from setTweet.
				mCurrentTweet.mCommentsCount = totalNumber;
				if (mCurrentTweet.mCommentsCount > 0) {
					mCommentNumTextView.setText(""+mCurrentTweet.mCommentsCount);
				}

				// More pages exist only if this page had at least 2 items and the total exceeds
				// what is loaded. Example: total 50, first page 20 gives load more; a next page of
				// 21 adds 20, so 40 < 50 gives load more again; a page of 1 gives all loaded.
				if (commentList.size() != 0 && commentList.size() != 1
						&& totalNumber > mCommentList.size()) {
					showLoadMoreInFooter();
				} else {
					// 全部加载完毕
					mCommentsAllLoaded = true;
					// Once everything is loaded, the footer is removed if there are comments, or
					// it shows the no-comment text if there are none.
					if (mCommentList.size() > 0) {
						hideFooterView();
					} else {
						showNoItemInFooter(R.string.no_comment_yet_string);
					}
				}

				notifyDataSetChanged();
			}
		};

		/**
		 * Field initializers run before the constructor body, so this controller exists when the
		 * constructor sends its first request.
		 */
		private ShowCommentsController mCommentsController = new ShowCommentsController(
				PreferenceStore.readAccessToken(getContext()),
				mCommentsRequestListener);

		public CommonAdapter() {
			super();
			// Both bounds are zero for the first page; nextPage passes the last loaded id as the
			// second bound.
			mCommentsController.request(mCurrentTweet.mId, 0L, 0L); // 刷新Comment
		}
		
		public void addNewlyComment(Comment cmt) {
			mCommentList.add(0, cmt);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCommentList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCommentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position, so ids move when a new comment is prepended or one
			// is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already has its movement method, so it is set only when a row is
			// inflated.
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.comment_layout, null);
				((TweetTextView)convertView.findViewById(R.id.user_comment_id)).setMovementMethod(MyLinkMovementMethod.getInstance());
			}

			// The row root is cast to CommentView, so comment_layout must have one at its root.
			Comment currentComment = mCommentList.get(position);
			((CommentView) convertView).setData(currentComment.mUser,
					currentComment.mText, currentComment.mSource,
					currentComment.mCreatedAt);
			
			return convertView;
		}

		@Override
		public void nextPage() {
			// This needs at least one loaded comment. The footer offers load-more only after a
			// page of 2 or more items, and an empty result marks everything loaded.
			mCommentsController.request(mCurrentTweet.mId, 0L, mCommentList.get(
					mCommentList.size() - 1).mId);
		}

		@Override
		public boolean allLoaded() {
			return mCommentsAllLoaded;
		}
	}

	/**
	 * The show methods re-add the footer when the list has none, so hiding it can be undone.
	 */
	private void hideFooterView() {
		mListView.removeFooterView(mFooterView);
	}

	/**
	 * No-comment state: only the message is visible, and the footer is not clickable.
	 */
	private void showNoItemInFooter(int stringResourceId) {
		if (mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mFooterView);
		}
		mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.no_item_yet_id).setVisibility(View.VISIBLE);
		((TextView)mFooterView.findViewById(R.id.no_item_yet_id)).setText(stringResourceId);
		mFooterView.setClickable(false);
	}

	/**
	 * Load-more state: the only footer state that is clickable, so a tap can request the next
	 * page.
	 */
	private void showLoadMoreInFooter() {
		if (mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mFooterView);
		}
		mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(
				View.VISIBLE);
		mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.no_item_yet_id).setVisibility(View.GONE);
		mFooterView.setClickable(true);
	}

	/**
	 * Loading state: the footer is non-clickable until a page response switches it.
	 */
	private void showLoadingInFooter() {
		if (mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mFooterView);
		}
		mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.no_item_yet_id).setVisibility(View.GONE);
		mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(
				View.VISIBLE);
		mFooterView.setClickable(false);
	}

	/**
	 * Base adapter with two paging hooks, so the footer handler can ask whether pages remain and
	 * request the next one.
	 */
	private static abstract class PagerAdapter extends BaseAdapter {
		public abstract boolean allLoaded();

		public abstract void nextPage();
	}
}
