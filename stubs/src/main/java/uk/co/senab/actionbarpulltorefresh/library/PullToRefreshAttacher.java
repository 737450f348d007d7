/*
 * Keeps a refreshing flag and shows it in a header bar that the constructor adds to the top of the
 * activity's content view. While no refresh runs, onPull shows pull progress scaled to 0–100, and
 * startRefresh sets the flag and calls the listener once. setRefreshing and setRefreshComplete
 * change only the flag and the header, never the listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for ActionBar-PullToRefresh's attacher
 * (uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher): holds an activity's
 * refreshing state and shows it in a header at the top of the window content, with the progress
 * of a pull before that. PullToRefreshLayout feeds it the pulls of its children.
 */
public class PullToRefreshAttacher {

    /**
     * Called when a pull on a registered view starts a refresh.
     */
    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private final LinearLayout mHeader;
    private final TextView mHeaderText;
    private final ProgressBar mHeaderProgress;
    private boolean mRefreshing;

    protected PullToRefreshAttacher(Activity activity) {
        mHeader = new LinearLayout(activity);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        mHeader.setBackgroundColor(0xff33b5e5);
        mHeader.setVisibility(View.GONE);
        mHeaderText = new TextView(activity);
        mHeaderText.setTextColor(Color.WHITE);
        mHeaderText.setGravity(Gravity.CENTER);
        mHeader.addView(mHeaderText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaderProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        mHeader.addView(mHeaderProgress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(mHeader, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Shows or hides the refreshing state. The listener is not called.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        if (refreshing) {
            mHeaderText.setText("Refreshing\u2026");
            mHeaderProgress.setIndeterminate(true);
            mHeader.setVisibility(View.VISIBLE);
        } else {
            mHeader.setVisibility(View.GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows how far a pull has gone, as a fraction of the distance that starts a refresh; 0 hides
     * the header again.
     */
    void onPull(float fraction) {
        if (mRefreshing) {
            return;
        }
        if (fraction <= 0) {
            mHeader.setVisibility(View.GONE);
            return;
        }
        mHeaderText.setText("Pull to refresh");
        mHeaderProgress.setIndeterminate(false);
        mHeaderProgress.setMax(100);
        mHeaderProgress.setProgress((int) (100 * Math.min(1, fraction)));
        mHeader.setVisibility(View.VISIBLE);
    }

    /**
     * A pull on view went past the threshold: shows the refreshing state and calls the listener,
     * unless a refresh is already running.
     */
    void startRefresh(View view, OnRefreshListener listener) {
        if (mRefreshing) {
            return;
        }
        setRefreshing(true);
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }
}
