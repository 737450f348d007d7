/*
 * Binds a Tweet, and the tweet it retweets, into this layout: content text as parsed link spans,
 * plus either a grid for several pictures or a single framed image. setTweet uses a list view
 * holder and thumbnails; setTweetInTweetView looks up its own children and uses middle-size
 * images. When a single image can't be shown at once, the view and its URLs are kept in the
 * pending fields. The mImageLoaderListener callback later fills that view if the loaded URL
 * matches. There is one pending slot, and recycleBitmap frees the middle-size bitmap the callback
 * keeps.
 */
package com.galrato.yiweibo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrato.yiweibo.R;
import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.ImageLoader;
import com.galrato.yiweibo.util.ImageLoader.ImageLoaderListener;
import com.galrato.yiweibo.util.ImageLoader.ImageType;
import com.galrato.yiweibo.util.ImageUtils;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.util.MyTextUtils;
import com.galrato.yiweibo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博封装类，显示微博内容、图片以及引用的微博。
 */
public class TweetBaseLayout extends LinearLayout {
    
    /** 待更新的imageview，图片下载下来后立即更新显示之。 */
	private ImageView mPendingUpdateImageView;
	/** 待下载的图片url。 */
	private String mPendingDownloadImageUrl;
	/** 待下载的原图url。 */
	private String mPendingDownloadBigImageUrl;
	/** 当前微博中图片url类型。*/
	private ImageType mImageType = ImageType.THUMBNAIL;
	/** 该变量仅用于回收中图内存之用。 */
	private Bitmap mMiddleImageBitmap;
	
    public TweetBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Reporting no focusable descendants lets an enclosing list still treat the whole row as
     * clickable, although child frames here are made clickable.
     */
    @Override
    public boolean hasFocusable() {
    	return false;
    }

    /**
     * Acts only after a middle-image binding whose load callback stored a bitmap. The view is
     * cleared before recycling so it never draws a recycled bitmap, and the field is nulled so a
     * second call does nothing.
     */
    public void recycleBitmap() {
    	if (ImageType.MIDDLE_IMAGE == mImageType && mMiddleImageBitmap != null) {
    		mPendingUpdateImageView.setImageBitmap(null);
    		mMiddleImageBitmap.recycle();
    		mMiddleImageBitmap = null;
    	}
    }
    
    /**
     * 初始化gridview内容：2张或4张图片时分两列，否则分三列，
     * 并按图片数量计算gridview的宽高。
     */
	public void initTweetImageGridView(final GridView gridview,
			final List<String> imageUrls,
			final ImageLoaderListener imageLoaderListener) {
		// Two or four pictures use two columns, giving a 2x1 or 2x2 block; every other count uses
		// three columns.
		if (imageUrls.size() == 4 || imageUrls.size() == 2) {
			gridview.setNumColumns(2);
		} else {
		    gridview.setNumColumns(3);
		}
        int gapBetweenImages = getResources().getDimensionPixelSize(R.dimen.tweet_image_gridview_spacing);
        int imageSize = getResources().getDimensionPixelSize(R.dimen.tweet_group_image_view_size);
        // Example with imageSize 80 and gap 4: 1 to 3 pictures give a height of 80, 4 to 6 give
        // 164 (two rows), and 7 or more give 248 (three rows).
        int gridviewHeight = imageSize; // 假定为只有1张图片。
        if (imageUrls.size() <= 3) { // 1，2，3张图片。
            gridviewHeight = imageSize;
        } else if (imageUrls.size() <= 6) { // 4,5,6张图片。
            gridviewHeight = imageSize * 2 + gapBetweenImages;
        } else { // 7,8,9张图片。
            gridviewHeight = imageSize * 3 + gapBetweenImages * 2;
        }
        // With the same numbers, the width is 248 for three columns and 164 for two or four
        // pictures, so the grid is never wider than its columns need.
        int gridviewWidth = imageSize * 3 + gapBetweenImages * 2; // 假定为有3张或4张以上图片。
        if (imageUrls.size() == 2 || imageUrls.size() == 4) {
            gridviewWidth = imageSize * 2 + gapBetweenImages;
        }
		gridview.setLayoutParams(new LayoutParams(gridviewWidth, gridviewHeight));
		// A new adapter is built on each bind. A null listener leaves the adapter's own listener,
		// which refreshes the grid.
		ImageGridViewAdapter adapter = new ImageGridViewAdapter(imageUrls, imageLoaderListener);
		gridview.setAdapter(adapter);
	}
	
