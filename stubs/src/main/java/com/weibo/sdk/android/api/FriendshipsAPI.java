/*
 * Stand-in for the Sina Weibo Android SDK's FriendshipsAPI: follows and groups. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class FriendshipsAPI extends WeiboAPI {
    public FriendshipsAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** trimStatus is accepted and ignored: listed users come without their latest status. */
    public void friends(long uid, int count, int cursor, boolean trimStatus, RequestListener listener) {
        request("friendships/friends", params("uid", uid, "count", count, "cursor", cursor), listener);
    }

    /** trimStatus is accepted and ignored: listed users come without their latest status. */
    public void followers(long uid, int count, int cursor, boolean trimStatus, RequestListener listener) {
        request("friendships/followers", params("uid", uid, "count", count, "cursor", cursor), listener);
    }

    public void create(long uid, String screenName, RequestListener listener) {
        request("friendships/create", params("uid", uid, "screen_name", screenName), listener);
    }

    public void destroy(long uid, String screenName, RequestListener listener) {
        request("friendships/destroy", params("uid", uid, "screen_name", screenName), listener);
    }

    public void getGroups(RequestListener listener) {
        request("friendships/groups", params(), listener);
    }

    public void groupTimeline(long listId, long sinceId, long maxId, int count, int page, RequestListener listener) {
        request("friendships/groups/timeline", params("list_id", listId, "since_id", sinceId, "max_id", maxId,
                "count", count, "page", page), listener);
    }
}
