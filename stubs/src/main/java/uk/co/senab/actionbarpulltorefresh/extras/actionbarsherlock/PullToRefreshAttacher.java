/*
 * Each get call builds a new library attacher.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;

/**
 * Stand-in for ActionBar-PullToRefresh's ActionBarSherlock attacher
 * (uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher): the
 * library attacher, made for a SherlockActivity.
 */
public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    protected PullToRefreshAttacher(Activity activity) {
        super(activity);
    }

    public static PullToRefreshAttacher get(Activity activity) {
        return new PullToRefreshAttacher(activity);
    }
}
