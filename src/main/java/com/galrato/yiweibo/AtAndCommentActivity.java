/*
 * Shows three switchable lists for the signed-in account: comments addressed to the user, tweets
 * that mention the user, and comments that mention the user. Each list has its own inner
 * PagerAdapter, created on first use. It starts from a list cached in a file, fetches pages
 * through its controller, merges them with processTweetAdding or processCommentAdding, and
 * rewrites the cache and resets the server reminder count when a merge reports a change. The
 * intent or the chooser dialog picks mCurrentAdapter; pull-to-refresh calls its postNewRequest and
 * the shared footer calls its nextPage. The adapters' listeners then drive the footer's load-more,
 * loading and empty states.
 */
package com.galrato.yiweibo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.galrato.yiweibo.controller.FetchMentionedCommentsController;
import com.galrato.yiweibo.controller.FetchMentionedCommentsController.FetchMentionedCommentsRequestListener;
import com.galrato.yiweibo.controller.FetchMentionedTweetController;
import com.galrato.yiweibo.controller.FetchMentionedTweetController.FetchMentionedTweetRequestListener;
import com.galrato.yiweibo.controller.FetchToMeCommentsController;
import com.galrato.yiweibo.controller.FetchToMeCommentsController.FetchToMeCommentsRequestListener;
import com.galrato.yiweibo.controller.RemindAPI.ReminderSetCountType;
import com.galrato.yiweibo.controller.ResetReminderController;
import com.galrato.yiweibo.controller.ResetReminderController.ResetReminderListener;
import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.ImageLoader.ImageLoaderListener;
import com.galrato.yiweibo.util.ImageUtils;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.MyTextUtils;
import com.galrato.yiweibo.util.Utils;
import com.galrato.yiweibo.util.ViewUtils;
import com.galrato.yiweibo.view.AvatarView;
import com.galrato.yiweibo.view.MyLinkMovementMethod;
import com.galrato.yiweibo.view.PagerAdapter;
import com.galrato.yiweibo.view.TweetBaseLayout;
import com.galrato.yiweibo.view.TweetTextView;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class AtAndCommentActivity extends BaseActivity {
	/**
	 * Cache file names; each adapter reads its file in its constructor and writes it back after a
	 * fetch whose merge changed the list.
	 */
	public static final String MENTIONED_COMMENT_FILE_NAME = "mentioned_comment";
	public static final String TO_ME_COMMENTS_FILE_NAME = "to_me_comments";
	public static final String MENTIONED_TWEET_FILE_NAME = "mentioned_tweet";

	/**
	 * Row views looked up once by setConvertViewTag and stored as the row's tag, so getView and
	 * updateItemView reuse them on recycled rows. The inherited fields for tweet content and
	 * referenced content are filled as well.
	 */
	private static class ViewHolder extends
			ViewUtils.TweetBaseLayoutViewHolder {
		private TextView mUserName;
		private TextView mTimeView;
		private TextView mFromView;
		private TextView mRepostTextView;
		private TextView mCommentTextView;
		private TweetBaseLayout mTweetBaseView;
		private AvatarView mUserImage;
	}

	/**
	 * Single footer shared by all three adapters; the show and hide methods below toggle its three
	 * child views.
	 */
	private View mFooterView;
	private ListView mListView;
	private TextView mChooser;
	private PagerAdapter mFetchToMeCommentsAdapter;
	private PagerAdapter mFetchMentionedTweetAdapter;
	private PagerAdapter mFetchMentionedCommentAdapter;
	/**
	 * Adapter now shown; pull-to-refresh, the footer click, the scroll listener and
	 * updateFooterView all act on it. It stays null until updateTabGroupFromIntent runs at the end
	 * of onCreate.
	 */
	private PagerAdapter mCurrentAdapter;
	/**
	 * Last scroll state, read by the scroll listener and by the tweet adapter's thumbnail listener
	 * to hold back redraws while the list moves.
	 */
	private int mCurrentScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private PullToRefreshAttacher mPullToRefreshAttacher;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View content = View.inflate(getBaseContext(),
				R.layout.at_and_comment_view,null);
		this.pushView(content);

		// One attacher for the activity; each adapter's listener calls setRefreshComplete on it
		// when a fetch ends, whether it succeeded or not.
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);

		PullToRefreshLayout ptrLayout = (PullToRefreshLayout) content
				.findViewById(R.id.ptr_layout);

		// Pulling the list down reloads the newest page of the current adapter
		ptrLayout
				.setPullToRefreshAttacher(
						mPullToRefreshAttacher,
						new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
							@Override
							public void onRefreshStarted(View view) {
								mCurrentAdapter.postNewRequest();
							}
						});
		mChooser = (TextView) content.findViewById(R.id.at_and_comment_chooser);
		// The chooser offers the three lists
		mChooser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order of these labels must match the which indices handled below: 0 is
				// comments to me, 1 is mentioned tweets, and anything else is mentioned comments.
				String[] lists = { getString(R.string.to_me_comments_string),
						getString(R.string.mentioned_string),
						getString(R.string.mentioned_comment_string) };
				new AlertDialog.Builder(AtAndCommentActivity.this).setItems(lists,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									switchToComments();
								} else if (which == 1) {
									switchToMentionedTweet();
								} else {
									switchToMentionedComment();
								}
							}
						}).show();
			}
		});
		mListView = (ListView) content
				.findViewById(R.id.at_and_comment_listview);
		// setLayerType exists only from Honeycomb on, which is why the call is guarded by the
		// version check and why onCreate suppresses NewApi.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}
		mListView.setScrollingCacheEnabled(false);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(Color.TRANSPARENT) ;
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// On the step from a moving state to idle, the mentioned-tweet list is redrawn.
				// Its thumbnail listener skips notifyDataSetChanged while scrolling, so images
				// that finished loading during the scroll only appear here.
				if (mCurrentScrollState != OnScrollListener.SCROLL_STATE_IDLE
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& mFetchMentionedTweetAdapter == mCurrentAdapter) {
					mFetchMentionedTweetAdapter.notifyDataSetChanged();
				}
				mCurrentScrollState = scrollState;

			}
		});
		mFooterView = View.inflate(this, R.layout.load_more_listview_footer,
				null);
		mFooterView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching to the loading state right after nextPage also marks the footer not
				// clickable until a listener restores load-more.
				if (mListView.getAdapter() != null
						&& mListView.getAdapter().getCount() > 0) {
					mCurrentAdapter.nextPage();
					showLoadingInFooter();
				}
			}
		});
		// The footer is added before any adapter is set, because older ListView versions accept
		// footers only before setAdapter.
		mListView.addFooterView(mFooterView);
		showLoadingInFooter();
		// Must run last, because the switch methods it calls use mListView, mChooser and
		// mFooterView set up above.
		updateTabGroupFromIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets updateTabGroupFromIntent read the new extras instead of
		// those the activity was first started with.
		this.setIntent(intent);
		updateTabGroupFromIntent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.at_and_comment_menu, menu);
		return true;
	}

	/**
	 * Picks the list named by the Type extra; a missing or unknown type falls back to mentioned
	 * tweets. When the refresh extra is true, it also starts a head request and shows the pull
	 * indicator until the adapter's listener ends it.
	 */
	private void updateTabGroupFromIntent() {
		Intent intent = this.getIntent();
		String type = intent
				.getStringExtra("com.galrato.yiweibo.AtAndComment.Type");
		boolean needRefresh = intent.getBooleanExtra(
				"com.galrato.yiweibo.AtAndComment.refresh", false);
		if ("com.galrato.yiweibo.AtAndComment.Type.Comment".equals(type)) {
			switchToComments();
		} else if ("com.galrato.yiweibo.AtAndComment.Type.AtInTweet"
				.equals(type)) {
			switchToMentionedTweet();
		} else if ("com.galrato.yiweibo.AtAndComment.Type.AtInComment"
				.equals(type)) {
			switchToMentionedComment();
		} else {
			switchToMentionedTweet();
		}
		mListView.setAdapter(mCurrentAdapter);
		if (needRefresh) {
			mCurrentAdapter.postNewRequest();
			mPullToRefreshAttacher.setRefreshing(true);
		}
	}

	/**
	 * Picks the footer state from the current adapter. Any items give load-more; no items while a
	 * request is pending give the spinner; otherwise the empty notice shows. For example, on a
	 * first open with no cache the new adapter's constructor has already set mIsLoading, so the
	 * spinner shows.
	 */
	private void updateFooterView() {
		if (mCurrentAdapter.getCount() > 0) {
			showLoadMoreInFooter();
		} else {
			if (mCurrentAdapter.isLoading()) {
				showLoadingInFooter();
			} else {
				showEmptyViewInFooter();
			}
		}
	}

	/**
	 * Each switch sets the title, adapter and chooser label, then the footer. The getter creates
	 * the adapter on first use, which loads its cache and may start a fetch before
	 * updateFooterView reads isLoading.
	 */
	private void switchToComments() {
		this.setTitle(R.string.comment_string);
		mCurrentAdapter = getFetchToMeCommentsAdapter();
		mListView.setAdapter(mCurrentAdapter);
		mChooser.setText(R.string.to_me_comments_string);
		updateFooterView();
	}

	private void switchToMentionedComment() {
		this.setTitle(R.string.mentioned_comment_string);
		mCurrentAdapter = getFetchMentionedCommentAdapter();
		mListView.setAdapter(mCurrentAdapter);
		mChooser.setText(R.string.mentioned_comment_string);
		updateFooterView();
	}

	private void switchToMentionedTweet() {
		this.setTitle(R.string.mentioned_string);
		mCurrentAdapter = getFetchMentionedTweetAdapter();
		mListView.setAdapter(mCurrentAdapter);
		mChooser.setText(R.string.mentioned_string);
		updateFooterView();
	}

	/**
	 * Used when a request for an older page comes back empty, so nothing more can be loaded.
	 */
	private void hideFooterView() {
		mFooterView.setVisibility(View.GONE);
	}

	/**
	 * Each show method sets all three children, so exactly one is visible. Only the load-more
	 * state leaves the footer clickable.
	 */
	private void showLoadMoreInFooter() {
		mFooterView.setVisibility(View.VISIBLE);
		mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(
				View.VISIBLE);
		mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.no_item_yet_id).setVisibility(View.GONE);
		mFooterView.setClickable(true);
	}

	private void showLoadingInFooter() {
		mFooterView.setVisibility(View.VISIBLE);
		mFooterView.findViewById(R.id.no_item_yet_id).setVisibility(View.GONE);
		mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(
				View.VISIBLE);
		mFooterView.setClickable(false);
	}

	private void showEmptyViewInFooter() {
		mFooterView.setVisibility(View.VISIBLE);
		mFooterView.findViewById(R.id.no_item_yet_id).setVisibility(
				View.VISIBLE);
		mFooterView.findViewById(R.id.load_more_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.loading_id_in_footer).setVisibility(
				View.GONE);
		mFooterView.setClickable(false);
	}

	/**
	 * Adapters are created lazily and kept for the life of the activity, so switching back to a
	 * list keeps its items and any pending request.
	 */
	private PagerAdapter getFetchToMeCommentsAdapter() {
		if (null == mFetchToMeCommentsAdapter) {
			mFetchToMeCommentsAdapter = new FetchToMeCommentsAdapter();
		}
		return mFetchToMeCommentsAdapter;
	}

	private PagerAdapter getFetchMentionedTweetAdapter() {
		if (null == mFetchMentionedTweetAdapter) {
			mFetchMentionedTweetAdapter = new FetchMentionedTweetAdapter();
		}
		return mFetchMentionedTweetAdapter;
	}

	private PagerAdapter getFetchMentionedCommentAdapter() {
		if (null == mFetchMentionedCommentAdapter) {
			mFetchMentionedCommentAdapter = new FetchMentionedCommentAdapter();
		}
		return mFetchMentionedCommentAdapter;
	}

	/**
	 * Merges a fetched page into the shown list, assuming ids fall from head to tail. Empty dest
	 * takes all of src. A src head id at or above dest's head is taken as a fresh head page and
	 * replaces dest. Otherwise src is treated as an older page and only ids below dest's tail are
	 * appended. Example: dest 50,40,30 and src 35,30,20 append 20, giving 50,40,30,20, and return
	 * false. Only the first two cases return true. src must be non-empty because get(0) is read;
	 * callers check that first.
	 */
	private boolean processTweetAdding(List<Tweet> src, List<Tweet> dest) {
		boolean isModified = false;
		if (dest.size() == 0) {
			for (Tweet t : src) {
				dest.add(t);
			}
			isModified = true;
		} else if (src.get(0).mId >= dest.get(0).mId) {
			dest.clear();
			for (Tweet t : src) {
				dest.add(t);
			}
			isModified = true;
		} else {
			long tailId = dest.get(dest.size() - 1).mId;
			for (Tweet t : src) {
				if (t.mId < tailId) {
					dest.add(t);
				}
			}
		}
		return isModified;
	}

	/**
	 * Same three merge cases as processTweetAdding, applied to comments and ordered by comment id.
	 */
	private boolean processCommentAdding(List<Comment> src, List<Comment> dest) {
		boolean isModified = false;
		if (dest.size() == 0) {
			for (Comment t : src) {
				dest.add(t);
			}
			isModified = true;
		} else if (src.get(0).mId >= dest.get(0).mId) {
			dest.clear();
			for (Comment t : src) {
				dest.add(t);
			}
			isModified = true;
		} else {
			long tailId = dest.get(dest.size() - 1).mId;
			for (Comment t : src) {
				if (t.mId < tailId) {
					dest.add(t);
				}
			}
		}
		return isModified;
	}

	/**
	 * List of comments addressed to the user; rows are drawn through updateItemView and taps open
	 * the reply dialog.
	 */
	private class FetchToMeCommentsAdapter extends PagerAdapter {
		private List<Comment> mCommentList = new ArrayList<Comment>();
		private FetchToMeCommentsController mController;
		private ResetReminderController mResetController;
		/**
		 * True for head requests (constructor, postNewRequest) and false after nextPage. In
		 * onComplete it decides whether an empty answer hides the footer as the end of the list.
		 */
		private boolean mLoadToHead = true;
		/**
		 * Read by updateFooterView through isLoading to choose between the spinner and the empty
		 * notice.
		 */
		private boolean mIsLoading = false;
		private ResetReminderListener mResetListener = new ResetReminderListener() {

			@Override
			public void onComplete(boolean result) {
			}

		};
        private FetchToMeCommentsRequestListener mRequestListener = new FetchToMeCommentsRequestListener() {

			@Override
			public void onComplete(List<Comment> commentList) {
				// The local unread count is cleared on every completed fetch. A non-empty page is
				// merged; when the merge reports a change, the server comment reminder is reset
				// and the list is saved. An empty answer to an older-page request hides the
				// footer. An empty list then overrides the footer with the empty notice.
				PreferenceStore
						.resetToMeCommentsUnreadCount(AtAndCommentActivity.this);
				if (!Utils.isEmpty(commentList) || mLoadToHead) {
					if (!Utils.isEmpty(commentList)) {
						boolean isModified = processCommentAdding(commentList,
								mCommentList);
						if (isModified) {
							mResetController
									.request(ReminderSetCountType.Cmt);
							Utils.serializeList(mCommentList,
									TO_ME_COMMENTS_FILE_NAME);
						}
						showLoadMoreInFooter();
					}
				} else {
					hideFooterView();
				}
				if (mCommentList.size() == 0) {
					showEmptyViewInFooter();
				}
				mPullToRefreshAttacher.setRefreshComplete();
				// The list was changed in place, so the view must be told to redraw.
				notifyDataSetChanged();
				mIsLoading = false;
			};

			@Override
			public void onError(int errorCode, String message) {
				super.onError(errorCode, message);
				mPullToRefreshAttacher.setRefreshComplete();
				if (mCommentList.size() == 0) {
					showEmptyViewInFooter();
				} else {
					// Load more again, so a failed older page can be retried.
					showLoadMoreInFooter();
				}
				mIsLoading = false;
			}
		};

		/**
		 * Starts from the cached list and builds both controllers with the stored access token.
		 * Only when the cache is empty does it send a head request at once and mark itself
		 * loading. Otherwise nothing is fetched until the user pulls or taps the footer.
		 */
		public FetchToMeCommentsAdapter() {
			mCommentList = deserializeToMeComments();
			Oauth2AccessToken token = PreferenceStore
					.readAccessToken(AtAndCommentActivity.this);
			mController = new FetchToMeCommentsController(token,
					mRequestListener);
			mResetController = new ResetReminderController(token,
					mResetListener);
			if (mCommentList.size() == 0) {
				mController.request(0, 0);
				mIsLoading = true;
				mLoadToHead = true;
			}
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (null == convertView) {
				v = View.inflate(AtAndCommentActivity.this,
						R.layout.main_listview_itemview_alt_new_design_2, null);
				setConvertViewTag(v);
			} else {
				v = convertView;
			}
			final Comment comment = mCommentList.get(position);
			String refContent = null;
			if (null != comment.mReplyComment) {
				if (comment.mReplyComment.mUser != null) {
					refContent = "@" + comment.mReplyComment.mUser.mScreenName
							+ ":" + comment.mReplyComment.mText;
				} else {
					refContent = comment.mReplyComment.mText;
				}
			} else if (comment.mTweet != null) {
				if (comment.mTweet.mUser != null) {
					refContent = "@" + comment.mTweet.mUser.mScreenName + ":"
							+ comment.mTweet.mText;
				} else {
					refContent = comment.mTweet.mText;
				}
			}
			updateItemView(v, comment.mUser, comment.mText, refContent,
					comment.mCreatedAt, comment.mSource);
			// The listener holds the comment object itself, so the dialog acts on the comment this
			// row was drawn for.
			v.setOnClickListener(new CommentOnClickListener(mCommentList
					.get(position), AtAndCommentActivity.this));
			// For comment rows the counters row, which is the parent of the repost count view, is
			// hidden; only the tweet adapter fills those counters.
			ViewHolder vh = (ViewHolder) v.getTag();
			((View) vh.mRepostTextView.getParent()).setVisibility(View.GONE);
			return v;
		}

		/**
		 * With an empty list this is the same as a head request. Otherwise it passes the id of the
		 * tail item, the lowest one, so the controller can ask for the page after it.
		 * processCommentAdding then drops any items that overlap.
		 */
		@Override
		public void nextPage() {
			if (mCommentList.size() == 0) {
				mController.request(0, 0);
			} else {
				mController.request(0,
						mCommentList.get(mCommentList.size() - 1).mId);
			}
			mIsLoading = true;
			mLoadToHead = false;
		}

		/**
		 * Head request; onComplete replaces the whole list if the returned head id is at or above
		 * the current head.
		 */
		@Override
		public void postNewRequest() {
			mController.request(0, 0);
			mIsLoading = true;
			mLoadToHead = true;
		}

		@Override
		public boolean isLoading() {
			return mIsLoading;
		}

	}

	/**
	 * List of tweets mentioning the user. It uses the same fetch, merge, cache and footer flow as
	 * the comment adapters, but draws full tweets through TweetBaseLayout, whose thumbnails load
	 * asynchronously.
	 */
	private class FetchMentionedTweetAdapter extends PagerAdapter {
		private List<Tweet> mTweetList = new ArrayList<Tweet>();
		private FetchMentionedTweetController mController;
		private boolean mLoadToHead = true;
		private boolean mIsLoading = false;
		private ResetReminderController mResetController;
		/**
		 * A finished thumbnail triggers a redraw only when the list is idle; during scrolling the
		 * activity's scroll listener does the redraw once scrolling stops.
		 */
		private ImageLoaderListener mUserThumbnailLoaderListener = new ImageLoaderListener() {

			@Override
			public void onImageLoadSuccessfully(Bitmap b, String urlString,
					Object tag) {
				if (mCurrentScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					notifyDataSetChanged();
				}
			}

			@Override
			public void onImageLoadFailed(String urlString) {
			}

		};
		private ResetReminderListener mResetListener = new ResetReminderListener() {

			@Override
			public void onComplete(boolean result) {
			}

		};
		private FetchMentionedTweetRequestListener mRequestListener = new FetchMentionedTweetRequestListener() {

			// Same handling as the comments adapter, but it resets the MentionStatus reminder and
			// saves to the mentioned-tweet file.
			@Override
			public void onComplete(List<Tweet> tweetList) {
				PreferenceStore
						.resetMentionedTweetsUnreadCount(AtAndCommentActivity.this);
				if (!Utils.isEmpty(tweetList) || mLoadToHead) {
					if (!Utils.isEmpty(tweetList)) {
						boolean isModified = processTweetAdding(tweetList,
								mTweetList);
						if (isModified) {
							mResetController
									.request(ReminderSetCountType.MentionStatus);
							Utils.serializeList(mTweetList,
									MENTIONED_TWEET_FILE_NAME);
						}
						showLoadMoreInFooter();
					}
				} else {
					hideFooterView();
				}
				if (mTweetList.size() == 0) {
					showEmptyViewInFooter();
				}
				mPullToRefreshAttacher.setRefreshComplete();
				notifyDataSetChanged();
				mIsLoading = false;
			};

			@Override
			public void onError(int errorCode, String message) {
				super.onError(errorCode, message);
				if (mTweetList.size() == 0) {
					showEmptyViewInFooter();
				} else {
					showLoadMoreInFooter();
				}
				mPullToRefreshAttacher.setRefreshComplete();
				mIsLoading = false;
			}
		};

		/**
		 * As with the comment adapters, it sends a request only when no cached tweets were found,
		 * and marks itself loading so the footer shows the spinner.
		 */
		public FetchMentionedTweetAdapter() {
			mTweetList = deserializeMentionedTweets();
			Oauth2AccessToken token = PreferenceStore
					.readAccessToken(AtAndCommentActivity.this);
			mResetController = new ResetReminderController(token,
					mResetListener);
			mController = new FetchMentionedTweetController(token,
					mRequestListener);
			if (mTweetList.size() == 0) {
				mController.request(0, 0);
				mLoadToHead = true;
				mIsLoading = true;
			}
		}

		@Override
		public int getCount() {
			
			return mTweetList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTweetList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills the holder directly instead of using updateItemView, because a tweet row shows
		 * counters and images. The avatar opens the author's profile, and a tap on the row opens
		 * the tweet.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (null == convertView) {
				v = View.inflate(AtAndCommentActivity.this,
						R.layout.main_listview_itemview_alt_new_design_2, null);
				setConvertViewTag(v);
			} else {
				v = convertView;
			}
			final Tweet tweet = mTweetList.get(position);
			ViewHolder vh = (ViewHolder) v.getTag();
			// Reads tweet.mUser and its fields with no null check, so every tweet shown must carry
			// a user.
			ViewUtils.setRemarkOrScreenName(vh.mUserName, tweet.mUser);
			ImageUtils.updateThumbnailImageView(tweet.mUser.mProfileImageUrl,
					vh.mUserImage.getAvatarImageView(), getResources()
							.getDrawable(R.drawable.male));
			vh.mUserImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					IntentUtils.gotoPeopleDetailActivity(
							AtAndCommentActivity.this, tweet.mUser.mId);
				}
			});
			vh.mTimeView.setText(Utils.generateTimeText(tweet.mCreatedAt,
					AtAndCommentActivity.this));
			// The source string is parsed as HTML and converted back to plain text, so only its
			// visible text is shown after the from label.
			vh.mFromView.setText(Html.fromHtml(
					getResources().getString(R.string.from_message)
							+ tweet.mSource).toString());
			// The holder and the thumbnail listener are passed so the layout can fill its image
			// views and trigger redraws when images arrive.
			vh.mTweetBaseView.setTweet(tweet, mUserThumbnailLoaderListener, vh);
			final int index = position;
			// The tap reads mTweetList at the captured position when it happens, not the tweet
			// object drawn here.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.gotoTweetActivity(AtAndCommentActivity.this,
							mTweetList.get(index));
				}
			});
			vh.mRepostTextView.setText(" " + tweet.mRepostsCount);
			vh.mCommentTextView.setText(" " + tweet.mCommentsCount);
			return v;
		}

		@Override
		public void nextPage() {
			if (mTweetList.size() == 0) {
				mController.request(0, 0);
			} else {
				mController.request(0,
						mTweetList.get(mTweetList.size() - 1).mId);
			}
			mLoadToHead = false;
			mIsLoading = true;
		}

		@Override
		public void postNewRequest() {
			mController.request(0, 0);
			mLoadToHead = true;
			mIsLoading = true;
		}

		@Override
		public boolean isLoading() {
			return mIsLoading;
		}

	}

	/**
	 * List of comments mentioning the user. It works like FetchToMeCommentsAdapter, but uses its
	 * own controller, cache file and the MentionCmt reminder type.
	 */
	private class FetchMentionedCommentAdapter extends PagerAdapter {
		private List<Comment> mCommentList = new ArrayList<Comment>();
		private FetchMentionedCommentsController mController;
		private ResetReminderController mResetController;
		private boolean mLoadToHead = true;
		private boolean mIsLoading = false;
		private ResetReminderListener mResetListener = new ResetReminderListener() {

			@Override
			public void onComplete(boolean result) {
			}

		};
        private FetchMentionedCommentsRequestListener mRequestListener = new FetchMentionedCommentsRequestListener() {

			// Same completion rules as the other adapters; a merge that reports a change resets
			// the mention-comment reminder and saves to its own file.
			@Override
			public void onComplete(List<Comment> commentList) {
				PreferenceStore
						.resetMentionedCommentsUnreadCount(AtAndCommentActivity.this);
				if (!Utils.isEmpty(commentList) || mLoadToHead) {
					if (!Utils.isEmpty(commentList)) {
						boolean isModified = processCommentAdding(commentList,
								mCommentList);
						if (isModified) {
							mResetController
									.request(ReminderSetCountType.MentionCmt);
							Utils.serializeList(mCommentList,
									MENTIONED_COMMENT_FILE_NAME);
						}
						showLoadMoreInFooter();
					}
				} else {
					hideFooterView();
				}
				if (mCommentList.size() == 0) {
					showEmptyViewInFooter();
				}
				mPullToRefreshAttacher.setRefreshComplete();
				notifyDataSetChanged();
				mIsLoading = false;
			};

			@Override
			public void onError(int errorCode, String message) {
				super.onError(errorCode, message);
				if (mCommentList.size() == 0) {
					showEmptyViewInFooter();
				} else {
					showLoadMoreInFooter();
				}
				mPullToRefreshAttacher.setRefreshComplete();
				mIsLoading = false;
			}
		};

		/**
		 * Sends a head request only when the cache gave no comments, leaving cached lists
		 * unrefreshed until the user asks.
		 */
		public FetchMentionedCommentAdapter() {
			mCommentList = deserializeMentionedComments();
			Oauth2AccessToken token = PreferenceStore
					.readAccessToken(AtAndCommentActivity.this);
			mController = new FetchMentionedCommentsController(token,
					mRequestListener);
			mResetController = new ResetReminderController(token,
					mResetListener);
			if (mCommentList.size() == 0) {
				mController.request(0, 0);
				mLoadToHead = true;
				mIsLoading = true;
			}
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
			return position;
		}

		/**
		 * Builds the row exactly as the to-me adapter does: reference text from the replied-to
		 * comment or the tweet, then updateItemView, and the counters row hidden.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (null == convertView) {
				v = View.inflate(AtAndCommentActivity.this,
						R.layout.main_listview_itemview_alt_new_design_2, null);
				setConvertViewTag(v);
			} else {
				v = convertView;
			}
			final Comment comment = mCommentList.get(position);
			String refContent = null;
			if (null != comment.mReplyComment) {
				if (comment.mReplyComment.mUser != null) {
					refContent = "@" + comment.mReplyComment.mUser.mScreenName
							+ ":" + comment.mReplyComment.mText;
				} else {
					refContent = comment.mReplyComment.mText;
				}
			} else if (comment.mTweet != null) {
				if (comment.mTweet.mUser != null) {
					refContent = "@" + comment.mTweet.mUser.mScreenName + ":"
							+ comment.mTweet.mText;
				} else {
					refContent = comment.mTweet.mText;
				}
			}
			updateItemView(v, comment.mUser, comment.mText, refContent,
					comment.mCreatedAt, comment.mSource);
			v.setOnClickListener(new CommentOnClickListener(mCommentList
					.get(position), AtAndCommentActivity.this));
			ViewHolder vh = (ViewHolder) v.getTag();
			((View) vh.mRepostTextView.getParent()).setVisibility(View.GONE);
			return v;
		}

		/**
		 * Older-page request keyed on the tail comment's id; an empty list falls back to a head
		 * request.
		 */
		@Override
		public void nextPage() {
			if (mCommentList.size() == 0) {
				mController.request(0, 0);
			} else {
				mController.request(0,
						mCommentList.get(mCommentList.size() - 1).mId);
			}
			mLoadToHead = false;
			mIsLoading = true;
		}

		@Override
		public void postNewRequest() {
			mController.request(0, 0);
			mLoadToHead = true;
			mIsLoading = true;
		}

		@Override
		public boolean isLoading() {
			return mIsLoading;
		}

	}

	/**
	 * Tap handler for comment rows. It is static and holds only the comment and a context, and
	 * each tap builds a fresh dialog offering reply or open-tweet.
	 */
	static class CommentOnClickListener implements View.OnClickListener {
		final Comment mComment;
		final Context mContext;

		CommentOnClickListener(Comment comment, Context context) {
			mComment = comment;
			mContext = context;
		}

		@Override
		public void onClick(View v) {
			// The dialog is created before its buttons are wired so both handlers can dismiss it
			// before starting the next screen.
			final AlertDialog ad = new AlertDialog.Builder(mContext).create();
			View view = View.inflate(mContext,
					R.layout.comment_on_click_layout, null);
			view.findViewById(R.id.reply_comment).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ad.dismiss();
							// The reply screen gets the tweet id, the comment id and prefilled
							// text of //@ plus screen name, a colon and the comment text; for a
							// comment ok by name that is //@name:ok. mTweet and mUser must be
							// non-null here.
							Intent intent = new Intent(mContext,
									CreateCommentToCommentActivity.class);
							intent.putExtra(
									"com.galrato.yiweibo.CreateComment.TweetID",
									mComment.mTweet.mId);
							intent.putExtra(
									"com.galrato.yiweibo.CreateComment.CommentId",
									mComment.mId);
							intent.putExtra(
									"com.galrato.yiweibo.CreateComment.TweetContent",
									"//@" + mComment.mUser.mScreenName + ":"
											+ mComment.mText);
							mContext.startActivity(intent);
						}
					});
			view.findViewById(R.id.open_weibo).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ad.dismiss();
							IntentUtils
									.gotoTweetActivity(mContext, mComment.mTweet);
						}
					});
			ad.setView(view);
			ad.show();
		}
	};

	/**
	 * Called once per newly inflated row. The tweet-content and reference views are looked up
	 * inside the TweetBaseLayout child rather than the whole row.
	 */
	private void setConvertViewTag(View v) {
		ViewHolder vh = new ViewHolder();
		vh.mUserImage = (AvatarView) v.findViewById(R.id.user_image_id);
		vh.mUserName = (TextView) v.findViewById(R.id.user_name_id);
		vh.mTimeView = (TextView) v.findViewById(R.id.time_text_id);
		vh.mFromView = (TextView) v.findViewById(R.id.from_text_id);
		vh.mRepostTextView = (TextView) v.findViewById(R.id.tweet_repost_id);
		vh.mCommentTextView = (TextView) v.findViewById(R.id.tweet_comment_id);
		vh.mTweetBaseView = (TweetBaseLayout) v
				.findViewById(R.id.tweet_base_layout_id);
		vh.mWeiboContentTextView = (TweetTextView) vh.mTweetBaseView
				.findViewById(R.id.weibo_content);
		vh.mWeiboContentImageView = (ImageView) vh.mTweetBaseView
				.findViewById(R.id.weibo_image_content);
		vh.mWeiboContentGridView = (GridView) vh.mTweetBaseView
				.findViewById(R.id.tweet_images_grid_view);
		vh.mRefWeiboView = vh.mTweetBaseView
				.findViewById(R.id.reference_weibo_block);
		vh.mRefWeiboContentTextView = (TweetTextView) vh.mTweetBaseView
				.findViewById(R.id.reference_weibo_content);
		vh.mRefWeiboContentImageView = (ImageView) vh.mTweetBaseView
				.findViewById(R.id.reference_weibo_image_content);
		vh.mRefWeiboContentGridView = (GridView) vh.mTweetBaseView
				.findViewById(R.id.ref_tweet_images_grid_view);
		v.setTag(vh);
	}

	/**
	 * Shared by both comment adapters. It hides all four image views, since comment rows show text
	 * only and recycled rows may still show images. Text is parsed by MyTextUtils and given the
	 * link movement method so links in it can be tapped. The reference block shows only for
	 * non-empty refContent. user must be non-null, since its avatar URL is read.
	 */
	private void updateItemView(View view, User user, String content,
			String refContent, String createdAt, String source) {
		
		ViewHolder vh = (ViewHolder) view.getTag();
		TextView weiboTitleTextView = vh.mUserName;
		TextView weiboContentTextView = vh.mWeiboContentTextView;
		TextView refWeiboContentTextView = vh.mRefWeiboContentTextView;
		AvatarView userImage = vh.mUserImage;
		vh.mWeiboContentImageView.setVisibility(View.GONE);
		vh.mWeiboContentGridView.setVisibility(View.GONE);
		vh.mRefWeiboContentGridView.setVisibility(View.GONE);
		vh.mRefWeiboContentImageView.setVisibility(View.GONE);
		
		ViewUtils.setRemarkOrScreenName(weiboTitleTextView, user);
		weiboContentTextView.setText(MyTextUtils.parseTweetContent(content,
				this));

		weiboContentTextView.setMovementMethod(MyLinkMovementMethod
				.getInstance());

		if (!TextUtils.isEmpty(refContent)) {
			vh.mRefWeiboView.setVisibility(View.VISIBLE);
			refWeiboContentTextView.setText(MyTextUtils.parseTweetContent(
					refContent, this));

			refWeiboContentTextView.setMovementMethod(MyLinkMovementMethod
					.getInstance());
			refWeiboContentTextView.setVisibility(View.VISIBLE);
		} else {
			vh.mRefWeiboView.setVisibility(View.GONE);
		}

	
		final User fuser = user;
		// The avatar falls back to the male drawable given as the default; tapping it opens the
		// user's profile with the id held in fuser.
		ImageUtils.updateThumbnailImageView(user.mProfileImageUrl, userImage
				.getAvatarImageView(), view.getResources().getDrawable(
				R.drawable.male));
		userImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.gotoPeopleDetailActivity(view.getContext(),
						fuser.mId);
			}
		});
		vh.mTimeView.setText(Utils.generateTimeText(createdAt, this));
		// Like the tweet rows, the source is run through HTML parsing and back to plain text.
		vh.mFromView.setText(Html.fromHtml(
				getResources().getString(R.string.from_message) + source)
				.toString());
	}

	/**
	 * A null result from Utils.deserializeList becomes an empty list, so adapters can call size()
	 * and add() on it without a check.
	 */
	private List<Comment> deserializeToMeComments() {
		List<Comment> commentList = Utils.deserializeList(TO_ME_COMMENTS_FILE_NAME);
		if (null == commentList) {
			return new ArrayList<Comment>();
		}
		return commentList;
	}

	/**
	 * Same null-to-empty rule as deserializeToMeComments, for the mentioned-tweet cache.
	 */
	private List<Tweet> deserializeMentionedTweets() {
		List<Tweet> tweetList = Utils.deserializeList(MENTIONED_TWEET_FILE_NAME);
		if (null == tweetList) {
			return new ArrayList<Tweet>();
		}
		return tweetList;

	}

	/**
	 * Same null-to-empty rule, for the mentioned-comment cache.
	 */
	private List<Comment> deserializeMentionedComments() {
		List<Comment> commentList = Utils.deserializeList(MENTIONED_COMMENT_FILE_NAME);
		if (null == commentList) {
			return new ArrayList<Comment>();
		}
		return commentList;
	}
}