    /**
     * 在列表中显示一条微博及其引用微博的内容，图片使用缩略图。
     */
    public void setTweet(final Tweet tweet, ImageLoader.ImageLoaderListener imageLoaderListener, ViewUtils.TweetBaseLayoutViewHolder holder) {
        // A setting of 0 hides all tweet images here; a setting of 2 is passed on as
        // largeSizeImageShown to the thumbnail loader.
        int imageSettings = YiweiboApp.timelineImageSettings();
        boolean largeSizeImageShown = imageSettings == 2;
        // The pending state is reset first, so a load that finishes for a tweet bound earlier to
        // this reused row finds no matching URL and is dropped.
        mPendingUpdateImageView = null;
        mPendingDownloadImageUrl = null;
        mImageType = ImageLoader.ImageType.THUMBNAIL;
        // The context is cast to Activity, so this layout must be inflated with an Activity
        // context.
        holder.mWeiboContentTextView.setText(MyTextUtils.parseTweetContent(tweet.mText, (Activity) getContext()));
        holder.mWeiboContentTextView.setMovementMethod(MyLinkMovementMethod.getInstance());
        String bitmapUrl = getImageUrlInTweetContent(tweet, mImageType);
        boolean result = false;
        // Branch order: more than one picture URL shows the grid, otherwise a non-empty thumbnail
        // URL shows the single image, otherwise both are hidden.
        if (imageSettings != 0 && tweet.mPicUrls != null && tweet.mPicUrls.size() > 1) {
            ((View) holder.mWeiboContentImageView.getParent()).setVisibility(GONE);
            holder.mWeiboContentGridView.setVisibility(VISIBLE);
            initTweetImageGridView(holder.mWeiboContentGridView, tweet.mPicUrls, imageLoaderListener);
        } else if (imageSettings != 0 && !TextUtils.isEmpty(bitmapUrl)) {
            holder.mWeiboContentGridView.setVisibility(GONE);
            ((TweetImageView) holder.mWeiboContentImageView).setAdjustWidthIfNeeded(true);
            ((View) holder.mWeiboContentImageView.getParent()).setVisibility(VISIBLE);
            ((View) holder.mWeiboContentImageView.getParent()).setClickable(false);
            // The GIF badge is chosen from the original picture URL's suffix, not from the
            // thumbnail URL; any other picture gets the clickable highlight foreground.
            if (!TextUtils.isEmpty(tweet.mOriginalPic) && tweet.mOriginalPic.endsWith("gif")) {
                ((FrameLayout)holder.mWeiboContentImageView.getParent()).setForeground(getResources().getDrawable(R.drawable.ico_gif));
                ((FrameLayout)holder.mWeiboContentImageView.getParent()).setForegroundGravity(Gravity.BOTTOM | Gravity.RIGHT);
            } else {
                ((FrameLayout)holder.mWeiboContentImageView.getParent()).setForeground(getResources().getDrawable(R.drawable.clickable_imageview_fg));
                ((FrameLayout)holder.mWeiboContentImageView.getParent()).setForegroundGravity(Gravity.NO_GRAVITY);
            }
            // A false result records this view and its URLs as pending and leaves the frame
            // unclickable. A true result makes the frame open the original picture at once.
            result = ImageUtils.updateThumbnailImageView(bitmapUrl, holder.mWeiboContentImageView, imageLoaderListener, largeSizeImageShown);
            if (result == false) {
                // There is only one pending slot, so a pending retweet image set further down
                // replaces this one.
                mPendingUpdateImageView = holder.mWeiboContentImageView;
                mPendingDownloadImageUrl = bitmapUrl;
                mPendingDownloadBigImageUrl = tweet.mOriginalPic;
            } else {
                ((View) holder.mWeiboContentImageView.getParent()).setClickable(true);
                ((View) holder.mWeiboContentImageView.getParent()).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The viewer gets a one-element array and starts at index 0.
						String[] urls = new String[1];
	                    urls[0] = tweet.mOriginalPic;
	                    IntentUtils.gotoBrowseBigImageActivity(getContext(), urls, 0);
					}
				});
            }
        } else {
            ((View) holder.mWeiboContentImageView.getParent()).setVisibility(GONE);
            holder.mWeiboContentGridView.setVisibility(GONE);
        }

        // referenced tweet view.
        if (tweet.mRetweetedStatus != null) {
            holder.mRefWeiboView.setVisibility(View.VISIBLE);
            String retweetedContent = tweet.mRetweetedStatus.mText;
            if (tweet.mRetweetedStatus.mUser != null) {
                // Example: user "abc" with text "hi" is shown as "@abc:hi".
                retweetedContent = "@" + tweet.mRetweetedStatus.mUser.mScreenName + ":" + retweetedContent;
            }
            holder.mRefWeiboContentTextView.setText(MyTextUtils.parseTweetContent(retweetedContent, (Activity) getContext()));
            holder.mRefWeiboContentTextView.setMovementMethod(MyLinkMovementMethod.getInstance());
            // mImageType is THUMBNAIL here, so the retweet also uses its thumbnail URL.
            bitmapUrl= getImageUrlInTweetContent(tweet.mRetweetedStatus, mImageType);
            if (imageSettings != 0 && tweet.mRetweetedStatus.mPicUrls != null && tweet.mRetweetedStatus.mPicUrls.size() > 1) {
                ((View) holder.mRefWeiboContentImageView.getParent()).setVisibility(GONE);
                holder.mRefWeiboContentGridView.setVisibility(VISIBLE);
                initTweetImageGridView(holder.mRefWeiboContentGridView, tweet.mRetweetedStatus.mPicUrls, imageLoaderListener);

            } else if (imageSettings != 0 && !TextUtils.isEmpty(bitmapUrl)) {
                holder.mRefWeiboContentGridView.setVisibility(GONE);
                ((TweetImageView) holder.mRefWeiboContentImageView).setAdjustWidthIfNeeded(true);
                ((View) holder.mRefWeiboContentImageView.getParent()).setVisibility(VISIBLE);
                ((View) holder.mRefWeiboContentImageView.getParent()).setClickable(false);
                if (!TextUtils.isEmpty(tweet.mRetweetedStatus.mOriginalPic) && tweet.mRetweetedStatus.mOriginalPic.endsWith("gif")) {
                    ((FrameLayout)holder.mRefWeiboContentImageView.getParent()).setForeground(getResources().getDrawable(R.drawable.ico_gif));
                    ((FrameLayout)holder.mRefWeiboContentImageView.getParent()).setForegroundGravity(Gravity.BOTTOM | Gravity.RIGHT);
                } else {
                    ((FrameLayout)holder.mRefWeiboContentImageView.getParent()).setForeground(getResources().getDrawable(R.drawable.clickable_imageview_fg));
                    ((FrameLayout)holder.mRefWeiboContentImageView.getParent()).setForegroundGravity(Gravity.NO_GRAVITY);
                }
                result = ImageUtils.updateThumbnailImageView(bitmapUrl, holder.mRefWeiboContentImageView, imageLoaderListener, largeSizeImageShown);
                if (result == false) {
                    mPendingUpdateImageView = holder.mRefWeiboContentImageView;
                    mPendingDownloadImageUrl = bitmapUrl;
                    mPendingDownloadBigImageUrl = tweet.mRetweetedStatus.mOriginalPic;
                } else {
                    ((View) holder.mRefWeiboContentImageView.getParent()).setClickable(true);
                    ((View) holder.mRefWeiboContentImageView.getParent()).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] urls = new String[1];
		                    urls[0] = tweet.mRetweetedStatus.mOriginalPic;
		                    IntentUtils.gotoBrowseBigImageActivity(getContext(), urls, 0);
						}
					});
                }
            } else {
                ((View) holder.mRefWeiboContentImageView.getParent()).setVisibility(GONE);                
                holder.mRefWeiboContentGridView.setVisibility(GONE);
            }
        } else {
            holder.mRefWeiboView.setVisibility(View.GONE);
        }
    }
    
	/** 微博内容显示的view, 代表一条动态，图片使用中图。 */
	public void setTweetInTweetView(final Tweet tweet) {
		TextView contentTv = (TextView) findViewById(R.id.weibo_content);
		ImageView contentIv = (ImageView) findViewById(R.id.weibo_image_content);
		GridView contentGv = (GridView) findViewById(R.id.tweet_images_grid_view);
		View referenceView = findViewById(R.id.reference_weibo_block);
		TextView referenceTv = (TextView) findViewById(R.id.reference_weibo_content);
		ImageView referenceIv = (ImageView) findViewById(R.id.reference_weibo_image_content);
		GridView referenceGv = (GridView) findViewById(R.id.ref_tweet_images_grid_view);
		
		// A bitmap loaded for an earlier binding is freed while its view is still known.
		recycleBitmap();
		mPendingUpdateImageView = null;
		mPendingDownloadImageUrl = null;
		// MIDDLE_IMAGE is kept so that a later recycleBitmap call knows a middle-size bitmap may
		// be held.
		mImageType = ImageType.MIDDLE_IMAGE;
		contentTv.setText(MyTextUtils.parseTweetContent(tweet.mText, (Activity) getContext()));
		contentTv.setMovementMethod(MyLinkMovementMethod.getInstance());
		String bitmapUrl = getImageUrlInTweetContent(tweet, ImageType.MIDDLE_IMAGE);
		boolean result = false;
		// Unlike setTweet, this path does not read the image setting, so pictures are always
		// shown.
		if (tweet.mPicUrls != null && tweet.mPicUrls.size() > 1) {
			((View) contentIv.getParent()).setVisibility(GONE);
			contentGv.setVisibility(VISIBLE);
			initTweetImageGridView(contentGv, tweet.mPicUrls, null);
		} else if (!TextUtils.isEmpty(bitmapUrl)) {
			contentGv.setVisibility(GONE);
			((View) contentIv.getParent()).setVisibility(VISIBLE);
			((View) contentIv.getParent()).setClickable(false);
			// The member listener is passed, so when bitmapUrl finishes loading it matches
			// mPendingDownloadImageUrl and fills contentIv.
			result = ImageUtils.updateMiddleImageView(bitmapUrl, contentIv, mImageLoaderListener);
			if (result == false) {
				mPendingUpdateImageView = contentIv;
				mPendingDownloadImageUrl = bitmapUrl;
                mPendingDownloadBigImageUrl = tweet.mOriginalPic;
			} else {
				((View) contentIv.getParent()).setClickable(true);
				((View) contentIv.getParent()).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String[] urls = new String[1];
			            urls[0] = tweet.mOriginalPic;
			            IntentUtils.gotoBrowseBigImageActivity(getContext(), urls, 0);
					}
				});
			}
		} else {
			contentGv.setVisibility(GONE);
			((View) contentIv.getParent()).setVisibility(GONE);
		}

		// referenced tweet view.
		if (tweet.mRetweetedStatus != null) {
			referenceView.setVisibility(View.VISIBLE);
			String referenceText = tweet.mRetweetedStatus.mText;
			if (tweet.mRetweetedStatus.mUser != null) {
				referenceText = "@" + tweet.mRetweetedStatus.mUser.mScreenName + ":" + referenceText;
			}
			referenceTv.setText(MyTextUtils.parseTweetContent(referenceText, (Activity) getContext()));
			referenceTv.setMovementMethod(MyLinkMovementMethod.getInstance());
			// mImageType is MIDDLE_IMAGE at this point, so the retweet uses its middle-size URL as
			// well.
			bitmapUrl = getImageUrlInTweetContent(tweet.mRetweetedStatus, mImageType);
			if (tweet.mRetweetedStatus.mPicUrls != null
					&& tweet.mRetweetedStatus.mPicUrls.size() > 1) {
				referenceGv.setVisibility(VISIBLE);
				((View) referenceIv.getParent()).setVisibility(GONE);
				initTweetImageGridView(referenceGv, tweet.mRetweetedStatus.mPicUrls, null);

			} else if (!TextUtils.isEmpty(bitmapUrl)) {
				referenceGv.setVisibility(GONE);
				((View) referenceIv.getParent()).setVisibility(VISIBLE);
				((View) referenceIv.getParent()).setClickable(false);
				result = ImageUtils.updateMiddleImageView(bitmapUrl,
						referenceIv, mImageLoaderListener);
				if (result == false) {
					mPendingUpdateImageView = referenceIv;
					mPendingDownloadImageUrl = bitmapUrl;
                    mPendingDownloadBigImageUrl = tweet.mRetweetedStatus.mOriginalPic;
				} else {
					((View) referenceIv.getParent()).setClickable(true);
					((View) referenceIv.getParent()).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] urls = new String[1];
				            urls[0] = tweet.mRetweetedStatus.mOriginalPic;
				            IntentUtils.gotoBrowseBigImageActivity(getContext(), urls, 0);
						}
					});
				}
			} else {
				referenceGv.setVisibility(GONE);
				((View) referenceIv.getParent()).setVisibility(GONE);
			}
		} else {
			referenceView.setVisibility(View.GONE);
		}
	}

    /*
     * 获取微博图片URL, 微博或者评论。
     */
    private String getImageUrlInTweetContent(final Tweet tweet, final ImageType type) {
        // IMAGE maps to the original picture, MIDDLE_IMAGE to the middle-size one, and any other
        // type to the thumbnail; the result may be null or empty, and callers test it with
        // TextUtils.isEmpty.
        if (ImageType.IMAGE == type) {
            return tweet.mOriginalPic;
        } else if (ImageType.MIDDLE_IMAGE == type) {
            return tweet.mBmiddlePic;
        } else { // thumbnail.
            return tweet.mThumbnailPic;
        }
    }
    
	/**
	 * 微博多图gridview的adapter，每项为一个带前景的FrameLayout包裹的ImageView。
	 */
	private class ImageGridViewAdapter extends BaseAdapter {
		/** 默认图片加载完成后刷新gridview。 */
		private ImageLoaderListener mImageLoaderListener = new ImageLoaderListener() {
			@Override
			public void onImageLoadSuccessfully(Bitmap bitmap, String imageUrl, Object data) {
				notifyDataSetChanged();
			}

			@Override
			public void onImageLoadFailed(String imageUrl) {
				// noop.
			}
		};
		private final List<String> mPicUrls;
		private final int mImageViewSize;

		ImageGridViewAdapter(List<String> picUrls,
				ImageLoader.ImageLoaderListener imageLoaderListener) {
			mPicUrls = picUrls;
			mImageViewSize = getContext().getResources().getDimensionPixelSize(
					R.dimen.tweet_group_image_view_size);
	        // A null listener keeps the refreshing default above.
	        if (imageLoaderListener != null) {
	        	mImageLoaderListener = imageLoaderListener;
	        }
		}

		@Override
		public int getCount() {
			return mPicUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return mPicUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private OnClickListener onImageViewClick(final int position) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<String> picUrls = new ArrayList<String>();
					for (String url : mPicUrls) {
						// Each URL is turned into the large variant by text replacement; for
						// example ".../thumbnail/a.jpg" becomes ".../large/a.jpg". URLs without
						// "thumbnail" pass through unchanged.
						picUrls.add(url.replace("thumbnail", "large"));
					}
					// The viewer gets every picture and opens at the tapped cell's position.
					IntentUtils.gotoBrowseBigImageActivity(getContext(), picUrls.toArray(new String[0]), position);
				}
			};
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is a square frame of the thumbnail size holding a single ImageView, which
			// getView later reads back as child 0.
			if (convertView == null) {
				convertView = new FrameLayout(getContext()); // use a frame layout.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						mImageViewSize, mImageViewSize));
				ImageView imageView = new ImageView(getContext());
				imageView.setLayoutParams(new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				((FrameLayout)convertView).addView(imageView);
				((FrameLayout)convertView).setForeground(getContext().getResources().getDrawable(R.drawable.clickable_imageview_fg));
			}
			
			// The foreground is set again on every call because a reused cell may still carry the
			// badge of another picture.
			if (!TextUtils.isEmpty(mPicUrls.get(position)) && mPicUrls.get(position).endsWith("gif")) {
			    ((FrameLayout) convertView).setForeground(TweetBaseLayout.this.getResources().getDrawable(R.drawable.ico_gif));
			    ((FrameLayout) convertView).setForegroundGravity(Gravity.BOTTOM | Gravity.RIGHT);
			} else {
			    ((FrameLayout) convertView).setForeground(TweetBaseLayout.this.getResources().getDrawable(R.drawable.clickable_imageview_fg));
			    ((FrameLayout) convertView).setForegroundGravity(Gravity.NO_GRAVITY);
			}
			
			ImageView imageView = (ImageView) ((FrameLayout)convertView).getChildAt(0);
			// A cell is clickable only once its image is shown; after a refresh from the listener,
			// getView runs again and can enable the click.
			boolean result = ImageUtils.updateThumbnailImageView(mPicUrls.get(position), imageView, mImageLoaderListener, true);
			if (result == false) {
				convertView.setClickable(false);
			} else {
				convertView.setClickable(true);
				convertView.setOnClickListener(onImageViewClick(position));
			}

			return convertView;
		}
	}
	
	/**
	 * Completes a pending single-image load from either binding method; results for any other URL
	 * are ignored.
	 */
	private ImageLoaderListener mImageLoaderListener = new ImageLoaderListener() {
		@Override
		public void onImageLoadSuccessfully(Bitmap bitmap, String imageUrl, Object data) {
			if (imageUrl.equals(mPendingDownloadImageUrl)) {
				// The full decoded bitmap is kept, even when only a crop is shown, so that
				// recycleBitmap can free it.
				mMiddleImageBitmap = bitmap;
				// 图片过高时只显示顶部1024像素。
				if (bitmap.getHeight() < 1024) {
					mPendingUpdateImageView.setImageBitmap(bitmap);
				} else {
					// Example: an 800x3000 bitmap is shown as its top 800x1024 region, starting at
					// the top-left corner.
					mPendingUpdateImageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 1024));
				}
				((View) mPendingUpdateImageView.getParent()).setClickable(true);
				((View) mPendingUpdateImageView.getParent()).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String[] urls = new String[1];
	                    // The URL is read when the frame is tapped, so it is the pending original
	                    // URL at that moment.
	                    urls[0] = mPendingDownloadBigImageUrl;
	                    IntentUtils.gotoBrowseBigImageActivity(getContext(), urls, 0);
					}
				});
			}
		}

		@Override
		public void onImageLoadFailed(String imageUrl) {
			// noop.
		}
	};
	
}
