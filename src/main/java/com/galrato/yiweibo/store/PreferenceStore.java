/*
 * Keeps the app's small persistent settings in one private SharedPreferences file named by
 * PREF_NAME: the OAuth token and its expiry, the user's ID, name and avatar URL, a theme colour
 * index, two first-time flags and four unread counters. Every method is static and takes a
 * Context; each lookup goes through the application context, so callers may pass any Context and
 * still reach the same file. Writers use commit(), which writes synchronously, so a read made
 * right after a save sees the new value. The user ID and user name are also cached in static
 * fields that only their save methods fill and their read methods check first.
 */
package com.galrato.yiweibo.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weibo.sdk.android.Oauth2AccessToken;

public class PreferenceStore {
    private static final String TOKEN_KEY = "token";
    private static final String EXPIRESTIME_KEY = "expiresTime";
    private static final String THEME_COLOR = "themeColor";
    
    /**
     * Serves two roles: the marker meaning sUserId holds nothing yet, and the value readUserId
     * returns when no ID was ever stored.
     */
    public static final long INVALID_USER_ID = -1;
    
    /**
     * In-process cache, written only by saveUserId; once it holds anything other than -1,
     * readUserId returns it without touching the preferences.
     */
    private static long sUserId = INVALID_USER_ID;
    /**
     * In-process cache, written only by saveUserName; readUserName treats null and "" alike as not
     * cached.
     */
    private static String sUserName = null;
    private static final String USER_ID = "userId";
    private static final String USER_NAME = "userName";
    private static final String USER_IMAGE_URL = "userImageUrl";
    
    public static final String PREF_NAME = "com.galrato.yiweibo.preference";
	
