/*
 * Stand-in for the Sina Weibo Android SDK's WeiboAuthListener: the result of Weibo.authorize.
 * Own code written from the app's calls.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
    /** values holds the one-time authorization code under "code". */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(WeiboDialogError e);

    void onCancel();
}
