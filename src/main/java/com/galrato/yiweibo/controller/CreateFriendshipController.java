/*
 * Asks FriendshipsAPI to follow a user. On success the listener's onComplete() runs on the UI
 * thread and the response body is ignored. Failures reach the listener's onError through
 * CommonRequestListener. Each createFriendship call sends a new request that reports to the same
 * listener.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.YiweiboApp;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

public class CreateFriendshipController {

    private final FriendshipsAPI mInstance;
    private final RequestListener mListener;
    private final ControllerBaseRequestListener mRequestListener;

    public CreateFriendshipController(Oauth2AccessToken token, final ControllerBaseRequestListener requestListener) {
        mInstance = new FriendshipsAPI(token);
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

    public void createFriendship(long uid, String screen_name) {
        // The uid and the screen name are both passed to the SDK as given.
        mInstance.create(uid, screen_name, mListener);
    }
}
