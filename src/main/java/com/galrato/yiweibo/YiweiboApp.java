/*
 * Holds process-wide state that any code can read through static getters without a Context.
 * Startup happens in onCreate, in this order: emotions are loaded, the main-thread Handler and the
 * instance are stored, and the global typeface is loaded. Then the preferences are read into
 * static fields, a listener is registered that keeps the timeline image setting current, saved
 * user groups are restored, and two services are started. The getters return nulls or defaults
 * until onCreate has run. Controllers rely on getUIHandler to post their callbacks onto the main
 * thread.
 */
package com.galrato.yiweibo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.galrato.yiweibo.datastructure.Group;
import com.galrato.yiweibo.util.EmotionUtils;
import com.galrato.yiweibo.util.Utils;

import java.io.Serializable;
import java.util.List;

public class YiweiboApp extends Application {
    private static Handler sHandler = null;
    private static YiweiboApp sInstance = null;
    private static Typeface sGlobalTypeface = null;
    private static boolean sUseLeftHand = false;
    private static boolean sUseSystemFont = false;
    public static long sSelectedGroupId;
    private static int sTimelineImageSettings;
    public static List<Group> sUserGroup = null;

    /**
     * This is kept in a field because SharedPreferences holds registered listeners weakly. It
     * reacts only to "timeline_images_settings" and ignores every other key.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("timeline_images_settings")) {
                refreshTimelineImageSettings(sharedPreferences);
            }
        }
    };

    public static Handler getUIHandler() {
        return sHandler;
    }

    public static Context getAppContext() {
        // This throws a NullPointerException if it is called before onCreate has stored sInstance.
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EmotionUtils.loadEmotions(getApplicationContext());
        // A Handler made without a Looper binds to the current thread. onCreate runs on the main
        // thread, so anything posted through it runs on the UI thread.
        sHandler = new Handler();
        sInstance = this;
        sGlobalTypeface = Typeface.createFromAsset(getAssets(), "fonts/zt2.ttf");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sUseLeftHand = sharedPref.getBoolean("left_hand_behavior", false);
        // When the key is missing this defaults to true, while updateUserSystemFont uses false.
        sUseSystemFont = sharedPref.getBoolean("use_system_font", true);
        sSelectedGroupId = sharedPref.getLong("selected_group_id", -1);
        // The setting is stored as a string, with "2" as the default. A value that is not numeric
        // makes parseInt throw.
        sTimelineImageSettings = Integer.parseInt(sharedPref.getString("timeline_images_settings", "2"));
        sharedPref.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        // If nothing can be read back, null comes back and sUserGroup stays null.
        List<? extends Serializable> tmp = Utils.deserializeList("user_group");
        if (tmp != null) {
            sUserGroup = (List<Group>) tmp;
        }
        sendServiceAlarms();
    }

    public static Typeface getGlobalTypeface() {
        return sGlobalTypeface;
    }

    public static boolean useLeftHand() {
        return sUseLeftHand;
    }

    public static boolean useSystemFont() {
        return sUseSystemFont;
    }

    public static void updateUserSystemFont() {
        Context context = getAppContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sUseSystemFont = sp.getBoolean("use_system_font", false);
    }

    public static void refreshUseLeftHand(SharedPreferences sp) {
        // When the key is missing this defaults to true, while onCreate uses false.
        sUseLeftHand = sp.getBoolean("left_hand_behavior", true);
    }

    public static int timelineImageSettings() {
        return sTimelineImageSettings;
    }

    public static void refreshTimelineImageSettings(SharedPreferences sp) {
        sTimelineImageSettings = Integer.parseInt(sp.getString("timeline_images_settings", "2"));
    }

    private void sendServiceAlarms() {
        // Both services are started by their action names, limited to this package.
        Intent clearImageCacheServiceIntent = new Intent("com.galrato.yiweibo.CLEAR_IMAGE_CACHE").setPackage(getPackageName());
        getApplicationContext().startService(clearImageCacheServiceIntent);
        Intent reminderServiceIntent = new Intent("com.galrato.yiweibo.REMINDER").setPackage(getPackageName());
        getApplicationContext().startService(reminderServiceIntent);
    }
}
