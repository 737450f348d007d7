package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * Stand-in for the PLA library's scrolling list base (com.huewu.pla.lib.internal.PLA_AbsListView):
 * scrolls its content vertically by drag and fling, and reports scrolling to an OnScrollListener
 * with the states 0 (idle), 1 (touch scroll) and 2 (fling). Subclasses lay out the content.
 */
public abstract class PLA_AbsListView extends ViewGroup {
    /**
     * These states are private constants here, while the library, like Android's AbsListView,
     * declares SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL and SCROLL_STATE_FLING as public
     * constants in OnScrollListener.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    private static final int SCROLL_STATE_FLING = 2;

    /**
     * Receives scroll state changes and the visible range after each scroll or layout.
     */
    public interface OnScrollListener {
        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private OnScrollListener mOnScrollListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    private VelocityTracker mVelocityTracker;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mLastY;

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset() && scrollContentBy(mScroller.getCurrY() - getContentScrollY())) {
                postOnAnimation(this);
            } else {
                mScroller.abortAnimation();
                reportScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** How far the content is scrolled down, in pixels. */
    protected abstract int getContentScrollY();

    /**
     * Scrolls the content by dy pixels, stopping at its ends.
     * @return whether all of dy was scrolled
     */
    protected abstract boolean scrollContentBy(int dy);

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    protected void invokeOnScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void reportScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = mLastY = ev.getY();
                trackVelocity(ev, true);
                // A touch during a fling stops it and carries on scrolling.
                mDragging = !mScroller.isFinished();
                if (mDragging) {
                    mScroller.abortAnimation();
                    removeCallbacks(mFlingRunnable);
                    reportScrollState(SCROLL_STATE_TOUCH_SCROLL);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    trackVelocity(ev, false);
                    startDragIfNeeded(ev);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev, false);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfNeeded(ev);
                }
                if (mDragging) {
                    int dy = (int) (mLastY - ev.getY());
                    mLastY -= dy;
                    scrollContentBy(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) -mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(0, getContentScrollY(), 0, velocity, 0, 0, 0, Integer.MAX_VALUE);
                        reportScrollState(SCROLL_STATE_FLING);
                        postOnAnimation(mFlingRunnable);
                    } else {
                        reportScrollState(SCROLL_STATE_IDLE);
                    }
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    reportScrollState(SCROLL_STATE_IDLE);
                }
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
            mDragging = true;
            mLastY = ev.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            reportScrollState(SCROLL_STATE_TOUCH_SCROLL);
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
