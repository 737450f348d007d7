/*
 * Stand-in for the Sina Weibo Android SDK's RequestListener: exactly one of these is called per
 * request, on a background thread. Own code written from the app's calls.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {
    /** The answer's JSON body. */
    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
