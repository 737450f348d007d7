/*
 * Both send methods call StatusesAPI with one listener. On success it ignores the response body
 * and posts onComplete() to the UI handler. Failures go through CommonRequestListener's default
 * reporting to the same listener.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.YiweiboApp;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

/**
 * Posts a new tweet, with or without a picture, and reports only success or failure. The response
 * body is not read. A null lat or lng sends no place.
 */
public class NewTweetController {

    private final StatusesAPI mInstance;
    private final RequestListener mListener;
    private final ControllerBaseRequestListener mRequestListener;

    public NewTweetController(Oauth2AccessToken token, final ControllerBaseRequestListener requestListener) {
        mInstance = new StatusesAPI(token);
        mRequestListener = requestListener;
        mListener = new CommonRequestListener(mRequestListener) {

            @Override
            public void onComplete(String response) {
                // Posted to the UI handler, so the listener runs on the main thread.
                YiweiboApp.getUIHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        mRequestListener.onComplete();
                    }
                });
            }
        };
    }

    public void sendNormalTweet(String content, String lat, String lng) {
        // lat and lng are passed through as strings, unparsed.
        mInstance.update(content, lat, lng, mListener);
    }

    /**
     * @param picPath local path of the picture to upload
     */
    public void sendTweetWithPhoto(String content, String lat, String lng, String picPath) {
        // upload takes the picture path before the coordinates, unlike this method's order, so
        // keep the mapping exact.
        mInstance.upload(content, picPath, lat, lng, mListener);
    }
}
