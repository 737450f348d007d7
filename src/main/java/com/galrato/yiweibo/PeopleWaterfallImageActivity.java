/*
 * Shows the images from one user's tweets in a multi-column waterfall list that pages as the user
 * scrolls. onCreate reads "uid", sets up the list with a loading footer and a progress empty view,
 * and calls fetchImageTweets, which requests a page unless one is in flight. The listener stores
 * every returned tweet and each of its image URLs. The adapter draws by position from the URL list
 * and requests the next page once a position within 8 of the end is drawn. A reply that adds no
 * image ends paging for good.
 */
package com.galrato.yiweibo;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.galrato.yiweibo.controller.UserTimelineController;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.ImageLoader;
import com.galrato.yiweibo.util.IntentUtils;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;

public class PeopleWaterfallImageActivity extends BaseActivity {
    private MultiColumnListView mImageListView;
    private long mUid;
    /**
     * One entry per image; an entry's index is its adapter position.
     */
    private final List<String> mThumbnailUrls = new ArrayList<String>();
    /**
     * Parallel to mThumbnailUrls: the same index holds the position in mTweetList of the tweet
     * owning that image, and both lists grow together in onComplete.
     */
    private final List<Integer> mThumbnailToTweetIndex = new ArrayList<Integer>();
    /**
     * Holds every returned tweet, including ones without images, so the indexes in
     * mThumbnailToTweetIndex stay valid.
     */
    private final List<Tweet> mTweetList = new ArrayList<Tweet>();
    // 0 is the idle scroll state
    private int mCurrentScrollState = 0;
    private UserTimelineController mImageTweetsController;
    /**
     * Counts replies that added images; the next request asks for page mCurrentPage + 1.
     */
    private int mCurrentPage = 0;
    private View mContentView;
    private View mFooterView;
    /**
     * Allows one request at a time; cleared in both onComplete and onError.
     */
    private boolean mFetchingInProcess = false;
    /**
     * Once set, it is never cleared, so no further pages are requested.
     */
    private boolean mAllImagesLoaded = false;

    private static final int IMAGE_TWEETS_IN_ONE_REQUEST = 18;

    /**
     * The adapter to load images dynamically from internet.
     */
    private final BaseAdapter mImageAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mThumbnailUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return mThumbnailUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A holder is built only for a new view; recycled views reuse the one in their tag.
            if (null == convertView) {
                convertView = View.inflate(PeopleWaterfallImageActivity.this, R.layout.waterfall_item, null);
                ViewHolder vh = new ViewHolder();
                vh.imageView = (ImageView)convertView.findViewById(R.id.imageview);
                vh.tweetTextView = (TextView)convertView.findViewById(R.id.tweetText);

                convertView.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder)convertView.getTag();
            // Records which position this possibly recycled view now shows, so a late image for an
            // earlier position is not drawn into it.
            vh.indexTag = position;
            // The text view is always hidden in this grid.
            vh.tweetTextView.setVisibility(View.GONE);

            final ImageLoader imageLoader = ImageLoader.getInstance();
            Bitmap bmpInCache = imageLoader.loadThumbnailFromCache(mThumbnailUrls.get(position));

            // The width of the image view is calculated by the following formula:
            // (List Width - Smallest Padding * 2 - Horizontal Padding * 2 * IMAGE_VIEW_COUNT_PER_ROW) / IMAGE_VIEW_COUNT_PER_ROW
            final int IMAGE_VIEW_COUNT_PER_ROW = 3;
            // Example: width 1080, smallest padding 8, horizontal padding 4 gives (1080 - 16 - 24)
            // / 3 = 346 after integer division.
            final int imageViewWidth = (mImageListView.getWidth() - getResources().getDimensionPixelSize(R.dimen.smallest_padding) * 2 -
                    getResources().getDimensionPixelSize(R.dimen.waterfall_item_horizontal_padding) * (2 * IMAGE_VIEW_COUNT_PER_ROW)) /
                    IMAGE_VIEW_COUNT_PER_ROW;

            if (null != bmpInCache) {
                updateImageView(vh.imageView, bmpInCache, position, imageViewWidth);
            } else {
                // Clear the listener left from a recycled view so a tap before loading cannot open
                // another tweet.
                vh.imageView.setOnClickListener(null);
                // A square transparent placeholder holds the cell until the bitmap arrives.
                vh.imageView.setLayoutParams(new LinearLayout.LayoutParams(imageViewWidth, imageViewWidth));
                vh.imageView.setImageDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

                // The position is passed as the tag and handed back to the callback, which
                // compares it with the view's current indexTag.
                imageLoader.loadThumbnail(mThumbnailUrls.get(position), new ImageLoader.ImageLoaderListener() {

                    @Override
                    public void onImageLoadSuccessfully(Bitmap image, String url, Object indexTag) {
                        if (vh.indexTag == (Integer)indexTag) {
                            updateImageView(vh.imageView, image, position, imageViewWidth);
                        }
                    }

                    @Override
                    public void onImageLoadFailed(String url) {
                        // Nothing to do
                    }
                }, position);
            }

