/*
 * Shows a full-screen, swipeable gallery of the images whose URLs arrive in the launching intent,
 * with one BrowseBigImageView per URL, a row of dot indicators and a top bar holding back and save
 * buttons. onCreate builds the pager adapter and wires the pager, dots and buttons, then pushes
 * the inflated layout and jumps to the starting index. A shared Handler fades the top bar out
 * after BUTTON_DISPLAY_DURATION. activeTopBar shows the bar again and restarts that timer, and
 * enableSaveMenu reveals the save button; both are public so other code can drive them.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galrato.yiweibo.view.BrowseBigImageView;

import java.util.ArrayList;
import java.util.List;

public class BrowseBigImageActivity extends BaseActivity {

	/**
	 * Milliseconds the top bar stays up before fading: 2000 ms is 2 s, used at creation and again
	 * each time activeTopBar restarts the timer.
	 */
	private static final int BUTTON_DISPLAY_DURATION = 2000;

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;

	/**
	 * Filled once in onCreate, so index i here always matches mImageUrls[i], pager page i and dot
	 * child i.
	 */
	private List<BrowseBigImageView> mImageViews = new ArrayList<BrowseBigImageView>();
	private View mTopBar;
	private View mBackView;
	private View mSaveView;
	private Handler mHandler;

	private String[] mImageUrls;
	/**
	 * Must be a valid index into mImageUrls, since it selects a dot child and a pager page
	 * directly.
	 */
	private int mImageIndex; 


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		// Full screen
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActionBar.hide();

		final Intent intent = getIntent();
		// The "bigImageUrl" extra must be present; its length fixes the page count, the view count
		// and the dot count.
		String[] rawImageUrls = intent.getStringArrayExtra("bigImageUrl");
		mImageUrls = new String[rawImageUrls.length];
		// Use the medium-size version of each picture, except for GIFs.
		for (int i = 0; i < rawImageUrls.length; i++) {
			// Only the exact suffixes "gif" and "GIF" are checked, so "a.Gif" takes the replace
			// branch; there, String.replace swaps every occurrence, e.g. ".../large/x.jpg" becomes
			// ".../bmiddle/x.jpg".
			if (rawImageUrls[i].endsWith("gif") || rawImageUrls[i].endsWith("GIF")) {
				mImageUrls[i] = rawImageUrls[i];				
			} else {
				mImageUrls[i] = rawImageUrls[i].replace("large", "bmiddle");
			}
		}		
		mImageIndex = intent.getIntExtra("bigImageIndex", 0);
		for (int i = 0; i < mImageUrls.length; i++) {
			mImageViews.add(new BrowseBigImageView(this));
		}

		mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the view itself, as instantiateItem returns it, so a
				// reference comparison is enough.
				return view == object;
			}

			@Override
			public int getCount() {
				return mImageUrls.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The view is reused rather than created, so a page torn down and later rebuilt
				// gets the same view, with setImageUrl called on it again.
				BrowseBigImageView browseBigImageView = mImageViews.get(position);
				browseBigImageView.setImageUrl(mImageUrls[position]);
				container.addView(browseBigImageView);
				return browseBigImageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// This only detaches the view; it stays in mImageViews for reuse.
				container.removeView((View)object);
			}
		}; // pagerAdapter

		View rootView = View.inflate(this, R.layout.browse_big_image_act, null);
		mViewPager = (ViewPager) rootView.findViewById(R.id.browse_big_image_view_pager);
		mTopBar = rootView.findViewById(R.id.top_bar);
		final LinearLayout dotGroup = (LinearLayout) rootView.findViewById(R.id.browse_big_image_dot_group);
		mBackView = rootView.findViewById(R.id.back_button);
		mSaveView = rootView.findViewById(R.id.save_button);

		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSaveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves whichever image the pager currently shows.
				mImageViews.get(mViewPager.getCurrentItem()).saveImageToDisk();
			}
		});

		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Do nothing
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Do nothing
			}

			@Override
			public void onPageSelected(int arg0) {
				// Whitens the dot at the selected index and darkens all the others, so exactly one
				// dot is highlighted.
				for (int i = 0; i < dotGroup.getChildCount(); i++) {
					if (i == arg0) {
						((ImageView)dotGroup.getChildAt(i)).setImageResource(R.drawable.white_dot);
					} else {
						((ImageView)dotGroup.getChildAt(i)).setImageResource(R.drawable.dark_dot);
					}
				}
				// Save button visibility follows the newly selected image's readiness;
				// enableSaveMenu can turn it on later.
				if (mImageViews.get(arg0).isAvailableToSave()) {
					mSaveView.setVisibility(View.VISIBLE);
				} else {
					mSaveView.setVisibility(View.GONE);
				}
			}			
		});

		// Adds one dark dot per image; the starting dot is whitened directly rather than through
		// the page-change listener.
		for (int i = 0; i < mImageUrls.length; i++) {
			dotGroup.addView(createDotView());
		}
		((ImageView)dotGroup.getChildAt(mImageIndex)).setImageResource(R.drawable.white_dot);

		pushView(rootView);
		// Called after the adapter and listener are attached, so the jump lands on a populated
		// page and any page change updates the dots and the save button.
		mViewPager.setCurrentItem(mImageIndex);

		mHandler = new Handler();
		mHandler.postDelayed(mHideTopbarRunnable, BUTTON_DISPLAY_DURATION);		
	}

	public void enableSaveMenu() {
		mSaveView.setVisibility(View.VISIBLE);
	}

	public void activeTopBar() {
		mTopBar.setVisibility(View.VISIBLE);
		// Dropping the pending hide first keeps only one queued, so the 2 s countdown restarts
		// from this call.
		mHandler.removeCallbacks(mHideTopbarRunnable);
		mHandler.postDelayed(mHideTopbarRunnable, BUTTON_DISPLAY_DURATION);
	}

	public int getImagesCount() {
		return mImageUrls.length;
	}

	private ImageView createDotView() {
		ImageView v = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.browse_big_image_dot_width), 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(lp);
		v.setImageResource(R.drawable.dark_dot);
		return v;
	}

	private final Runnable mHideTopbarRunnable = new Runnable() {
		@Override
		public void run() {
			// Fades the bar from full to zero opacity over 500 ms and sets it GONE only in
			// onAnimationEnd, so it is not removed mid-fade.
			AlphaAnimation disappearAnimation = new AlphaAnimation(1.0f, 0.0f);
			disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Do nothing
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do nothing
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					mTopBar.setVisibility(View.GONE);
				}
			});
			disappearAnimation.setDuration(500);
			mTopBar.startAnimation(disappearAnimation);
		}
	};
}
