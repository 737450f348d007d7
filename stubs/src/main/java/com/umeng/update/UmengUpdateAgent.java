package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Umeng's app-store update agent. Like a store that never offers a newer version,
 * every check answers "no update" (status 1), later and on the main thread, through the listener
 * set at that time.
 */
public class UmengUpdateAgent {
    private static final int STATUS_NO_UPDATE = 1;

    /**
     * Both flags are stored and never read. The library shows its own dialog when auto popup is
     * on, and in Wi-Fi-only mode answers status 2 when off Wi-Fi.
     */
    private static boolean sUpdateAutoPopup = true;
    private static boolean sUpdateOnlyWifi = true;
    private static UmengUpdateListener sUpdateListener;

    public static void update(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read at delivery time, so one set right after update() answers.
                UmengUpdateListener listener = sUpdateListener;
                if (listener != null) {
                    listener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            }
        });
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sUpdateOnlyWifi = onlyWifi;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
        new AlertDialog.Builder(context)
                .setTitle("Update")
                .setMessage("A new version is available.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
