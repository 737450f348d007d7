/*
 * Stand-in for the Sina Weibo Android SDK's WeiboDialogError: a failure of the sign-in dialog.
 * Own code written from the app's calls.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
    public WeiboDialogError(String message) {
        super(message);
    }
}
