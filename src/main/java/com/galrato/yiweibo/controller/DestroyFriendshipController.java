/*
 * Asks FriendshipsAPI to unfollow a user. On success the listener's onComplete() runs on the UI
 * thread and the response body is ignored. Failures reach the ControllerBaseRequestListener given
 * to the constructor through CommonRequestListener. Each destroyFriendship call sends a new
 * request that reports to that same listener.
 */
package com.galrato.yiweibo.controller;

import com.galrato.yiweibo.YiweiboApp;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

public class DestroyFriendshipController {

    private final FriendshipsAPI mInstance;
    private final RequestListener mListener;
    private final ControllerBaseRequestListener mRequestListener;


    public static interface DestroyFriendshipRequestListener {
        public void onError(int errorCode);

        public void onComplete();
    }

    public DestroyFriendshipController(Oauth2AccessToken token, final ControllerBaseRequestListener requestListener) {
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

    public void destroyFriendship(long uid, String screenName) {
        // The uid and the screen name are both passed to the SDK as given.
        mInstance.destroy(uid, screenName, mListener);
    }
}
