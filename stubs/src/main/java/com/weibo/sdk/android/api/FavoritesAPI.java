/*
 * Stand-in for the Sina Weibo Android SDK's FavoritesAPI: the signed-in account's favorites. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class FavoritesAPI extends WeiboAPI {
    public FavoritesAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void favorites(int count, int page, RequestListener listener) {
        request("favorites", params("count", count, "page", page), listener);
    }

    public void create(long id, RequestListener listener) {
        request("favorites/create", params("id", id), listener);
    }

    public void destroy(long id, RequestListener listener) {
        request("favorites/destroy", params("id", id), listener);
    }
}
