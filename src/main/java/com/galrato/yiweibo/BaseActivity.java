/*
 * Common base for the app's activities. It makes a ViewAnimator the content view and uses it as a
 * stack of in-activity screens: pushView adds one and popView removes one, each with slides sized
 * to the screen width. The home button and the back key pop that stack first, and fall back to
 * finishing or default handling only when one view is left. It also themes the action bar from the
 * saved color index and attaches a sliding menu. MainActivity gets a real side menu; most other
 * activities get a transparent swipe-to-close panel. Between onResume and onPause it listens for
 * send-result broadcasts and shows them as a top banner.
 */
package com.galrato.yiweibo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.view.RightSlidingView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends SherlockActivity {

    /**
     * mSlidingContentView is set only for MainActivity. mSlidingView stays null on
     * BrowseBigImageActivity.
     */
    protected RightSlidingView mSlidingContentView;
    protected SlidingMenu mSlidingView;
    /**
     * Duration in milliseconds of all four push and pop translations.
     */
    public static final int ANIMATION_DURATION = 200;

    protected ActionBar mActionBar;

    /**
     * The last child is the top of the view stack; the first child is the base view that popView
     * never removes.
     */
    protected ViewAnimator mViewAnimator;
    private TranslateAnimation mPushViewInAnimation;
    private TranslateAnimation mPushViewOutAnimation;

    private TranslateAnimation mPopViewInAnimation;
    private TranslateAnimation mPopViewOutAnimation;
    /**
     * Exit animation passed to overridePendingTransition in finish(). The swipe-to-close handler
     * sets it to 0, so no slide-out plays after the swipe.
     */
    private int mActivityOutAnim = R.anim.pull_out_to_right;

    /**
     * Shows each broadcast's "sendresult" string extra as a banner. It is registered only while
     * the activity is resumed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String resultString = intent.getStringExtra("sendresult");
            showToast(resultString);
        }
    };

    /**
     * Shows a toast-like message at the top of the content view for 1.5 seconds.
     */
    protected void showToast(final String text) {
        // The banner is added to the window's content frame, so it overlays whatever the animator
        // shows, pinned to the top at full width.
        final FrameLayout contentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        final TextView textView = new TextView(this);
        final int smallPadding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        FrameLayout.LayoutParams tvLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tvLp.gravity = Gravity.TOP;
        textView.setLayoutParams(tvLp);
        textView.setBackgroundResource(R.color.toast_background_color);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        textView.setTextColor(getResources().getColor(R.color.toast_text_color));
        textView.setPadding(0, smallPadding, 0, smallPadding);
        contentView.addView(textView);

        // Each call posts its own removal for its own TextView, so overlapping banners stack in
        // the frame and each one disappears on its own timer.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.startAnimation(AnimationUtils.loadAnimation(
                        BaseActivity.this,
                        R.anim.pop_out));
                textView.setVisibility(View.GONE);
                contentView.removeView(textView);
            }
        }, 1500);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops one stacked view when more than one exists. With a single view, every activity
        // but MainActivity finishes, and MainActivity just consumes the event.
        switch (item.getItemId()) {
        case android.R.id.home:
            if (mViewAnimator.getChildCount() > 1) {
                popView();
            } else {
                if (! (this instanceof MainActivity)) {
                    finish();
                }
            }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // requestWindowFeature has to run before setContentView below, or the platform throws. The
        // spinner it enables is hidden again once the action bar is set up.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Every activity except MainActivity slides in from the right while the previous one holds
        // still.
        if (! (this instanceof MainActivity)) {
            overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

        mViewAnimator = new ViewAnimator(getBaseContext());
        mViewAnimator.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With setAnimateFirstView(false), the first child shown by the animator appears without
        // sliding in.
        mViewAnimator.setAnimateFirstView(false);
        setContentView(mViewAnimator);

        // Worked example: on a 720-pixel-wide screen, a push moves the new view from x=720 to 0
        // while the old one moves from 0 to -720. A pop mirrors this, with the previous view
        // entering from -720 and the top one leaving toward 720.
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        mPushViewInAnimation = new TranslateAnimation(displayWidth, 0, 0, 0);
        mPushViewInAnimation.setDuration(ANIMATION_DURATION);
        mPushViewInAnimation.setInterpolator(this, android.R.anim.accelerate_interpolator);
        mPushViewOutAnimation = new TranslateAnimation(0, -displayWidth, 0, 0);
        mPushViewOutAnimation.setDuration(ANIMATION_DURATION);
        mPushViewOutAnimation.setInterpolator(this, android.R.anim.accelerate_interpolator);
        mPopViewInAnimation = new TranslateAnimation(-displayWidth, 0, 0, 0);
        mPopViewInAnimation.setDuration(ANIMATION_DURATION);
        mPopViewInAnimation.setInterpolator(this, android.R.anim.accelerate_interpolator);
        mPopViewOutAnimation = new TranslateAnimation(0, displayWidth, 0, 0);
        mPopViewOutAnimation.setDuration(ANIMATION_DURATION);
        mPopViewOutAnimation.setInterpolator(this, android.R.anim.accelerate_interpolator);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        // The saved index picks a drawable from the theme_colors array. The TypedArray is recycled
        // right after reading, and a null drawable leaves the default action bar background.
        TypedArray themeColors = getResources().obtainTypedArray(R.array.theme_colors);
        Drawable themeColor = themeColors.getDrawable(PreferenceStore.getThemeColorIdx(this));
        themeColors.recycle();
        if (themeColor != null) {
            mActionBar.setBackgroundDrawable(themeColor);
        }

        this.setProgressBarIndeterminateVisibility(false);


		// For MainActivity, the menu's unread count is refreshed each time the menu finishes
		// opening.
		if (this instanceof MainActivity) {
			mSlidingView = new SlidingMenu(this);
            mSlidingContentView = (RightSlidingView)View.inflate(this, R.layout.right_sliding_view, null);
            mSlidingView.setMode(SlidingMenu.LEFT);
            mSlidingView.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            mSlidingView.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
            mSlidingView.setBehindWidthRes(R.dimen.sliding_menu_width);
            mSlidingView.setShadowDrawable(R.drawable.sliding_shadow);
            mSlidingView.setShadowWidthRes(R.dimen.sliding_shadow_width);
            mSlidingView.setMenu(mSlidingContentView);
            mSlidingView.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
                @Override
                public void onOpened() {
                    mSlidingContentView.updateUnreadCount();
                }
            });
        } else {
            // on BrowseBigImageActivity page we don't need the sliding menu
            if (! (this instanceof BrowseBigImageActivity)) {
                Display display = getWindowManager().getDefaultDisplay(); 
                int width = display.getWidth();  // Get the width of the screen
                mSlidingView = new SlidingMenu(this);
                mSlidingView.setMode(SlidingMenu.LEFT);
                mSlidingView.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                mSlidingView.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
                // The behind width equals the full screen width, so the menu counts as opened only
                // after the content has been dragged all the way across.
                mSlidingView.setBehindWidth(width);
                mSlidingView.setFadeEnabled(true);
                mSlidingView.setFadeDegree(1);
                // Transparent menu view; swiping it fully open finishes the activity.
                View blankView = new View(this);
                blankView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                mSlidingView.setMenu(blankView);
                mSlidingView.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
                    @Override
                    public void onOpened() {
                        // Clearing the exit animation first means finish() passes 0 to
                        // overridePendingTransition.
                        mActivityOutAnim = 0;
                        finish();
                    }
                });
            }
        }
	}

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition follows super.finish() so that it applies to this activity's
        // exit. MainActivity keeps the default transition.
        if (! (this instanceof MainActivity)) {
            overridePendingTransition(0, mActivityOutAnim);
        }
    }

	@Override
	protected void onPause() {
        super.onPause();
		MobclickAgent.onPause(this);
        // Unregistering here balances the registration in onResume, so each resume and pause cycle
        // adds and removes the receiver exactly once.
        unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
        // The filter matches only the send-result action. Broadcasts sent while the activity is
        // paused are not shown.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galrato.yiweibo.sendresult");
        registerReceiver(mReceiver, intentFilter);
    }

    public void pushViewWithoutAnimation(View v) {
        mViewAnimator.setInAnimation(null);
        mViewAnimator.setOutAnimation(null);
        mViewAnimator.addView(v);
        // showNext moves to the child after the current one, so v is displayed only when the
        // current child was the last one.
        mViewAnimator.showNext();
    }

    public void pushView(View v) {
        mViewAnimator.setInAnimation(mPushViewInAnimation);
        mViewAnimator.setOutAnimation(mPushViewOutAnimation);
        // Same as the unanimated push, but with the push slides, and v is given match-parent
        // layout params.
        mViewAnimator.addView(v, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mViewAnimator.showNext();
    }

    public void popViewWithoutAnimation() {
        // Removes the last child at once, with no animation and no change to the displayed index.
        mViewAnimator.removeViewAt(mViewAnimator.getChildCount() - 1);
    }
    
    public void popView() {
        // With one child nothing happens. showPrevious runs before the removal, so the top view
        // animates out while the previous one slides in from the left.
        if (mViewAnimator.getChildCount() > 1) {
            mViewAnimator.setInAnimation(mPopViewInAnimation);
            mViewAnimator.setOutAnimation(mPopViewOutAnimation);
            mViewAnimator.showPrevious();
            mViewAnimator.removeViewAt(mViewAnimator.getChildCount() - 1);
        }
    }
    
    public SlidingMenu getSlidingMenu() {
        return mSlidingView;
    }
    
    /**
     * Pops like popView when views are stacked. With only the base view left, it finishes the
     * activity only if finishActivity is true.
     */
    public void popView(boolean finishActivity) {
        if (mViewAnimator.getChildCount() > 1) {
            popView();
        } else if (finishActivity) {
            finish();
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back pops stacked views on key up. With only the base view, the default handling runs
        // instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && mViewAnimator.getChildCount() > 1) {
            popView();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
