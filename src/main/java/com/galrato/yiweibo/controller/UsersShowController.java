/*
 * Looks up a single user's profile, either by screen name or by numeric uid, and passes the parsed
 * User to a caller-supplied listener. Both request overloads share one request listener built in
 * the constructor. That listener parses the whole reply as one user object, then posts it through
 * the UI handler to UsersShowRequestListener.onComplete. If parsing fails it reports through
 * onIOException and skips onComplete.
 */
package com.galrato.yiweibo.controller;

import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.util.JsonReader;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.io.StringReader;

public class UsersShowController {
    
    private final UsersAPI mInstance;
    private final RequestListener mListener;
    private final UsersShowRequestListener mUsersShowRequestListener;

    public UsersShowController(Oauth2AccessToken accessToken,
            UsersShowRequestListener requestListener) {
        mInstance = new UsersAPI(accessToken);
        mUsersShowRequestListener = requestListener;
        mListener = new CommonRequestListener(mUsersShowRequestListener) {
            @Override
            public void onComplete(String string) {
                JsonReader reader = new JsonReader(new StringReader(string));
                try {
                    // The reply is read as a single object, not wrapped in an array or container
                    // object as in the list controllers.
                    final User user = User.parseUser(reader);
                    // The user is held in a final local so the Runnable can hand it to the
                    // listener once the handler runs it.
                    YiweiboApp.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mUsersShowRequestListener.onComplete(user);
                        }
                    });
                } catch (IOException e) {
                    // On a read failure the error is logged and reported as an I/O error.
                    Log.e(UsersShowController.class.getSimpleName(), e.getMessage(), e);
                    onIOException(e);
                }
            }
        };
    }
    
    public void request(String screenName) {
        // The lookup is by screen name. The result arrives asynchronously through mListener rather
        // than as a return value.
        mInstance.show(screenName, mListener);
    }
    
    public void request(long uid) {
        mInstance.show(uid, mListener);
    }
    
    public static abstract class UsersShowRequestListener extends ControllerBaseRequestListener {
        public abstract void onComplete(User user);
    }
}
