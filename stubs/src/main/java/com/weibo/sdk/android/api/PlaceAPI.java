/*
 * Stand-in for the Sina Weibo Android SDK's PlaceAPI: a user's pictures. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class PlaceAPI extends WeiboAPI {
    public PlaceAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** privateOnly is accepted and ignored. */
    public void usersPhotos(long uid, int count, int page, boolean privateOnly, RequestListener listener) {
        request("place/users/photos", params("uid", uid, "count", count, "page", page), listener);
    }
}
