/*
 * Robolectric tests of the comments and mentions screen. Each test signs alice in, has bob post or
 * comment through the Weibo SDK APIs, then opens AtAndCommentActivity and waits for the rows it
 * loads in the background. They cover the three lists opened from the sliding menu and their
 * unread counters, switching lists with the chooser, pull-to-refresh and the footer that loads
 * older items, the list cache on disk, and what tapping a row opens.
 */
package com.galrato.yiweibo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.controller.RemindAPI;
import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.util.Utils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.signInApp;
import static com.galrato.yiweibo.TestSupport.token;
import static com.galrato.yiweibo.TestSupport.uid;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtAndCommentActivityTest {
    /**
     * The extra key the activity reads; its value is this key with the list's suffix appended.
     */
    private static final String TYPE = "com.galrato.yiweibo.AtAndComment.Type";
    private Oauth2AccessToken mAlice;
    private Oauth2AccessToken mBob;

    @Before
    public void setUp() throws Exception {
        // Reset first, because the tests assert exact row counts and unread counters.
        StandInServer.reset();
        // alice is the signed-in app user; bob only has a token, which is used to create content
        // that reaches alice.
        mAlice = signInApp("alice");
        mBob = token("bob");
    }

    private long post(Oauth2AccessToken who, String text) throws Exception {
        // Returns the new status id from the server's JSON reply, so it can be commented on later.
        return new JSONObject(call(l -> new StatusesAPI(who).update(text, null, null, l))).getLong("id");
    }

    private void comment(Oauth2AccessToken who, String text, long status) throws Exception {
        call(l -> new CommentsAPI(who).create(text, status, l));
    }

    private int unread(String counter) {
        try {
            // A checked failure becomes an AssertionError so that this method can be called inside
            // idleUntil's lambda.
            return new JSONObject(call(l -> new RemindAPI(mAlice).unreadCount(uid("alice"), l))).getInt(counter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ActivityController<AtAndCommentActivity> open(String type) {
        // For example, "Comment" gives com.galrato.yiweibo.AtAndComment.Type.Comment.
        Intent intent = new Intent().putExtra(TYPE, TYPE + "." + type);
        return Robolectric.buildActivity(AtAndCommentActivity.class, intent).setup();
    }

    private static ListView list(AtAndCommentActivity activity) {
        return (ListView) activity.findViewById(R.id.at_and_comment_listview);
    }

    private static ListAdapter rows(AtAndCommentActivity activity) {
        // The ListView's adapter wraps the rows with header and footer views, so rows are counted
        // on the wrapped adapter.
        return ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    private static void awaitRows(AtAndCommentActivity activity, int count) throws InterruptedException {
        // Rows arrive after a background load, so the test waits for the count instead of checking
        // at once.
        idleUntil(() -> rows(activity).getCount() == count);
    }

    /** The text the list shows in its row at that position. */
    private static String text(AtAndCommentActivity activity, int position) {
        View row = rows(activity).getView(position, null, list(activity));
        return ((TextView) row.findViewById(R.id.weibo_content)).getText().toString();
    }

    @Test
    public void slidingMenuEntriesOpenTheListsAndResetTheirCounters() throws Exception {
        // One item for each list: a comment on alice's status, a status that mentions her, and a
        // comment that mentions her on bob's status.
        comment(mBob, "nice", post(mAlice, "mine"));
        post(mBob, "hi @alice");
        comment(mBob, "see @alice", post(mBob, "bob's"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] entries = {R.id.comment_view, R.id.mentioned_view, R.id.mentioned_comment_view};
        String[] texts = {"nice", "hi @alice", "see @alice"};
        // Counter names in the server's unread reply, in the same order as the menu entries and
        // texts.
        String[] counters = {"cmt", "mention_status", "mention_cmt"};
        for (int i = 0; i < 3; i++) {
            assertEquals(1, unread(counters[i]));
            main.findViewById(entries[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            AtAndCommentActivity activity = Robolectric.buildActivity(AtAndCommentActivity.class, intent)
                    .setup().get();
            awaitRows(activity, 1);
            assertEquals(texts[i], text(activity, 0));
            String counter = counters[i];
            // Opening the list must bring its counter back to 0; the counter is polled because it
            // may change after the rows appear.
            idleUntil(() -> unread(counter) == 0);
        }
    }

    @Test
    public void chooserSwitchesBetweenTheLists() throws Exception {
        comment(mBob, "nice", post(mAlice, "mine"));
        post(mBob, "hi @alice");
        AtAndCommentActivity activity = open("Comment").get();
        awaitRows(activity, 1);
        TextView chooser = (TextView) activity.findViewById(R.id.at_and_comment_chooser);
        // Opened with the Comment type, the chooser shows that list's label; picking a dialog item
        // changes the label.
        assertEquals("收到的评论", chooser.getText().toString());
        chooser.performClick();
        // Item 1 of the chooser dialog selects the list of statuses that mention alice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("提到我的微博", chooser.getText().toString());
        awaitRows(activity, 1);
        assertEquals("hi @alice", text(activity, 0));
        chooser.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Asserted without waiting, so the comments must show as soon as item 0 is picked.
        assertEquals("nice", text(activity, 0));
    }

    @Test
    public void pullLoadsNewestAndFooterLoadsOlder() throws Exception {
        long mine = post(mAlice, "mine");
        // 21 comments, one more than the first page of 20, so the footer has an older comment to
        // load.
        for (int i = 1; i <= 21; i++) {
            comment(mBob, "c" + i, mine);
        }
        // as on a phone, whose screen is touched
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        AtAndCommentActivity activity = open("Comment").get();
        awaitRows(activity, 20);
        // Newest first: c21 heads the list.
        assertEquals("c21", text(activity, 0));

        comment(mBob, "latest", mine);
        View layout = activity.findViewById(R.id.ptr_layout);
        float x = layout.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // A downward drag from 5 px to the layout's full height, long enough to start a
        // pull-to-refresh.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        float[] ys = {5, 60, layout.getHeight(), layout.getHeight()};
        for (int i = 0; i < actions.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], x, ys[i], 0));
        }
        // The refresh puts the comment made after the first load at the top.
        idleUntil(() -> "latest".equals(((Comment) rows(activity).getItem(0)).mText));

        ListView list = list(activity);
        // Position 20 in the ListView's own adapter is clicked to load older comments; afterwards
        // all 22 comments are shown, with c1 last.
        list.getAdapter().getView(20, null, list).performClick();
        awaitRows(activity, 22);
        assertEquals("c1", text(activity, 21));
    }

    @Test
    public void listIsCachedAndShownFromItsFileAtTheNextOpening() throws Exception {
        long mine = post(mAlice, "mine");
        comment(mBob, "first", mine);
        ActivityController<AtAndCommentActivity> first = open("Comment");
        awaitRows(first.get(), 1);
        // Waits until the list has been written to its file, so destroying the activity cannot
        // happen before the save.
        idleUntil(() -> Utils.deserializeList(AtAndCommentActivity.TO_ME_COMMENTS_FILE_NAME) != null);
        first.pause().stop().destroy();

        comment(mBob, "second", mine);
        AtAndCommentActivity again = open("Comment").get();
        // Checked without waiting: the reopened list shows the cached first comment, not the
        // second one, which exists only on the server.
        assertEquals(1, rows(again).getCount());
        assertEquals("first", text(again, 0));
    }

    @Test
    public void tappingACommentOffersReplyAndItsStatusTappingAStatusOpensIt() throws Exception {
        long mine = post(mAlice, "mine");
        comment(mBob, "nice", mine);
        AtAndCommentActivity activity = open("Comment").get();
        awaitRows(activity, 1);
        View row = rows(activity).getView(0, null, list(activity));
        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reply_comment).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateCommentToCommentActivity.class.getName(), reply.getComponent().getClassName());
        // The reply targets the status that was commented on, and its text quotes the comment in
        // the //@bob:nice form.
        assertEquals(mine, reply.getLongExtra("com.galrato.yiweibo.CreateComment.TweetID", -1));
        assertEquals("//@bob:nice", reply.getStringExtra("com.galrato.yiweibo.CreateComment.TweetContent"));
        // The same row is tapped again to take the dialog's other choice.
        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.open_weibo).performClick();
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals(TweetActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(mine, ((Tweet) status.getSerializableExtra("tweet")).mId);

        long hi = post(mBob, "hi @alice");
        AtAndCommentActivity mentions = open("AtInTweet").get();
        awaitRows(mentions, 1);
        // A mention row opens its status directly, without a dialog.
        rows(mentions).getView(0, null, list(mentions)).performClick();
        status = shadowOf(mentions).getNextStartedActivity();
        assertEquals(hi, ((Tweet) status.getSerializableExtra("tweet")).mId);
    }
}
