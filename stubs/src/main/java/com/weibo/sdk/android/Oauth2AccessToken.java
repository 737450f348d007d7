/*
 * Stand-in for the Sina Weibo Android SDK's Oauth2AccessToken: an access token and its absolute
 * expiry time. Own code written from the app's calls.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
    private String mToken = "";
    private long mExpiresTime = 0;

    public Oauth2AccessToken() {
    }

    /**
     * @param expiresIn seconds from now, as the token answer gives them; null or not a number
     *                  leaves the expiry at 0 (no valid session).
     */
    public Oauth2AccessToken(String token, String expiresIn) {
        mToken = token;
        try {
            mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        } catch (NumberFormatException e) {
            mExpiresTime = 0;
        }
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }

    public boolean isSessionValid() {
        return mToken != null && mToken.length() > 0 && mExpiresTime != 0
                && System.currentTimeMillis() < mExpiresTime;
    }
}
