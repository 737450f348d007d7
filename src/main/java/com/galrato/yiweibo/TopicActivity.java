/*
 * Shows the tweets found for one topic keyword as a list that grows page by page, using the list,
 * adapter and footer inherited from AbstractTweetListActivity. onCreate reads the keyword from the
 * "q" extra and sets the title. It then builds a SearchTopicController whose listener appends each
 * page, and sends the first request. request() asks for the page in mPage, which the listener
 * advances after each non-empty page. An error or an empty page sets mLoadingFinished.
 */
package com.galrato.yiweibo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galrato.yiweibo.controller.SearchTopicController;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.store.PreferenceStore;

import java.util.List;

public class TopicActivity extends AbstractTweetListActivity {

    private String mTopicKeyword;
    private SearchTopicController mController;

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        mTopicKeyword = getIntent().getStringExtra("q");
        setTitle(" #" + mTopicKeyword + "#");
        SearchTopicController.SearchTopicRequestListener listener = new SearchTopicController.SearchTopicRequestListener() {

            @Override
            public void onError(int errorCode, String err) {
                super.onError(errorCode, err);
                mLoadingFinished = true;
            }

            @Override
            public void onComplete(List<Tweet> tweetList) {
                // A null or empty page ends loading: the footer is removed, and the empty view is
                // shown only when nothing was ever loaded.
                if (tweetList == null || tweetList.size() == 0) {
                    mLoadingFinished = true;
                    if (mTweetList.size() == 0) {
                        View emptyView = View.inflate(TopicActivity.this, R.layout.listview_empty_view, null);
                        emptyView.setBackgroundResource(R.color.list_view_bg_color);
                        // Any earlier empty view is hidden so that two of them are never stacked
                        // on screen.
                        if (mListView.getEmptyView() != null) {
                            mListView.getEmptyView().setVisibility(View.GONE);
                        }
                        mListView.setEmptyView(emptyView);
                        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    }
                    mListView.removeFooterView(mListViewFooterView);

                    mTweetsAdapter.notifyDataSetChanged();
                    return;
                }
                for (Tweet tweet : tweetList) {
                    // Only the last tweet in the list is compared, so a repeated tweet at a page
                    // boundary is dropped. For example, if the list ends with id 42 and the page
                    // starts with 42, that first tweet is skipped.
                    if (mTweetList.size() == 0 || tweet.mId != mTweetList.get(mTweetList.size() - 1).mId) {
                        mTweetList.add(tweet);
                    }
                }
                // The page number moves on only after a non-empty page, so the next request()
                // fetches the following page.
                mPage++;
                mTweetsAdapter.notifyDataSetChanged();
            }
        };
        mController = new SearchTopicController(PreferenceStore.readAccessToken(this), listener);
        request();
    }

    public void request() {
        mController.request(mTopicKeyword, mPage);
    }
}
