/*
 * Stand-in for the Sina Weibo Android SDK's SearchAPI: search for users and topics. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class SearchAPI extends WeiboAPI {
    public SearchAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** Among the users the caller follows; type and range are accepted and ignored. */
    public void atUsers(String q, int count, FRIEND_TYPE type, RANGE range, RequestListener listener) {
        request("search/suggestions/at_users", params("q", q, "count", count), listener);
    }

    public void users(String q, int count, RequestListener listener) {
        request("search/users", params("q", q, "count", count), listener);
    }

    public void topics(String q, int count, int page, RequestListener listener) {
        request("search/topics", params("q", q, "count", count, "page", page), listener);
    }
}
