/*
 * Asks StatusesAPI to delete a tweet by id. On success the listener's onComplete() runs on the UI
 * thread and the response body is ignored. Failures reach the listener's onError through
 * CommonRequestListener. One instance can be reused, and each destroyTweet call sends a new
 * request that reports to the same listener.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.YiweiboApp;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

public class DestroyTweetController {

    private final StatusesAPI mInstance;
    private final RequestListener mListener;
    private final ControllerBaseRequestListener mRequestListener;

    public DestroyTweetController(Oauth2AccessToken token, final ControllerBaseRequestListener requestListener) {
        mInstance = new StatusesAPI(token);
        mRequestListener = requestListener;
        mListener = new CommonRequestListener(mRequestListener) {

            @Override
            public void onComplete(String response) {
                YiweiboApp.getUIHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        mRequestListener.onComplete();
                    }
                });
            }
        };
    }

    public void destroyTweet(long tweetId) {
        mInstance.destroy(tweetId, mListener);
    }
}
