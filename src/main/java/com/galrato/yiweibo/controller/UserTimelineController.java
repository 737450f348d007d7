/*
 * Fetches a user's timeline of posts, either all posts or the picture-only variant, and delivers
 * them as Tweet objects to a caller-supplied listener. Every request overload sends its call
 * through the same request listener built in the constructor. That listener reads only the
 * "statuses" array of the top-level JSON object and skips every other key. It then posts the list
 * through the UI handler to UserTimelineRequestListener.onComplete. Read failures go to
 * onIOException and suppress onComplete.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class UserTimelineController {

    private final StatusesAPI mInstance;
    private final RequestListener mListener;

    private final UserTimelineRequestListener mUserTimelineRequestListener;

    public UserTimelineController(Oauth2AccessToken accessToken, UserTimelineRequestListener listener) {

        mInstance = new StatusesAPI(accessToken);

        mUserTimelineRequestListener = listener;

        mListener = new CommonRequestListener(mUserTimelineRequestListener) {
            @Override
            public void onComplete(final String string) {
                JsonReader reader = new JsonReader(new StringReader(string));
                final List<Tweet> tweetList = new ArrayList<Tweet>();
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // Only "statuses" is kept; counts and paging fields in the reply are
                        // discarded, so the listener receives the posts alone.
                        if ("statuses".equals(name)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Tweet tweet = Tweet.parseTweet(reader);
                                tweetList.add(tweet);
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    // The callback receives only the list, so when several overloads run at once
                    // it cannot tell which request a result belongs to.
                    YiweiboApp.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mUserTimelineRequestListener.onComplete(tweetList);
                        }
                    });
                } catch (IOException e) {
                    // On a read failure the error is logged and reported as an I/O error.
                    Log.e(UserTimelineController.class.getSimpleName(), e.getMessage(), e);
                    onIOException(e);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(UserTimelineController.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        };
    }

    public void request(long uid, long since_id, long max_id) {
        // Defaults the page size to 20; for example, request(uid, 0, 0) behaves like request(uid,
        // 0, 0, 20).
        request(uid, since_id, max_id, 20);
    }

    public void request(long uid, long since_id, long max_id, int count_per_page) {
        // Always asks for page 1, with FEATURE.ALL and false in the argument after the feature
        // filter.
        mInstance.userTimeline(uid, since_id, max_id, count_per_page, 1, false, WeiboAPI.FEATURE.ALL, false,
                mListener);
    }

    public void requestImageTweets(long uid, long since_id, long max_id, int count_per_page) {
        // Differs from request only in passing FEATURE.PICTURE and true in place of FEATURE.ALL
        // and false; it still fixes the page at 1.
        mInstance.userTimeline(uid, since_id, max_id, count_per_page, 1, false, WeiboAPI.FEATURE.PICTURE,
                true, mListener);
    }

    public void requestImageTweets(long uid, long since_id, long max_id, int count_per_page,
            int page) {
        // Same as the four-argument form, except the caller picks the page instead of page 1.
        mInstance.userTimeline(uid, since_id, max_id, count_per_page, page, false, WeiboAPI.FEATURE.PICTURE,
                true, mListener);
    }

    public static abstract class UserTimelineRequestListener extends ControllerBaseRequestListener {
        public abstract void onComplete(List<Tweet> tweetList);
    }
}
