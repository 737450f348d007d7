package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a
 * layout with a menu view behind and the activity's window content above it. Toggling or a
 * horizontal drag on the content slides the content right to reveal the menu on the left.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private static final int ANIMATION_DURATION = 250;
    /** A release faster than this, in dp per second, settles in the drag's direction. */
    private static final int MIN_FLING_VELOCITY = 400;

    /**
     * Called once the menu has settled fully open.
     */
    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final Paint mFadePaint = new Paint();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private int mMode = LEFT;
    private int mTouchModeAbove;
    private int mBehindWidth;
    private Drawable mShadowDrawable;
    private int mShadowWidth;
    private boolean mFadeEnabled;
    private float mFadeDegree;
    private OnOpenedListener mOnOpenedListener;

    /** How far the content is slid right, from 0 (closed) to the behind width (open). */
    private float mOffset;
    private boolean mMenuShowing;
    private ValueAnimator mAnimator;

    private boolean mTracking;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mDragStartOffset;
    private VelocityTracker mVelocityTracker;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinFlingVelocity = (int) (MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density);
        mBehind = new FrameLayout(context);
        // The menu keeps clear of the system bars, like the content it sits under.
        mBehind.setFitsSystemWindows(true);
        mBehind.setVisibility(INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        mAbove = new FrameLayout(context);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The mode is only stored, and the menu always sits on the left; the library also places it on
     * the right or on both sides for its RIGHT and LEFT_RIGHT modes.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Any value other than TOUCHMODE_FULLSCREEN turns off dragging here, whereas the library's
     * margin mode still lets a drag start from a strip at the content's edge.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /**
     * Moves the window's content, action bar included, into this layout above the menu, and puts
     * this layout in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the decor's whole child always moves, as with SLIDING_WINDOW;
        // the library's SLIDING_CONTENT moves only the content view and leaves the action bar in
        // place.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The content needs the theme's window background to hide the menu under it.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        mAbove.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidthRes(int resId) {
        setBehindWidth(getResources().getDimensionPixelSize(resId));
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        mBehind.getLayoutParams().width = width;
        mBehind.requestLayout();
        if (mMenuShowing && mAnimator == null) {
            setOffset(width);
        }
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
        invalidate();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        settle(!mMenuShowing, animate);
    }

    private int openOffset() {
        return mBehindWidth > 0 ? mBehindWidth : getWidth();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mAbove.setTranslationX(offset);
        mBehind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private void stopAnimation() {
        ValueAnimator animator = mAnimator;
        mAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Slides the content to the open or closed position; the opened listener is called once the
     * content gets there.
     */
    private void settle(final boolean open, boolean animate) {
        stopAnimation();
        mMenuShowing = open;
        final int target = open ? openOffset() : 0;
        if (!animate || mOffset == target) {
            setOffset(target);
            if (open && mOnOpenedListener != null) {
                mOnOpenedListener.onOpened();
            }
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(mOffset, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mAnimator == animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator != animation) {
                    return; // cancelled by a newer move
                }
                mAnimator = null;
                setOffset(target);
                if (open && mOnOpenedListener != null) {
                    mOnOpenedListener.onOpened();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // Both layers get the window's insets; the menu must not use them up before the content.
        mBehind.dispatchApplyWindowInsets(insets);
        return mAbove.dispatchApplyWindowInsets(insets);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int left = (int) mOffset;
        if (left <= 0) {
            return;
        }
        if (mFadeEnabled) {
            // The menu is darker the further it is from open.
            float closed = 1 - mOffset / openOffset();
            mFadePaint.setColor(0xff000000);
            mFadePaint.setAlpha((int) (255 * Math.max(0, Math.min(1, mFadeDegree * closed))));
            canvas.drawRect(0, 0, left, getHeight(), mFadePaint);
        }
        if (mShadowDrawable != null && mShadowWidth > 0) {
            mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTouchModeAbove != TOUCHMODE_FULLSCREEN) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // Only touches on the content slide it; while the menu is open they are ours, so
                // a tap on the content closes the menu.
                mTracking = ev.getX() >= mOffset;
                trackVelocity(ev, true);
                return mTracking && mMenuShowing;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && !mDragging) {
                    trackVelocity(ev, false);
                    startDragIfNeeded(ev);
                }
                return mDragging;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking) {
            return false;
        }
        trackVelocity(ev, false);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfNeeded(ev);
                }
                if (mDragging) {
                    float offset = mDragStartOffset + ev.getX() - mDownX;
                    setOffset(Math.max(0, Math.min(openOffset(), offset)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        settle(velocity > 0, true);
                    } else {
                        settle(mOffset > openOffset() / 2f, true);
                    }
                } else if (mMenuShowing) {
                    settle(false, true);
                }
                mTracking = false;
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    settle(mOffset > openOffset() / 2f, true);
                }
                mTracking = false;
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // A closed menu opens by dragging right; an open or opening one can be dragged both ways.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && (dx > 0 || mOffset > 0)) {
            stopAnimation();
            mDragging = true;
            mDownX = ev.getX();
            mDragStartOffset = mOffset;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void trackVelocity(MotionEvent ev, boolean restart) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        if (restart) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }
}
