/*
 * Shows a single tweet in a TweetView inflated from tweet_page. If the intent carries a serialized
 * "tweet", that tweet is shown at once. Otherwise the "tweetId" extra is fetched with
 * FetchTweetController while the progress indicator spins, and the result is shown the same way. A
 * failed fetch shows the base listener's error toast and closes the activity. The options menu
 * comes from tweet_view_menu.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.galrato.yiweibo.controller.FetchTweetController;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.view.TweetView;
import com.weibo.sdk.android.Oauth2AccessToken;

public class TweetActivity extends BaseActivity {

    private Tweet mCurrentTweet;
    private TweetView mTweetView;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        Intent intent = getIntent();
        if (intent.hasExtra("tweet")) {
            mCurrentTweet = (Tweet) intent.getSerializableExtra("tweet");
            mTweetView = (TweetView) View.inflate(TweetActivity.this, R.layout.tweet_page, null);
            mTweetView.setTweet(mCurrentTweet);
            pushView(mTweetView);
        } else {
            // The spinner stays on until the fetch either completes or fails.
            setProgressBarIndeterminateVisibility(true);
            final Oauth2AccessToken accessToken = PreferenceStore.readAccessToken(this);
            FetchTweetController.FetchTweetRequestListener listener = new FetchTweetController.FetchTweetRequestListener() {

                @Override
                public void onComplete(Tweet result) {
                    setProgressBarIndeterminateVisibility(false);
                    mCurrentTweet = result;
                    mTweetView = (TweetView) View.inflate(TweetActivity.this, R.layout.tweet_page, null);
                    mTweetView.setTweet(mCurrentTweet);
                    pushView(mTweetView);
                }

                @Override
                public void onError(int errorCode, String errMsg) {
                    // The base onError shows the error message as a toast before the activity is
                    // closed.
                    super.onError(errorCode, errMsg);
                    setProgressBarIndeterminateVisibility(false);
                    finish();
                }
            };
            FetchTweetController ft = new FetchTweetController(accessToken, listener);
            // If the intent has no "tweetId", -1 is sent as the id.
            ft.request(intent.getLongExtra("tweetId", -1));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.tweet_view_menu, menu);
        return true;
    }
}
