/*
 * Polls for new followers, comments and mentions, and posts notifications. Each Intent delivered
 * to the service checks for a token, a stored user id, a network connection and the
 * "notificationToggle" preference. If all hold, it starts a background update thread unless one is
 * alive, and it then always schedules the next delivery 15 minutes later. The update thread loops:
 * it sends a ReminderController request, waits on mSyncObj until the listener sets mReplied, then
 * sleeps 5 minutes. onComplete wakes that thread and, on another thread, posts a notification for
 * each count that grew beyond its stored value, storing the new value.
 */
package com.galrato.yiweibo;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.galrato.yiweibo.controller.ReminderController;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.Utils;
import com.umeng.common.Log;

public class ReminderService extends IntentService {
    /**
     * These ids are passed to NotificationManager.notify, so a new notification of one kind
     * replaces the previous one of that kind.
     */
    public static final int UNREAD_TWEETS_ID = 0;
    public static final int NEW_FOLLOWERS_ID = 1;
    public static final int NEW_COMMENTS_ID = 2;
    public static final int NEW_PRIVATE_MESSAGE_ID = 3;
    public static final int NEW_MENTION_TWEETS_ID = 4;
    public static final int NEW_MENTION_COMMENTS_ID = 5;
    private static final String SERVICE_NAME = "com.galrato.yiweibo.ReminderService";
    private static final int UPDATE_INTERVAL = 300000; // 5 Minutes
    private static final int REMINDER_SERVICE_ALARM__INTERVAL = 900000; // 15 Minutes

    private NotificationManager mNotificationManager = null;
    private static Thread mUpdateThread = null;
    /**
     * Monitor shared by the update thread and the listener; a new one is created each time a
     * thread is built.
     */
    private Object mSyncObj = null;
    /** Set by the listener when a reply came, under mSyncObj, so a reply before the wait is kept. */
    private boolean mReplied = false;

    public ReminderService() {
        // IntentService uses this name for its worker thread.
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // All four conditions must hold; otherwise this run only schedules the next alarm.
        if (!TextUtils.isEmpty(PreferenceStore.readAccessToken(this.getBaseContext()).getToken()) &&
                PreferenceStore.readUserId(this.getBaseContext()) != -1 &&
                Utils.isNetworkAvailable() &&
                prefs.getBoolean("notificationToggle", true)) {

            // Start the update thread only if it is not running yet.
            if (null == this.mUpdateThread || !this.mUpdateThread.isAlive()) {
                // Static, as each alarm gets a new service instance: one update thread in all.
                this.mUpdateThread = createUpdateThread();
                this.mUpdateThread.start();
            }
        }

        // Send message to ourself with delay
        postDelayed();
    }

