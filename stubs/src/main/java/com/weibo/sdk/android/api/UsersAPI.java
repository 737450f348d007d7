/*
 * Stand-in for the Sina Weibo Android SDK's UsersAPI: user profiles. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI extends WeiboAPI {
    public UsersAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void show(long uid, RequestListener listener) {
        request("users/show", params("uid", uid), listener);
    }

    public void show(String screenName, RequestListener listener) {
        request("users/show", params("screen_name", screenName), listener);
    }
}
