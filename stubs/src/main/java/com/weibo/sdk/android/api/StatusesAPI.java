/*
 * Stand-in for the Sina Weibo Android SDK's StatusesAPI: statuses and timelines. Each call goes to the in-memory
 * StandInServer through WeiboAPI.request. Own code written from the app's calls.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {
    public StatusesAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** baseApp and trimUser are accepted and ignored. */
    public void friendsTimeline(long sinceId, long maxId, int count, int page, boolean baseApp, FEATURE feature,
            boolean trimUser, RequestListener listener) {
        request("statuses/friends_timeline", params("since_id", sinceId, "max_id", maxId, "count", count,
                "page", page, "feature", feature), listener);
    }

    /** baseApp and trimUser are accepted and ignored; PICTURE keeps statuses with pictures. */
    public void userTimeline(long uid, long sinceId, long maxId, int count, int page, boolean baseApp,
            FEATURE feature, boolean trimUser, RequestListener listener) {
        request("statuses/user_timeline", params("uid", uid, "since_id", sinceId, "max_id", maxId,
                "count", count, "page", page, "feature", feature), listener);
    }

    /** The filters and trimUser are accepted and ignored. */
    public void mentions(long sinceId, long maxId, int count, int page, AUTHOR_FILTER authorType,
            SRC_FILTER sourceType, TYPE_FILTER filterType, boolean trimUser, RequestListener listener) {
        request("statuses/mentions", params("since_id", sinceId, "max_id", maxId, "count", count,
                "page", page), listener);
    }

    /**
     * authorType is ignored here, while the SDK passes it on as an author filter.
     */
    public void repostTimeline(long id, long sinceId, long maxId, int count, int page, AUTHOR_FILTER authorType,
            RequestListener listener) {
        request("statuses/repost_timeline", params("id", id, "since_id", sinceId, "max_id", maxId,
                "count", count, "page", page), listener);
    }

    public void show(long id, RequestListener listener) {
        request("statuses/show", params("id", id), listener);
    }

    public void destroy(long id, RequestListener listener) {
        request("statuses/destroy", params("id", id), listener);
    }

    /** A null lat or lng posts without a place. */
    public void update(String content, String lat, String lng, RequestListener listener) {
        request("statuses/update", params("status", content, "lat", lat, "long", lng), listener);
    }

    /** picPath is a local file; the server keeps a copy. A null lat or lng posts without a place. */
    public void upload(String content, String picPath, String lat, String lng, RequestListener listener) {
        request("statuses/upload", params("status", content, "pic", picPath, "lat", lat, "long", lng), listener);
    }

    /** alsoComment also leaves content as a comment on the status reposted. */
    public void repost(long id, String content, boolean alsoComment, RequestListener listener) {
        request("statuses/repost", params("id", id, "status", content, "is_comment", alsoComment), listener);
    }
}