            // With 18 URLs, drawing position 10 or higher triggers a fetch; repeated calls are
            // ignored while a request is pending.
            if (!mAllImagesLoaded && position >= mThumbnailUrls.size() - 8) {
                fetchImageTweets();
            }
            return convertView;
        }

        private void updateImageView(ImageView imageView, Bitmap bitmap, final int position, final int imageViewWidth) {
            final int bitmapHeight = bitmap.getHeight();
            final int bitmapWidth = bitmap.getWidth();
            // Keeps the bitmap's aspect ratio, capped at twice the width: width 346 with a
            // 400x1000 bitmap gives 865, cut to 692.
            int imageViewHeight = imageViewWidth * bitmapHeight / bitmapWidth;
            imageViewHeight = imageViewHeight > 2 * imageViewWidth ? 2 * imageViewWidth : imageViewHeight;

            // Vertical padding is added on top so the image area itself keeps the computed height.
            imageViewHeight += imageView.getPaddingTop() + imageView.getPaddingBottom();
            imageView.setLayoutParams(new LinearLayout.LayoutParams(imageViewWidth, imageViewHeight));
            imageView.setImageBitmap(bitmap);

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tweet is looked up when the tap happens, by the position this view was
                    // bound to.
                    int tweetIndex = mThumbnailToTweetIndex.get(position);
                    Tweet tweet = mTweetList.get(tweetIndex);
                    IntentUtils.gotoTweetActivity(PeopleWaterfallImageActivity.this, tweet.mId);
                }
            });
        }

        class ViewHolder {
            private ImageView imageView;
            private TextView tweetTextView;
            private int indexTag;
        }
    };

    private final UserTimelineController.UserTimelineRequestListener mImageTweetsListener = new UserTimelineController.UserTimelineRequestListener() {

        @Override
        public void onComplete(List<Tweet> tweets) {
            boolean imageAdded = false;
            for (final Tweet tweet : tweets) {
                // Cache all tweets during the request
                mTweetList.add(tweet);

                // Tweets with no image yield an empty list and add nothing to the adapter.
                List<String> thumbnailPicUrls = parseImageUrlsFromTweet(tweet);
                for (String picUrl : thumbnailPicUrls) {
                    imageAdded = true;
                    mThumbnailUrls.add(picUrl);
                    // size() - 1 is the index of the tweet added just above.
                    mThumbnailToTweetIndex.add(mTweetList.size() - 1);
                }
            }

            // The page counter advances only when images arrived, so a page with images always
            // moves paging forward.
            if (imageAdded) {
                mImageAdapter.notifyDataSetChanged();
                mCurrentPage++;
            } else {
                // We consider all images loaded if no image is added on one request.
                mAllImagesLoaded = true;
                // The loading footer goes once paging stops.
                mImageListView.removeFooterView(mFooterView);
                // If nothing was ever found, swap the progress view for the "no images" view,
                // hiding the old one first since replacing an empty view does not hide it.
                if (0 == mThumbnailUrls.size()) {
                    View emptyView = mImageListView.getEmptyView();
                    if (null != emptyView) {
                        emptyView.setVisibility(View.GONE);
                    }
                    mImageListView.setEmptyView(mContentView.findViewById(R.id.people_image_list_view_empty));
                }
            }
            mFetchingInProcess = false;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            super.onError(errorCode, errorMsg);
            // mCurrentPage is unchanged, so the next fetch retries the same page.
            mFetchingInProcess = false;
        }

        /**
         * Parse all thumbnail images of one tweet, replacing "thumbnail" with "small" in each URL
         * @param tweet the tweet to parse
         * @return list of URLs
         */
        private List<String> parseImageUrlsFromTweet(Tweet tweet) {
            // The picture list wins over the single thumbnail field. Only when the tweet itself
            // has no image does the search move to the retweeted status, recursing down a chain of
            // retweets.
            List<String> ret = new ArrayList<String>();
            if (null != tweet.mPicUrls && tweet.mPicUrls.size() > 0) {
                for (String url : tweet.mPicUrls) {
                    String thumbnailUrl = url.replace("thumbnail", "small");
                    ret.add(thumbnailUrl);
                }
            } else if (null != tweet.mThumbnailPic && tweet.mThumbnailPic.length() > 0) {
                String thumbnailUrl = tweet.mThumbnailPic.replace("thumbnail", "small");
                ret.add(thumbnailUrl);
            }

            if (0 == ret.size() && null != tweet.mRetweetedStatus) {
                ret = parseImageUrlsFromTweet(tweet.mRetweetedStatus);
            }

            return ret;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the Intent carries no "uid".
        this.mUid = getIntent().getLongExtra("uid", -1);
        this.mContentView = View.inflate(this, R.layout.people_image_grid_layout, null);
        this.mImageListView = (MultiColumnListView)this.mContentView.findViewById(R.id.people_image_list_view);

        pushView(this.mContentView);

        this.mFooterView = View.inflate(this, R.layout.loading_progress, null);
        this.mImageListView.addFooterView(this.mFooterView);
        this.mImageListView.setAdapter(this.mImageAdapter);
        // The progress view stands in as the empty view until the first reply replaces or fills
        // the list.
        this.mImageListView.setEmptyView(this.mContentView.findViewById(R.id.people_image_list_view_loading_progress));

        mImageListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
                // Refresh the images once scrolling comes to rest (state 0)
                if (0 != mCurrentScrollState && 0 == scrollState) {
                    // Rebinds the visible cells, so each one checks the cache again and gets its
                    // loaded image and size.
                    mImageAdapter.notifyDataSetChanged();
                }
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing to do
            }
        });

        // Built here, after the listener field is initialized, and must exist before the first
        // fetch below.
        this.mImageTweetsController = new UserTimelineController(PreferenceStore.readAccessToken(this), this.mImageTweetsListener);
        fetchImageTweets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.people_gallery_menu, menu);
        return true;
    }

    private void fetchImageTweets() {
        if (!mFetchingInProcess) {
            // mCurrentPage counts loaded pages from 0, the requested pages start at 1
            mImageTweetsController.requestImageTweets(mUid, 0, 0, IMAGE_TWEETS_IN_ONE_REQUEST, mCurrentPage + 1);
            // The flag is set right after the call; onComplete or onError clears it.
            mFetchingInProcess = true;
        }
    }
}
