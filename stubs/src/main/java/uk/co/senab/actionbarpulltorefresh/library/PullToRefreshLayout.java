/*
 * Takes over a gesture once it moves down by more than the touch slop and more than sideways, over
 * a registered child that is scrolled to its top, while no refresh runs. Later moves then feed the
 * attacher a fraction of max(slop, a quarter of the child's height). Reaching 1 starts one
 * refresh, while lifting earlier hides the header. Children added after setPullToRefreshAttacher
 * are not targets.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActionBar-PullToRefresh's layout
 * (uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout): a FrameLayout whose children
 * become pull targets. A downward pull on a target that is scrolled to its top, past a quarter of
 * its height, starts a refresh through the attacher.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final List<View> mTargets = new ArrayList<View>();
    private final int mTouchSlop;
    private PullToRefreshAttacher mAttacher;
    private PullToRefreshAttacher.OnRefreshListener mListener;

    private View mTarget;
    private float mDownX;
    private float mDownY;
    /** The current gesture is a pull (it belongs to this layout until it ends). */
    private boolean mPulling;
    /** The current pull has already started a refresh. */
    private boolean mTriggered;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Registers the children this layout has now as pull targets.
     */
    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher,
            PullToRefreshAttacher.OnRefreshListener listener) {
        mAttacher = attacher;
        mListener = listener;
        mTargets.clear();
        for (int i = 0; i < getChildCount(); i++) {
            mTargets.add(getChildAt(i));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAttacher == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPulling = false;
                mTriggered = false;
                mTarget = targetAt(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mPulling && mTarget != null && !mAttacher.isRefreshing()
                        && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX) && isAtTop(mTarget)) {
                    mPulling = true;
                    mDownY = ev.getY();
                }
                break;
            default:
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mTriggered) {
                    float fraction = (ev.getY() - mDownY) / Math.max(mTouchSlop, mTarget.getHeight() / 4);
                    if (fraction >= 1) {
                        mTriggered = true;
                        mAttacher.startRefresh(mTarget, mListener);
                    } else {
                        mAttacher.onPull(fraction);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mTriggered) {
                    mAttacher.onPull(0);
                }
                mPulling = false;
                break;
            default:
                break;
        }
        return true;
    }

    private View targetAt(float x, float y) {
        for (View target : mTargets) {
            if (target.getParent() == this && target.getVisibility() == VISIBLE
                    && x >= target.getLeft() && x < target.getRight()
                    && y >= target.getTop() && y < target.getBottom()) {
                return target;
            }
        }
        return null;
    }

    private static boolean isAtTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return !view.canScrollVertically(-1);
    }
}
