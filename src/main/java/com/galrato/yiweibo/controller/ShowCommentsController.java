/*
 * Loads a page of comments and the reported total for a post, and hands both to a caller-supplied
 * listener. One request listener is built in the constructor and reused by every request() call.
 * It walks the top-level JSON object, collecting Comment objects from the "comments" array and
 * reading "total_number". It then posts the list and total through the UI handler to
 * ShowCommentsRequestListener.onComplete. On a read failure it reports through onIOException and
 * skips onComplete.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ShowCommentsController {
    private final CommentsAPI mInstance;
    private final RequestListener mListener;
    
    private final ShowCommentsRequestListener mShowCommentsRequestListener;
    
    public ShowCommentsController(Oauth2AccessToken accessToken, ShowCommentsRequestListener listener) {
        mInstance = new CommentsAPI(accessToken);
        mShowCommentsRequestListener = listener;
        
        mListener = new CommonRequestListener(mShowCommentsRequestListener) {
            @Override
            public void onComplete(final String string) {
                JsonReader reader = new JsonReader(new StringReader(string));
                final List<Comment> commentList = new ArrayList<Comment>();
                // Stays 0 when the reply has no "total_number" key, so a caller cannot tell a
                // missing total from a real zero.
                int totalNumber = 0;
                try {
                    reader.beginObject();
                    // Keys are matched by name, so their order in the object does not matter. Any
                    // other key is skipped whole. A repeated "comments" key appends to the same
                    // list.
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if ("comments".equals(name)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Comment comment = Comment.parseComment(reader);
                                commentList.add(comment);
                            }
                            reader.endArray();
                        } else if ("total_number".equals(name)) {
                            totalNumber = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // The copy is needed because the anonymous Runnable can only capture a final
                    // local, and totalNumber is reassigned in the loop.
                    final int finalTotalNumber = totalNumber;
                    
                    YiweiboApp.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mShowCommentsRequestListener.onComplete(commentList, finalTotalNumber);
                        }
                    });
                } catch (IOException e) {
                    // On a read failure the error is logged and reported as an I/O error.
                    Log.e(ShowCommentsController.class.getSimpleName(), e.getMessage(), e);
                    onIOException(e);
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
        // Besides the post id and the since_id/max_id bounds, the fixed values 20 and 1 and the
        // ALL author filter are always sent. Every call shares mListener, so results from
        // overlapping calls cannot be told apart.
        mInstance.show(id, since_id, max_id, 20, 1, WeiboAPI.AUTHOR_FILTER.ALL, mListener);
    }
    
    public static abstract class ShowCommentsRequestListener extends ControllerBaseRequestListener {
        public abstract void onComplete(List<Comment> commentList, int totalNumber);
    }
}
