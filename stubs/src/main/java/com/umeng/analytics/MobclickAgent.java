package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's usage analytics (MobclickAgent): a plain stand-in that records and sends
 * nothing. onError installs no crash handler, so crashes are not hidden.
 */
public class MobclickAgent {

    /**
     * These bodies are empty here, while Umeng's onResume and onPause mark where a page's session
     * starts and ends for its usage reports.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onError(Context context) {
    }
}