    /**
     * 保存Access Token以及有效期
     */
    public static void saveAccessToken(Context context, Oauth2AccessToken accessToken) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        // 保存Access Token
        editor.putString(TOKEN_KEY, accessToken.getToken());
        // 保存Access Token有效期
        editor.putLong(EXPIRESTIME_KEY, accessToken.getExpiresTime());
        // The boolean result of commit() is ignored, so a failed write is not reported to the
        // caller.
        editor.commit();
    }
    
    /**
     * 清除Access Token以及有效期
     */
    public static void clearAccessToken(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        // With both keys gone, readAccessToken falls back to its defaults: "" for the token and 0
        // for the expiry.
        editor.remove(TOKEN_KEY);
        editor.remove(EXPIRESTIME_KEY);
        editor.commit();
    }
    
    /**
     * 读取主题颜色index
     */
    public static int getThemeColorIdx(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        
        // Returns 0 when no index has been saved yet.
        return sp.getInt(THEME_COLOR, 0);
    }

    /**
     * 保存主题颜色index
     */
    public static void setThemeColorIdx(Context context, int idx) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        
        editor.putInt(THEME_COLOR, idx);
        editor.commit();
    }
    
    /**
     * 获取保存的Access Token以及有效期
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        // Always a new object, never null; if nothing was saved, the token is "" and the expiry is
        // 0, so callers must check these values rather than test for null.
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        // 读取Access Token
        token.setToken(sp.getString(TOKEN_KEY, ""));
        // 读取Access Token有效期并设置
        token.setExpiresTime(sp.getLong(EXPIRESTIME_KEY, 0));
        return token;
    }
    
    /**
     * 保存用户ID
     */
    public static void saveUserId(Context context, long userId) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(USER_ID, userId);
        editor.commit();
        // The cache is set after the commit, so later reads in this process return the saved value
        // without opening the preferences.
        sUserId = userId;
    }
    
    /**
     * 保存用户名
     */
    public static void saveUserName(Context context, String name) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_NAME, name);
        editor.commit();
        // Saving "" or null leaves the cache effectively empty, so readUserName falls through to
        // the stored value.
        sUserName = name;
    }
    
    /**
     * 保存头像URL
     */
    public static void saveUserImageUrl(Context context, String url) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_IMAGE_URL, url);
        editor.commit();
    }
    
    /**
     * 读取保存的用户ID
     */
    public static long readUserId(Context context) {
        // Example: after saveUserId(ctx, 12345) this returns 12345 straight away. An ID read from
        // the preferences below is not cached, so until a save happens, each call reads the file
        // again.
        if (sUserId != INVALID_USER_ID) {
            return sUserId;
        }
        
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        
        // Returns -1 (INVALID_USER_ID) when no ID has been stored.
        return sp.getLong(USER_ID, INVALID_USER_ID);
    }
    
    /**
     * 读取保存的用户名
     */
    public static String readUserName(Context context) {
        // TextUtils.isEmpty is true for both null and "", so either one falls through to the
        // preferences.
        if (!TextUtils.isEmpty(sUserName)) {
            return sUserName;
        }
        
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        
        // Returns "" rather than null when no name was saved.
        return sp.getString(USER_NAME, "");
    }
    
    /**
     * 读取保存的头像URL
     */
    public static String readUserImageUrl(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        
        // Not cached, unlike the ID and name; each call reads the stored URL, or "" if none.
        return sp.getString(USER_IMAGE_URL, "");
    }
    
    /**
     * 保存第一次点击刷新按钮的标志 
     */
    private static final String FIRST_CLICK_ON_REFRESH = "firstClickOnRefresh";
    public static boolean isFirstClickOnRefresh(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        
        // Defaults to true, so on a fresh install this reports a first click until
        // setFirstClickOnRefresh(context, false) is called.
        return sp.getBoolean(FIRST_CLICK_ON_REFRESH, true);
    }
    public static void setFirstClickOnRefresh(Context context, boolean value) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FIRST_CLICK_ON_REFRESH, value);
        editor.commit();
    }
    
    
    /**
     * 保存刚进主界面的时候是否获取过微博 
     */
    private static final String FIRST_TWEET_RECEIVED_IN_MAIN_VIEW = "firstTweetsReceivedInMainView";
    public static boolean isFirstTweetReceivedInMainView(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        
        // Same pattern: reads true until the flag is explicitly set to false.
        return sp.getBoolean(FIRST_TWEET_RECEIVED_IN_MAIN_VIEW, true);
    }
    public static void setFirstTweetReceivedInMainView(Context context, boolean value) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FIRST_TWEET_RECEIVED_IN_MAIN_VIEW, value);
        editor.commit();
    }
    
    
    /**
     * 从SharedPreferences中获取一个int值
     */
    public static int getIntValue(Context context, String key) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        
        // A counter that was never written reads as 0, the same as one that has been reset.
        return sp.getInt(key, 0);
    }
    
    // 评论我的未读数
    private static final String TO_ME_COMMENTS_UNREAD_COUNT = "toMeCommentsUnreadCount";
    public static int getToMeCommentsUnreadCount(Context context) {
        return getIntValue(context, TO_ME_COMMENTS_UNREAD_COUNT);
    }
    
    // 提到我的评论未读数
    private static final String MENTIONED_COMMENTS_UNREAD_COUNT = "mentionedCommentsUnreadCount";
    public static int getMentionedCommentsUnreadCount(Context context) {
        return getIntValue(context, MENTIONED_COMMENTS_UNREAD_COUNT);
    }
    
    // 提到我的微博未读数
    private static final String MENTIONED_TWEETS_UNREAD_COUNT = "mentionedTweetsUnreadCount";
    public static int getMentionedTweetsUnreadCount(Context context) {
        return getIntValue(context, MENTIONED_TWEETS_UNREAD_COUNT);
    }
    
    // 新增粉丝数
    private static final String NEW_FOLLOWERS_COUNT = "newFollowersCount";
    public static int getNewFollowersCount(Context context) {
        return getIntValue(context, NEW_FOLLOWERS_COUNT);
    }
    
    /**
     * 将一个int值保存到SharedPreferences中 
     */
    public static void setIntValue(Context context, String key, int value) {
        // Any key goes into the same file as the named settings, so setIntValue(ctx, "themeColor",
        // 2) has the same effect as setThemeColorIdx(ctx, 2).
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    
    public static void setToMeCommentsUnreadCount(Context context, int value) {
        setIntValue(context, TO_ME_COMMENTS_UNREAD_COUNT, value);
    }
    /**
     * Reset writes 0 instead of removing the key; because reads default to 0, the two cases cannot
     * be told apart.
     */
    public static void resetToMeCommentsUnreadCount(Context context) {
        setToMeCommentsUnreadCount(context, 0);
    }
    
    public static void setMentionedCommentsUnreadCount(Context context, int value) {
        setIntValue(context, MENTIONED_COMMENTS_UNREAD_COUNT, value);
    }
    public static void resetMentionedCommentsUnreadCount(Context context) {
        setMentionedCommentsUnreadCount(context, 0);
    }
    
    public static void setMentionedTweetsUnreadCount(Context context, int value) {
        setIntValue(context, MENTIONED_TWEETS_UNREAD_COUNT, value);
    }
    public static void resetMentionedTweetsUnreadCount(Context context) {
        setMentionedTweetsUnreadCount(context, 0);
    }
    
    public static void setNewFollowersCount(Context context, int value) {
        setIntValue(context, NEW_FOLLOWERS_COUNT, value);
    }
    public static void resetNewFollowersCount(Context context) {
        setNewFollowersCount(context, 0);
    }
}
