/*
 * Stand-in for the Sina Weibo Android SDK's AccountAPI: the signed-in account. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI extends WeiboAPI {
    public AccountAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void getUid(RequestListener listener) {
        request("account/get_uid", params(), listener);
    }
}
