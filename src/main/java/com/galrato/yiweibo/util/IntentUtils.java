/*
 * Defines the action strings and Intent extra keys shared across the app, and starts the tweet,
 * people-detail and big-image screens. Each goto method builds an explicit Intent for its target
 * activity, puts its identifying extras under one of the key constants below, and starts it from
 * the given context. The receiving activity has to read the same key, so changing a constant's
 * value changes what every sender and receiver must agree on. TweetActivity can arrive with either
 * TWEET or TWEET_ID, and PeopleDetailActivity with either USER_ID or USER_NAME, depending on which
 * overload was called.
 */
package com.galrato.yiweibo.util;

import android.content.Context;
import android.content.Intent;

import com.galrato.yiweibo.BrowseBigImageActivity;
import com.galrato.yiweibo.PeopleDetailActivity;
import com.galrato.yiweibo.TweetActivity;
import com.galrato.yiweibo.datastructure.Tweet;

public class IntentUtils {

    public static final String REMINDER_ACTION = "com.galrato.yiweibo.REMINDER";

    public static final String AT_AND_COMMENT_ACTION = "com.galrato.yiweibo.AtAndComment";

    public static final String AT_AND_COMMENT_REFRESH = "com.galrato.yiweibo.AtAndComment.refresh";

    /**
     * Base key for the at-and-comment type. The three type values below are built by appending a
     * suffix to it.
     */
    public static final String AT_AND_COMMENT_TYPE = "com.galrato.yiweibo.AtAndComment.Type";

    /**
     * Type values are the type key plus a suffix, for example
     * "com.galrato.yiweibo.AtAndComment.Type.AtInTweet".
     */
    public static final String AT_AND_COMMENT_TYPE_AT_IN_TWEET = AT_AND_COMMENT_TYPE + ".AtInTweet";

    public static final String AT_AND_COMMENT_TYPE_AT_IN_COMMENT = AT_AND_COMMENT_TYPE + ".AtInComment";

    public static final String AT_AND_COMMENT_TYPE_COMMENT = AT_AND_COMMENT_TYPE + ".Comment";

    /**
     * Extra key, not namespaced like the ones above, that marks an activity as launched from the
     * sliding menu.
     */
    public static final String ACTIVITY_STARTED_FROM_SLIDING_MENU = "activity_start_from_sliding_menu";

    public static final String CREATE_TWEET_SCREENSHOT_PATH = "com.galrato.yiweibo.CreateTweet.ScreenshotPath";

    public static final String CREATE_REPOST_TWEET_ID = "com.galrato.yiweibo.CreateRepost.TweetID";

    public static final String CREATE_REPOST_TWEET_CONTENT = "com.galrato.yiweibo.CreateRepost.TweetContent";

    public static final String CREATE_COMMENT_TWEET_ID = "com.galrato.yiweibo.CreateComment.TweetID";

    public static final String CREATE_COMMENT_TWEET_CONTENT = "com.galrato.yiweibo.CreateComment.TweetContent";

    public static final String CREATE_COMMENT_COMMENT_ID = "com.galrato.yiweibo.CreateComment.CommentId";

    public static final String CREATE_COMMENT_COMMENT_CONTENT = "com.galrato.yiweibo.CreateComment.CommentContent";

    public static final String TWEET = "tweet";

    public static final String TWEET_ID = "tweetId";

    public static final String USER_ID = "uid";

    public static final String USER_NAME = "username";

    public static final String BIG_IMAGE_URL = "bigImageUrl";

    public static final String BIG_IMAGE_INDEX = "bigImageIndex";

    public static final String FROM_NEW_FOLLOWER_INTENT = "fromNewFollowerIntent";

    /**
     * Passes the whole Tweet object, so the receiver can render it without fetching. putExtra with
     * an object requires Tweet to be Serializable or Parcelable.
     */
    public static void gotoTweetActivity(Context context, Tweet tweet) {
        Intent intent = new Intent(context, TweetActivity.class);
        intent.putExtra(TWEET, tweet);
        context.startActivity(intent);
    }

    /**
     * Passes only the id under TWEET_ID, so the receiver has to load the tweet itself.
     */
    public static void gotoTweetActivity(Context context, long tweetId) {
        Intent intent = new Intent(context, TweetActivity.class);
        intent.putExtra(TWEET_ID, tweetId);
        context.startActivity(intent);
    }

    public static void gotoPeopleDetailActivity(Context context, long userid) {
        Intent intent = new Intent(context, PeopleDetailActivity.class);
        intent.putExtra(USER_ID, userid);
        context.startActivity(intent);
    }

    public static void gotoPeopleDetailActivity(Context context, String username) {
        Intent intent = new Intent(context, PeopleDetailActivity.class);
        intent.putExtra(USER_NAME, username);
        context.startActivity(intent);
    }

    /**
     * Sends the URL array and the index of the image to show first. No flags are added, so
     * starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK set elsewhere.
     */
    public static void gotoBrowseBigImageActivity(Context context, String[] urls, int index) {
        Intent intent = new Intent(context, BrowseBigImageActivity.class);
        intent.putExtra(BIG_IMAGE_URL, urls);
        intent.putExtra(BIG_IMAGE_INDEX, index);
        context.startActivity(intent);
    }
}
