/*
 * Base for screens that show a growing list of tweets in a full-screen ListView, with a progress
 * footer and a progress view shown while the list is empty. Subclasses implement request(), which
 * the adapter calls whenever a row near the end is bound and mLoadingFinished is false. The
 * adapter binds each Tweet in mTweetList to a recycled row through a ViewHolder and wires taps to
 * the tweet page, the author's profile, and the repost and comment screens. Avatars load
 * asynchronously. An arriving image redraws the list only while scrolling is idle, and the scroll
 * listener redraws once when a scroll ends, so images that land mid-fling still appear.
 */
package com.galrato.yiweibo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.ImageLoader;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.Utils;
import com.galrato.yiweibo.util.ViewUtils;
import com.galrato.yiweibo.view.AvatarView;
import com.galrato.yiweibo.view.TweetBaseLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTweetListActivity extends BaseActivity {

	protected View mListViewFooterView;

	protected ListView mListView;

	/**
	 * Page counter available to subclasses, starting at 1.
	 */
	protected int mPage = 1;

	protected View mLoadingEmptyView;
	/**
	 * Last state reported by the scroll listener. It starts idle, so image callbacks before any
	 * scroll refresh rows immediately.
	 */
	protected int mCurrentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * getCount and getView read this list by position, so row n always shows element n.
	 */
	protected List<Tweet> mTweetList = new ArrayList<Tweet>();
	/**
	 * Once true, binding rows near the end no longer calls request().
	 */
	protected boolean mLoadingFinished = false;

	/**
	 * Shared by avatar loads and the tweet layout's image loads. On success it rebinds the list
	 * only while idle, which avoids redoing every visible row during motion. Images that arrive
	 * mid-scroll are picked up by the redraw issued when scrolling stops.
	 */
	protected ImageLoader.ImageLoaderListener mUserThumbnailLoaderListener = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onImageLoadSuccessfully(Bitmap bm, String tag, Object extraData) {
			if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mTweetsAdapter.notifyDataSetChanged();
			}
		}

		// A failed load changes nothing, so the row keeps the default avatar.
		@Override
		public void onImageLoadFailed(String url) {

		}
	};

	/**
	 * getItemId returns the position itself, so item ids shift whenever tweets are inserted before
	 * a row.
	 */
	protected final BaseAdapter mTweetsAdapter = new BaseAdapter() {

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Always use the new design for the tweet list view.
			if (convertView == null) {
				convertView = View.inflate(AbstractTweetListActivity.this, R.layout.main_listview_itemview_alt_new_design_2, null);

                // The holder caches every child view once per inflated row, so rebinding does no
                // view lookups. The content views are searched inside the tweet base layout, and
                // the delete control is hidden for every row of this list.
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.mMainImageView = (AvatarView)convertView.findViewById(R.id.user_image_id);
                viewHolder.mUsernameTextView = (TextView)convertView.findViewById(R.id.user_name_id);
                viewHolder.mRepostTextView = (TextView)convertView.findViewById(R.id.tweet_repost_id);
                viewHolder.mCommentTextView = (TextView)convertView.findViewById(R.id.tweet_comment_id);
                viewHolder.mDeleteTweetView = (TextView)convertView.findViewById(R.id.delete_tweet_id);
                viewHolder.mTweetBaseView = (TweetBaseLayout)convertView.findViewById(R.id.tweet_base_layout_id);
                viewHolder.mFromView = (TextView)convertView.findViewById(R.id.from_text_id);
                viewHolder.mTimeView = (TextView)convertView.findViewById(R.id.time_text_id);
                viewHolder.mUsernameBar = convertView.findViewById(R.id.user_title_bar_in_main_listview_item);
                viewHolder.mTweetContainer = convertView.findViewById(R.id.tweet_container);

                viewHolder.mWeiboContentTextView = (TextView)viewHolder.mTweetBaseView.findViewById(R.id.weibo_content);
                viewHolder.mWeiboContentImageView = (ImageView)viewHolder.mTweetBaseView.findViewById(R.id.weibo_image_content);
                viewHolder.mWeiboContentGridView = (GridView)viewHolder.mTweetBaseView.findViewById(R.id.tweet_images_grid_view);
                viewHolder.mRefWeiboView = viewHolder.mTweetBaseView.findViewById(R.id.reference_weibo_block);
                viewHolder.mRefWeiboContentTextView = (TextView)viewHolder.mTweetBaseView.findViewById(R.id.reference_weibo_content);
                viewHolder.mRefWeiboContentImageView = (ImageView)viewHolder.mTweetBaseView.findViewById(R.id.reference_weibo_image_content);
                viewHolder.mRefWeiboContentGridView = (GridView)viewHolder.mTweetBaseView.findViewById(R.id.ref_tweet_images_grid_view);
                viewHolder.mDeleteTweetView.setVisibility(View.GONE);

                convertView.setTag(viewHolder);
			}

			// Worked example: with 20 tweets loaded, binding position 17 (17 + 3 = 20) or any
			// later row calls request(). This repeats on each such bind until the list grows or
			// mLoadingFinished is set, so request() can be called again before an earlier load
			// finishes.
			if (position + 3 >= mTweetList.size() && !mLoadingFinished) {
				request();
			}

            // Click listeners are recreated on every bind, so each handler captures the tweet now
            // at this position, not the one the recycled row showed before.
            final Tweet tweet = mTweetList.get(position);
            final ViewHolder holder = (ViewHolder)convertView.getTag();

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.gotoTweetActivity(AbstractTweetListActivity.this, tweet);
                }
            });

            holder.mMainImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.gotoPeopleDetailActivity(
                            AbstractTweetListActivity.this,
                            tweet.mUser.mId);
                }
            });

            ViewUtils.setRemarkOrScreenName(holder.mUsernameTextView, tweet.mUser);
            ViewUtils.updateTextViewIconForUser(tweet.mUser, holder.mUsernameTextView);
            holder.mRepostTextView.setText(" "+tweet.mRepostsCount);
			holder.mRepostTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent repostIntent = new Intent(AbstractTweetListActivity.this, CreateRepostActivity.class);
                    repostIntent.putExtra("com.galrato.yiweibo.CreateRepost.TweetID", tweet.mId);
                    // When this tweet reposts another, the new repost is prefilled with a
                    // "//@name:text" chain of this tweet's author and text. An original tweet
                    // sends only its id.
                    if (tweet.mRetweetedStatus != null) {
                        String repostContent = "//@" + tweet.mUser.mScreenName + ":"+tweet.mText;
                        repostIntent.putExtra("com.galrato.yiweibo.CreateRepost.TweetContent", repostContent);
                    }
                    startActivity(repostIntent);
                }
            });
            holder.mCommentTextView.setText(" "+tweet.mCommentsCount);
			holder.mCommentTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent commentIntent = new Intent(AbstractTweetListActivity.this, CreateCommentActivity.class);
                    commentIntent.putExtra("com.galrato.yiweibo.CreateComment.TweetID", tweet.mId);
                    // The comment screen gets the same "//@name:text" prefill under its own extra
                    // key, again only for tweets that repost another.
                    if (tweet.mRetweetedStatus != null) {
                        String repostContent = "//@" + tweet.mUser.mScreenName + ":"+tweet.mText;
                        commentIntent.putExtra("com.galrato.yiweibo.CreateComment.TweetContent", repostContent);
                    }
                    startActivity(commentIntent);
                }
            });

			// When no bitmap comes back, the row shows the default avatar, and a later success on
			// the shared listener can redraw the list with the real image.
			final Bitmap bm = ImageLoader.getInstance().loadThumbnail(
					tweet.mUser.mProfileImageUrl, mUserThumbnailLoaderListener);
			if (bm != null) {
				// The fade-in is used only while idle and while the view still shows its
				// placeholder, so an avatar already on screen is not re-animated on every rebind.
				if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && holder.mMainImageView.isUsingBackupResource()) {
					holder.mMainImageView.setImageBitmapWithAnimation(bm);
				} else {
					// Don't animate image view if we're scrolling.
					holder.mMainImageView.setImageBitmap(bm);
				}
			} else {
				holder.mMainImageView.setImageResource(R.drawable.male);
			}

            // The tweet layout receives the holder's cached content views and the same listener,
            // so its own image loads also trigger the idle-only redraw.
            holder.mTweetBaseView.setTweet(tweet, mUserThumbnailLoaderListener, holder);

			// The label plus source is parsed as HTML and flattened to plain text, so markup such
			// as links in the source is stripped before display.
			holder.mFromView.setText(Html.fromHtml(getResources().getString(R.string.from_message) + tweet.mSource).toString());
            holder.mTimeView.setText(Utils.generateTimeText(tweet.mCreatedAt, AbstractTweetListActivity.this));


			return convertView;
		}

	};

    /**
     * Adds the row-level views to the content views declared by the parent holder type. One
     * instance is stored as the tag of each inflated row.
     */
    public static class ViewHolder extends ViewUtils.TweetBaseLayoutViewHolder {
        public View mTweetContainer;
        public TweetBaseLayout mTweetBaseView;
        public AvatarView mMainImageView;
        public TextView mUsernameTextView;
        public TextView mRepostTextView;
        public TextView mCommentTextView;
        public TextView mDeleteTweetView;
        public TextView mFromView;
        public TextView mTimeView;
        public View mUsernameBar;
    }

    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		// The footer and the empty view are two separate inflations of the same progress layout,
		// because a view can have only one parent.
		mListViewFooterView = View.inflate(this, R.layout.loading_progress, null);
		mListView = new ListView(this);
        mListView.setBackgroundResource(R.color.list_view_bg_color);
		mLoadingEmptyView = View.inflate(this, R.layout.loading_progress, null);
        mLoadingEmptyView.setBackgroundResource(R.color.list_view_bg_color);
		mListView.setEmptyView(mLoadingEmptyView);

		// Set content to list view.
		setContentView(mListView);

		// Register the loading view. When ListView is empty, this view will be
		// shown.
		addContentView(mLoadingEmptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// When the state moves from any non-idle value to idle, the list is redrawn once so that
		// images loaded during the scroll get bound.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Redraw the list only once scrolling has stopped.
				if (mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mTweetsAdapter.notifyDataSetChanged();
				}
				mCurrentScrollState = scrollState;
			}
		});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Render the list view with a software layer.
            mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

		// The footer is added before setAdapter. On older platform versions, adding a footer after
		// an adapter is set throws.
		mListView.addFooterView(mListViewFooterView);
		mListView.setScrollingCacheEnabled(false);
		mListView.setFastScrollEnabled(false);
		mListView.setVerticalScrollBarEnabled(false);
        // With no divider and a transparent cache hint, the list background color shows between
        // and behind the rows.
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		mListView.setAdapter(mTweetsAdapter);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	/**
	 * Fetches the next batch of tweets. It is called from getView on the UI thread, possibly
	 * several times in a row.
	 */
	protected abstract void request();
}
