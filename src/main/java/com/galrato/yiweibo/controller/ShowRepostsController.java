/*
 * Loads a page of reposts and the reported total for a post, and hands both to a caller-supplied
 * listener. The constructor builds one request listener that every request() call reuses. It scans
 * the top-level JSON object for the "reposts" array, which it parses into Repost objects, and for
 * the "total_number" count. It then posts both through the UI handler to
 * ShowRepostsRequestListener.onComplete. A parsing failure of any kind is routed to onIOException,
 * and onComplete is not called.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Repost;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ShowRepostsController {
    
    private final StatusesAPI mInstance;
    private final RequestListener mListener;
    private final ShowRepostsRequestListener mShowRepostsRequestListener;
    
    public ShowRepostsController(Oauth2AccessToken accessToken, ShowRepostsRequestListener listener) {
        mInstance = new StatusesAPI(accessToken);
        mShowRepostsRequestListener = listener;
        
        mListener = new CommonRequestListener(mShowRepostsRequestListener) {
            @Override
            public void onComplete(final String string) {
                JsonReader reader = new JsonReader(new StringReader(string));
                final List<Repost> repostList = new ArrayList<Repost>();
                // Defaults to 0 if "total_number" is absent. For example, a reply holding only two
                // reposts yields a two-item list with total 0.
                int totalNumber = 0;
                try {
                    reader.beginObject();
                    // Unrecognised keys are skipped whole, so extra fields in the reply do not
                    // disturb parsing.
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if ("reposts".equals(name)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Repost repost = Repost.parseRepost(reader);
                                repostList.add(repost);
                            }
                            reader.endArray();
                        } else if ("total_number".equals(name)) {
                            totalNumber = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // A final copy lets the Runnable below capture the count; the loop variable
                    // itself is not effectively final.
                    final int finalTotalNumber = totalNumber;
                    
                    YiweiboApp.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mShowRepostsRequestListener.onComplete(repostList, finalTotalNumber);
                        }
                    });
                } catch (IOException e) {
                    // On a read failure the error is logged and reported as an I/O error.
                    Log.e(ShowCommentsController.class.getSimpleName(), e.getMessage(), e);
                    onIOException(e);
                } catch (Exception e) {
                    // Any other exception thrown while parsing is caught here as well; the raw
                    // response is logged and the failure likewise reported.
                    Log.e(ShowCommentsController.class.getSimpleName(), "show reposts response invalid data" + string, e);
                    onIOException(new IOException(e));
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(ShowCommentsController.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        };
    }

    public void request(long id, long since_id, long max_id) {
        // The post id and the since_id/max_id bounds are sent with the fixed values 20 and 1 and
        // the ALL author filter. Results come back only through mListener.
        mInstance.repostTimeline(id, since_id, max_id, 20, 1, WeiboAPI.AUTHOR_FILTER.ALL, mListener);
    }

    public static abstract class ShowRepostsRequestListener extends ControllerBaseRequestListener {
        public abstract void onComplete(List<Repost> repostList, int totalNumber);
    }
}
