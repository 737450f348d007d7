/*
 * Tests ReminderService, which polls the server for unread counts and posts notifications.
 * runOneRound creates the service, hands it an intent, finds its polling thread through the
 * mUpdateThread field, and waits until that thread has had its reply and gone to a timed sleep, so
 * notifications and stored counts are settled when asserted. Every thread seen is kept in mPollers
 * and stopped after the test. alarmIsArmed fires the next scheduled alarm and checks that it
 * starts ReminderService again.
 */
package com.galrato.yiweibo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galrato.yiweibo.store.PreferenceStore;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.signInApp;
import static com.galrato.yiweibo.TestSupport.token;
import static com.galrato.yiweibo.TestSupport.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every polling thread seen, so stopPolling can end them and runOneRound can recognise a
     * thread it already waited on.
     */
    private final List<Thread> mPollers = new ArrayList<Thread>();
    private Oauth2AccessToken mAlice;
    private Oauth2AccessToken mBob;

    @Before
    public void setUp() throws Exception {
        // Polling from an earlier test is stopped before the server reset, so it does not run
        // against the fresh server.
        TestSupport.stopReminderPolling();
        StandInServer.reset();
        mBob = token("bob");
    }

    @After
    public void stopPolling() throws InterruptedException {
        for (Thread poller : mPollers) {
            // Interrupt and a 100 ms join are repeated until the thread has ended.
            while (poller.isAlive()) {
                poller.interrupt();
                poller.join(100);
            }
        }
    }

    /** Starts the service on the intent; its polling thread, once it has had its reply and sleeps. */
    private Thread runOneRound(Intent intent) throws Exception {
        ReminderService service = Robolectric.buildService(ReminderService.class, intent).create().get();
        // create() runs only onCreate, so the intent is handed to onHandleIntent directly.
        service.onHandleIntent(intent);
        Field field = ReminderService.class.getDeclaredField("mUpdateThread");
        field.setAccessible(true);
        Thread poller = (Thread) field.get(service);
        // A missing or finished thread gives null; a live thread already seen is returned without
        // waiting again.
        if (poller == null || !poller.isAlive() || mPollers.contains(poller)) {
            return poller != null && poller.isAlive() ? poller : null;
        }
        mPollers.add(poller);
        long end = System.currentTimeMillis() + 10000;
        // WAITING means the thread is blocked on its request; if it never gets there within 10 s
        // the test fails with "no request".
        while (poller.getState() != Thread.State.WAITING) {
            assertTrue("no request", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // The main looper is idled while waiting, so work the reply posts there can run before the
        // thread sleeps until its next round.
        idleUntil(() -> poller.getState() == Thread.State.TIMED_WAITING);
        return poller;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String title(int id) {
        Notification n = notifications().getNotification(id);
        // Gives null when no notification with that id has been posted.
        return n == null ? null : shadowOf(n).getContentTitle().toString();
    }

    private Intent opened(int id) {
        // The screen a notification opens is the intent saved in its PendingIntent.
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }

    private long post(Oauth2AccessToken who, String text) throws Exception {
        return new JSONObject(call(l -> new StatusesAPI(who).update(text, null, null, l))).getLong("id");
    }

    private void comment(Oauth2AccessToken who, String text, long status) throws Exception {
        call(l -> new CommentsAPI(who).create(text, status, l));
    }

    /** The alarm starts the service again through its action. */
    private void alarmIsArmed() throws Exception {
        shadowOf(mApp).clearStartedServices();
        // Firing the next scheduled alarm's PendingIntent records the service it starts.
        shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        Intent next = shadowOf(mApp).getNextStartedService();
        // The intent is resolved through the package manager, so an intent naming only an action
        // still has to reach ReminderService.
        assertEquals(ReminderService.class.getName(), mApp.getPackageManager().resolveService(next, 0)
                .serviceInfo.name);
    }

    @Test
    public void startedAfterSignInItNotifiesEachKindOpeningItsScreenAndArmsItsAlarm() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.custom).getRootView().findFocus()).setText("alice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the started intent; only a start naming a component is
        // accepted.
        idleUntil(() -> (started[0] = shadowOf(mApp).getNextStartedService()) != null
                && started[0].getComponent() != null);
        mAlice = token("alice");
        // One follow, one comment on alice's post, one mention in a status and one mention in a
        // comment give each notification kind a count of one.
        call(l -> new FriendshipsAPI(mBob).create(uid("alice"), null, l));
        comment(mBob, "nice", post(mAlice, "mine"));
        post(mBob, "hi @alice");
        comment(mBob, "see @alice", post(mBob, "bob's"));

        runOneRound(started[0]);
        idleUntil(() -> title(ReminderService.NEW_MENTION_TWEETS_ID) != null);
        assertEquals("1位新粉丝", title(ReminderService.NEW_FOLLOWERS_ID));
        // The follower notification opens its page with the new-follower flag set.
        assertTrue(opened(ReminderService.NEW_FOLLOWERS_ID).getBooleanExtra("fromNewFollowerIntent", false));
        String[] types = {"Comment", "AtInTweet", "AtInComment"};
        int[] ids = {ReminderService.NEW_COMMENTS_ID, ReminderService.NEW_MENTION_TWEETS_ID,
                ReminderService.NEW_MENTION_COMMENTS_ID};
        // Each of the other three kinds opens AtAndCommentActivity with a type extra made of the
        // extra's key plus the kind name.
        for (int i = 0; i < 3; i++) {
            assertEquals(AtAndCommentActivity.class.getName(), opened(ids[i]).getComponent().getClassName());
            assertEquals("com.galrato.yiweibo.AtAndComment.Type." + types[i],
                    opened(ids[i]).getStringExtra("com.galrato.yiweibo.AtAndComment.Type"));
        }
        assertEquals("1条新评论", title(ReminderService.NEW_COMMENTS_ID));
        // The unread comment count is stored as well as notified.
        assertEquals(1, PreferenceStore.getToMeCommentsUnreadCount(mApp));
        alarmIsArmed();

        AtAndCommentActivity activity = Robolectric.buildActivity(AtAndCommentActivity.class,
                opened(ReminderService.NEW_COMMENTS_ID)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.at_and_comment_listview);
        idleUntil(() -> list.getAdapter().getCount() > 1);
        // The page opened from the comments notification shows the new comment first.
        assertEquals("nice", ((com.galrato.yiweibo.datastructure.Comment) list.getAdapter().getItem(0)).mText);
    }

    @Test
    public void notifiesOnlyCountsAboveTheStoredOnesWithTheirToggleOn() throws Exception {
        mAlice = signInApp("alice");
        // With the main toggle off no polling thread is started, yet the alarm is still armed.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("notificationToggle", false)
                .putBoolean("atMeCommentNotificationToggle", false).commit();
        Intent alarm = new Intent("com.galrato.yiweibo.REMINDER");
        assertNull(runOneRound(alarm));
        alarmIsArmed();

        // The main toggle comes back on while notifications for mentions in comments stay off.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("notificationToggle", true).commit();
        call(l -> new FriendshipsAPI(mBob).create(uid("alice"), null, l));
        // The stored follower count equals the server's one, so no follower notification is
        // expected.
        PreferenceStore.setNewFollowersCount(mApp, 1);
        long mine = post(mAlice, "mine");
        comment(mBob, "one", mine);
        comment(mBob, "two", mine);
        // "see @alice" is a comment on her post too, so the server has 3 comments against a stored
        // 1, and both notification and store show 3.
        PreferenceStore.setToMeCommentsUnreadCount(mApp, 1);
        comment(mBob, "see @alice", mine);
        post(mBob, "hi @alice");
        runOneRound(alarm);
        idleUntil(() -> title(ReminderService.NEW_MENTION_TWEETS_ID) != null);
        assertNull(title(ReminderService.NEW_FOLLOWERS_ID));
        assertEquals("3条新评论", title(ReminderService.NEW_COMMENTS_ID));
        assertEquals(3, PreferenceStore.getToMeCommentsUnreadCount(mApp));
        assertNull(title(ReminderService.NEW_MENTION_COMMENTS_ID));
        // Its toggle is off, so the mention in a comment is neither notified nor stored.
        assertEquals(0, PreferenceStore.getMentionedCommentsUnreadCount(mApp));
    }

    @Test
    public void pollingGoesOnAfterAnErrorReply() throws Exception {
        signInApp("alice");
        // Resetting after sign-in drops alice's account from the server, so the poll gets an error
        // reply.
        StandInServer.reset();
        assertTrue(runOneRound(new Intent("com.galrato.yiweibo.REMINDER")).isAlive());
    }

    @Test
    public void aSecondAlarmStartsNoSecondPollingThread() throws Exception {
        signInApp("alice");
        Intent alarm = new Intent("com.galrato.yiweibo.REMINDER");
        Thread first = runOneRound(alarm);
        // The second alarm finds the live thread already polling and adds no other.
        assertSame(first, runOneRound(alarm));
    }
}
