/*
 * Fetches a user search for a keyword and turns the JSON reply into SearchUserResultItem objects
 * for a caller-supplied listener. The constructor builds one request listener that every request()
 * call reuses. That listener reads the reply as a top-level array, then posts the finished list
 * through the UI handler to SearchUsersRequestListener.onComplete. A read failure goes to
 * onIOException instead, so onComplete is never called for that reply.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.SearchUserResultItem;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.SearchAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class SearchUsersController {

    private final SearchAPI mInstance;
    private final RequestListener mRequestListener;
    
    private final SearchUsersRequestListener mSearchUserRequestListener;

    /**
     * The caller's listener is stored first because the wrapper both receives it in its
     * constructor and reads the field again inside its callbacks.
     */
    public SearchUsersController(Oauth2AccessToken accessToken, SearchUsersRequestListener listener) {
        mInstance = new SearchAPI(accessToken);
        mSearchUserRequestListener = listener;
        
        mRequestListener = new CommonRequestListener(mSearchUserRequestListener) {
            @Override
            public void onComplete(final String string) {
                JsonReader reader = new JsonReader(new StringReader(string));
                final List<SearchUserResultItem> list = new ArrayList<SearchUserResultItem>();
                try {
                    reader.beginArray();
                    // Each turn consumes one array element. A reply of [] skips the loop, and an
                    // empty list is still delivered.
                    while (reader.hasNext()) {
                        SearchUserResultItem item = SearchUserResultItem.parseSearchUserResultItem(reader);
                        list.add(item);
                    }
                    reader.endArray();
                    
                    YiweiboApp.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mSearchUserRequestListener.onComplete(list);
                        }
                    });
                } catch (IOException e) {
                    // On a read failure the error is logged and reported as an I/O error.
                    Log.e(SearchTopicController.class.getSimpleName(), e.getMessage(), e);
                    onIOException(e);
                } finally {
                    // Closing runs whether parsing succeeded or not; a failure to close is only
                    // logged and never reaches the listener.
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(SearchTopicController.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        };
    }

    public void request(String keyword) {
        // The result is not returned here; it arrives later through the shared listener.
        mInstance.users(keyword, 100, mRequestListener);
    }
    

    public static abstract class SearchUsersRequestListener extends ControllerBaseRequestListener {
        public abstract void onComplete(List<SearchUserResultItem> userList);
    }
}
