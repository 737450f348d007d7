/*
 * Stand-in for the Sina Weibo Android SDK's WeiboException: an API error. The message is the
 * server's error body, {"error":..,"error_code":..,"request":..}. Own code written from the app's
 * calls.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
    public WeiboException(String message) {
        super(message);
    }
}
