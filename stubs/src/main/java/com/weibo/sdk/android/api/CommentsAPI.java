/*
 * Stand-in for the Sina Weibo Android SDK's CommentsAPI: comments on statuses. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class CommentsAPI extends WeiboAPI {
    public CommentsAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /**
     * authorType is ignored here, while the SDK passes it on to the service as an author filter.
     */
    public void show(long id, long sinceId, long maxId, int count, int page, AUTHOR_FILTER authorType,
            RequestListener listener) {
        request("comments/show", params("id", id, "since_id", sinceId, "max_id", maxId, "count", count,
                "page", page), listener);
    }

    /**
     * authorType and sourceType are ignored here, while the SDK sends both as filters.
     */
    public void toME(long sinceId, long maxId, int count, int page, AUTHOR_FILTER authorType,
            SRC_FILTER sourceType, RequestListener listener) {
        request("comments/to_me", params("since_id", sinceId, "max_id", maxId, "count", count, "page", page),
                listener);
    }

    public void mentions(long sinceId, long maxId, int count, int page, AUTHOR_FILTER authorType,
            SRC_FILTER sourceType, RequestListener listener) {
        request("comments/mentions", params("since_id", sinceId, "max_id", maxId, "count", count,
                "page", page), listener);
    }

    public void create(String comment, long id, RequestListener listener) {
        request("comments/create", params("comment", comment, "id", id), listener);
    }

    public void reply(long cid, long id, String comment, RequestListener listener) {
        request("comments/reply", params("cid", cid, "id", id, "comment", comment), listener);
    }

    public void destroy(long cid, RequestListener listener) {
        request("comments/destroy", params("cid", cid), listener);
    }
}
