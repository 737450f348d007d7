/*
 * Shows the user's favorite tweets as a paged list. onCreate builds a listener and a
 * GetFavoritesController with the stored access token, then calls request(), which asks for page
 * mPage. A non-empty reply is appended to the inherited mTweetList, and mPage then advances so the
 * next request() fetches the following page. A null or empty reply ends paging: it drops the
 * footer and, if nothing was ever loaded, attaches an empty view.
 */
package com.galrato.yiweibo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galrato.yiweibo.controller.GetFavoritesController;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.store.PreferenceStore;

import java.util.List;

public class FavoritesActivity extends AbstractTweetListActivity {
    private GetFavoritesController mController;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setTitle(R.string.favorite_string);

        GetFavoritesController.GetFavoritesRequestListener listener = new GetFavoritesController.GetFavoritesRequestListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                // An error ends loading without advancing mPage.
                mLoadingFinished = true;
            }

            @Override
            public void onComplete(List<Tweet> tweetList) {
                // A null or empty page is taken as the end of the favorites, whichever page it
                // was.
                if (null == tweetList || 0 == tweetList.size()) {
                    mLoadingFinished = true;
                    // The empty view is shown only when no earlier page returned anything.
                    if (0 == mTweetList.size()) {
                        // Show empty view
                        View emptyView = View.inflate(FavoritesActivity.this, R.layout.listview_empty_view, null);
                        emptyView.setBackgroundResource(R.color.list_view_bg_color);

                        // Dynamically create an empty view for the list view and attach it to the activity.
                        if (null != mListView.getEmptyView()) {
                            // Hide any previous empty view so two are never visible at once.
                            mListView.getEmptyView().setVisibility(View.GONE);
                        }
                        mListView.setEmptyView(emptyView);
                        // The view was inflated with no parent, so it must be added to the window
                        // or the list's empty-view switching would have nothing on screen to show.
                        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    }

                    mListView.removeFooterView(mListViewFooterView);
                    mTweetsAdapter.notifyDataSetChanged();
                    return;
                }

                for (Tweet tweet : tweetList) {
                    // The check reads the list after each add, so adjacent repeats within one
                    // reply are also dropped, while non-adjacent duplicates are kept.
                    if (0 == mTweetList.size() || tweet.mId != mTweetList.get(mTweetList.size() - 1).mId) {
                        // Skip a tweet that duplicates the last tweet already in the list.
                        mTweetList.add(tweet);
                    }
                }
                // mPage advances only after a non-empty page.
                mPage++;
                mTweetsAdapter.notifyDataSetChanged();
            }
        };
        this.mController = new GetFavoritesController(PreferenceStore.readAccessToken(this), listener);

        request();
    }

    @Override
    protected void request() {
        this.mController.request(mPage);
    }
}