    private Thread createUpdateThread() {
        // Created before the thread starts, so the listener always finds a monitor to lock.
        this.mSyncObj = new Object();

        Thread ret = new Thread() {
            @Override
            public void run() {
                // Set here, before the first request is sent, so addNotification always has a
                // manager.
                if (null == mNotificationManager) {
                    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                }

                while (true) {
                    // request new updates and wait for the reply from a observer
                    ReminderController controller = new ReminderController(PreferenceStore.readAccessToken(getBaseContext()),
                            mReminderRequestListener);
                    controller.request(PreferenceStore.readUserId(getBaseContext()));

                    try {
                        // The loop on mReplied also guards against spurious wakeups, not only a
                        // reply that came before the wait.
                        synchronized (mSyncObj) {
                            // the thread will wait here until the listener has replied
                            while (!mReplied) {
                                mSyncObj.wait();
                            }
                            // Reset so the next round waits for its own reply.
                            mReplied = false;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the wait is only logged, and the loop goes on to the
                        // sleep.
                        Log.e(ReminderService.class.getSimpleName(), e.getMessage(), e);
                    }

                    try {
                        // sleep 5 minutes after the request has been done
                        sleep(UPDATE_INTERVAL);
                    } catch (InterruptedException e) {
                        Log.e(ReminderService.class.getSimpleName(), e.getMessage(), e);
                        // An interrupt during the sleep ends the loop. The thread then dies, and
                        // the next onHandleIntent sees it is not alive and starts a new one.
                        break;
                    }
                }
            }
        };

        return ret;
    }

    private void postDelayed() {
        // Send message to ourself after a fixed delay
        AlarmManager mgr = (AlarmManager)this.getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // setPackage limits delivery to this app.
        Intent intent = new Intent("com.galrato.yiweibo.REMINDER").setPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // setting it again replaces the pending alarm instead of adding another.
        PendingIntent sender = PendingIntent.getService(this.getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Wakes the device if asleep, 15 minutes after now on the elapsed-time clock.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + REMINDER_SERVICE_ALARM__INTERVAL, sender);
    }

    ReminderController.ReminderRequestListener mReminderRequestListener = new ReminderController.ReminderRequestListener() {

        @Override
        public void onError(int errorCode, String errorMsg) {
            // the request failed, wake up the update thread all the same
            synchronized (mSyncObj) {
                mReplied = true;
                mSyncObj.notify();
            }
        }

        @Override
        public void onComplete(ReminderController.ReminderResult result) {
            // the request is finished, wake up the update thread
            new Thread() {
                @Override
                public void run() {
                    synchronized (mSyncObj) {
                        mReplied = true;
                        mSyncObj.notify();
                    }

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ReminderService.this);

                    // Each of the four kinds has its own preference toggle, defaulting to on.
                    if (settings.getBoolean("newFollowerNotificationToggle", true)) {
                        int newFollowersCount = PreferenceStore.getNewFollowersCount(ReminderService.this.getApplicationContext());
                        // Example: stored 3 and reported 5 posts a notification and stores 5; a
                        // later report of 5 posts nothing. A lower report also posts nothing, and
                        // the stored value stays as it was.
                        if (result.mNewFollowers > 0 && result.mNewFollowers > newFollowersCount) {
                            String title = getString(R.string.new_follower_notification_message, result.mNewFollowers);
                            PendingIntent pIntent = composeNewFollowerIntent();
                            addNotification(ReminderService.NEW_FOLLOWERS_ID, title, pIntent, R.drawable.ico_notification_new_follower);
                            PreferenceStore.setNewFollowersCount(ReminderService.this.getApplicationContext(), result.mNewFollowers);
                        }
                    }

                    if (settings.getBoolean("commentNotificationToggle", true)) {
                        int commentsCount = PreferenceStore.getToMeCommentsUnreadCount(ReminderService.this.getApplicationContext());
                        if (result.mNewComments > 0 && result.mNewComments > commentsCount) {
                            String title = getString(R.string.new_comment_notification_message, result.mNewComments);
                            PendingIntent pIntent = composePendingIntent("com.galrato.yiweibo.AtAndComment.Type.Comment");
                            addNotification(ReminderService.NEW_COMMENTS_ID, title, pIntent, R.drawable.ico_notification_comment);
                            PreferenceStore.setToMeCommentsUnreadCount(ReminderService.this.getApplicationContext(), result.mNewComments);
                        }
                    }

                    if (settings.getBoolean("atMeCommentNotificationToggle", true)) {
                        int commentsCount = PreferenceStore.getMentionedCommentsUnreadCount(ReminderService.this.getApplicationContext());
                        if (result.mNewMentionComments > 0 && result.mNewMentionComments > commentsCount) {
                            String title = getString(R.string.new_mentioned_comment_notification_message, result.mNewMentionComments);
                            PendingIntent pIntent = composePendingIntent("com.galrato.yiweibo.AtAndComment.Type.AtInComment");
                            addNotification(ReminderService.NEW_MENTION_COMMENTS_ID, title, pIntent, R.drawable.ico_notification_at);
                            PreferenceStore.setMentionedCommentsUnreadCount(ReminderService.this.getApplicationContext(), result.mNewMentionComments);
                        }
                    }

                    if (settings.getBoolean("atMeWeiboNotificationToggle", true)) {
                        int tweetsCount = PreferenceStore.getMentionedTweetsUnreadCount(ReminderService.this.getApplicationContext());
                        if (result.mNewMentionTweets > 0 && result.mNewMentionTweets > tweetsCount) {
                            String title = getString(R.string.new_mentioned_tweet_notification_message, result.mNewMentionTweets);
                            PendingIntent pIntent = composePendingIntent("com.galrato.yiweibo.AtAndComment.Type.AtInTweet");
                            addNotification(ReminderService.NEW_MENTION_TWEETS_ID, title, pIntent, R.drawable.ico_notification_at);
                            PreferenceStore.setMentionedTweetsUnreadCount(ReminderService.this.getApplicationContext(), result.mNewMentionTweets);
                        }
                    }

                }
            }.start();
        }

        private PendingIntent composeNewFollowerIntent() {
            Intent intentToLaunch = new Intent(getBaseContext(), PeopleDetailActivity.class);
            // PeopleDetailActivity reads this extra and shows the signed-in user's own page.
            intentToLaunch.putExtra("fromNewFollowerIntent", true);
            return PendingIntent.getActivity(getBaseContext(), 0, intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        private PendingIntent composePendingIntent(String type) {
            Intent intentToLaunch = new Intent(getBaseContext(), AtAndCommentActivity.class);
            intentToLaunch.putExtra("com.galrato.yiweibo.AtAndComment.Type", type);
            intentToLaunch.putExtra("com.galrato.yiweibo.AtAndComment.refresh", true);

            // Put the Intent's own URI into its data, so pending intents of different types stay distinct.
            intentToLaunch.setData(Uri.parse(intentToLaunch.toUri(Intent.URI_INTENT_SCHEME)));

            // All types share request code 0, so only the distinct data keeps one type from
            // overwriting another's extras.
            return PendingIntent.getActivity(getBaseContext(), 0, intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        private void addNotification(int id, String title, PendingIntent pIntent, int iconId) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(getString(R.string.weibo_notification_content))
                    .setContentIntent(pIntent);

            Notification notification = mBuilder.build();
            // The notification alerts once, is cleared when tapped, and flashes the light.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.ledOnMS = 500;
            // The light is on for 500 ms and off for 4000 ms.
            notification.ledOffMS = 4000;
            notification.ledARGB = 0xff00dd00;
            // The vibrate pattern waits 300 ms, then vibrates for 50 ms.
            notification.vibrate = new long[]{300L, 50L};

            mNotificationManager.notify(id, notification);
        }
    };
}
