/*
 * sendRepost calls StatusesAPI.repost with a listener that ignores the response body and posts a
 * bare onComplete() to the UI handler on success. Errors are left to CommonRequestListener's
 * default handling, which reports them to the same listener.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.YiweiboApp;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

/**
 * Reposts a tweet, optionally also leaving the text as a comment on it, and reports only success
 * or failure. The response body is not read.
 */
public class NewRepostController {

    private final StatusesAPI mInstance;
    private final RequestListener mListener;
    private final ControllerBaseRequestListener mRequestListener;

    public NewRepostController(Oauth2AccessToken token, final ControllerBaseRequestListener requestListener) {
        mInstance = new StatusesAPI(token);
        mRequestListener = requestListener;
        mListener = new CommonRequestListener(mRequestListener) {

            @Override
            public void onComplete(String response) {
                // Posted to the UI handler so the caller can update views on success.
                YiweiboApp.getUIHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        mRequestListener.onComplete();
                    }
                });
            }
        };
    }

    public void sendRepost(String content, long tweetId, boolean leaveComment) {
        // repost takes the tweet id before the content, the reverse of this method's signature, so
        // keep the mapping exact.
        mInstance.repost(tweetId, content, leaveComment, mListener);
    }
}
