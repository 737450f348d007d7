/*
 * Shared helpers: null-safe emptiness, network checks through the app context, relative time
 * labels from server timestamps, error-code lookup by resource name, and list caching in private
 * files using Java serialization. serializeList writes on a new background thread and returns at
 * once. A deserializeList issued right after it may still see the previous file or none.
 * clearSerializedListCache removes five fixed cache file names, and each is a name that
 * serializeList and deserializeList can be given.
 */
package com.galrato.yiweibo.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;
import android.util.Log;

import com.galrato.yiweibo.MainActivity;
import com.galrato.yiweibo.R;
import com.galrato.yiweibo.YiweiboApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class Utils {

    public static boolean isEmpty(Collection collection) {
        // Null is treated as empty, so callers need no separate null check.
        return collection == null || collection.size() == 0;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) YiweiboApp.getAppContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network is reported, not whether it is connected.
        return activeNetInfo != null;
    }

    public static String generateTimeText(String createdAtTimeStamp, Context context) {
        String ret = "";
        try {
            Calendar c = Calendar.getInstance();
            // Locale.US lets English day and month names parse whatever the device locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US); // 服务器时间戳的格式
            c.setTime(sdf.parse(createdAtTimeStamp));
            Calendar now = Calendar.getInstance();
            // Elapsed whole seconds. From -59 to 59 seconds, between/60 is 0 and the label is
            // "just now". 150 s gives 2, which goes into the minutes-ago string.
            long between = (now.getTimeInMillis() - c.getTimeInMillis()) / 1000;
            if (between / 60 == 0) {
                ret = context.getString(R.string.just_now_message);
            } else if (between / 60 < 60) {
                ret = context.getString(R.string.minutes_ago_message, between / 60);
            } else if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                ret = context.getString(R.string.hour_minute_date_format, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            } else if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                // Calendar.MONTH is zero-based, hence +1.
                ret = context.getString(R.string.month_day_hour_minute_date_format, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            } else {
                ret = context.getString(R.string.year_month_day_hour_minute_date_format, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            }
        } catch (ParseException e) {
            Log.e(Utils.class.getSimpleName(), e.getMessage(), e);
        }
        return ret;
    }

    public static String convertErrorCodeToMessage(int errorCode) {
        Context context = YiweiboApp.getAppContext();
        // Looks up a string resource named "error_msg_" plus the code, so 42 maps to error_msg_42.
        // getIdentifier returns 0 when no such resource exists, and the default message is used
        // instead.
        int resourceID = context.getResources().getIdentifier("error_msg_" + errorCode, "string", context.getPackageName());
        return resourceID == 0 ? context.getString(R.string.default_error_message) : context.getString(resourceID);
    }

    /**
     * @param location
     * @return "经度,纬度"
     */
    public static String convertLocationToString(Location location) {
        // Longitude comes first, then latitude, for example "116.3,39.9".
        return new StringBuilder(String.valueOf(location.getLongitude())).append(",").append(location.getLatitude()).toString();
    }

    public static void clearSerializedListCache() {
        Context ctx = YiweiboApp.getAppContext();
        // deleteFile only returns false for a file that doesn't exist, so clearing an empty cache
        // is harmless.
        ctx.deleteFile("home_timeline");
        ctx.deleteFile("user_group");
        ctx.deleteFile("to_me_comments");
        ctx.deleteFile("mentioned_tweet");
        ctx.deleteFile("mentioned_comment");
    }

    public static <T extends Serializable> List<T> deserializeList(String fileName) {
        try {
            // A missing file throws FileNotFoundException, which is logged at debug level and
            // gives null.
            FileInputStream fis = YiweiboApp.getAppContext().openFileInput(fileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bis);
            } catch (IOException e) {
                // An unreadable header leaves no object stream to close, so the file is closed here.
                fis.close();
                throw e;
            }
            try {
                // The cast is unchecked, so a file holding a different element type fails only
                // when the elements are used.
                List<T> ret = (List<T>) ois.readObject();
                return ret;
            } catch (ClassNotFoundException e) {
                Log.e(MainActivity.class.getSimpleName(), e.getMessage(), e);
            } finally {
                // Closing the object stream also closes the buffered and file streams under it.
                ois.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(MainActivity.class.getSimpleName(), fileName + " does not exist!");
        } catch (StreamCorruptedException e) {
            Log.e(MainActivity.class.getSimpleName(), e.getMessage(), e);
        } catch (IOException e) {
            Log.e(MainActivity.class.getSimpleName(), e.getMessage(), e);
        }
        // Null means absent, unreadable or unknown-class data, and callers have to handle it.
        return null;
    }

    public static void serializeList(final List<? extends Serializable> list, final String filename) {
        // Each call starts its own thread. The list is written in whatever state it has when the
        // thread runs, and two calls for one file can interleave.
        Thread bgThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Background priority keeps the write from competing with UI work.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // MODE_PRIVATE replaces any existing file with this list.
                    FileOutputStream fos = YiweiboApp.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    try {
                        oos.writeObject(list);
                    } finally {
                        oos.close();
                    }
                } catch (FileNotFoundException e) {
                    Log.e(MainActivity.class.getSimpleName(), e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(MainActivity.class.getSimpleName(), e.getMessage(), e);
                }

            }
        };
        bgThread.start();
    }

    public static boolean isCurrentConnectMeters(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks the compat helper whether the active network is metered, such as mobile data.
        return ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }
}
