/*
 * Tests the draft box. ContentToSendDataStore keeps unsent tweets, reposts, comments and replies
 * to comments. DraftboxActivity, reached from the settings screen, lists the drafts, deletes them,
 * and reopens each one in its Restore editor. SendService sends one draft by id, or every draft of
 * a type when given -1, and keeps a draft whose send fails. queueOneOfEachType fills the store
 * with five drafts in the order the box lists them. Their targets are bob's status and his comment
 * on it, made in setUp, and alice is signed in to send them.
 */
package com.galrato.yiweibo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.datastructure.dao.CommentDao;
import com.galrato.yiweibo.datastructure.dao.RepostDao;
import com.galrato.yiweibo.datastructure.dao.TweetToSendDao;
import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.runSendService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DraftboxTest {
    /**
     * The store is a shared singleton, so setUp empties it before each test.
     */
    private final ContentToSendDataStore mStore = ContentToSendDataStore.getInstance();
    private Oauth2AccessToken mAlice;
    private long mStatusId;
    private long mCommentId;
    /**
     * The picture lives in the app's cache folder and is written by queueOneOfEachType.
     */
    private final String mPicture = RuntimeEnvironment.getApplication().getCacheDir() + "/draft.png";

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        mStore.cleanAll();
        mAlice = TestSupport.signInApp("alice");
        Oauth2AccessToken bob = TestSupport.token("bob");
        mStatusId = new JSONObject(call(l -> new StatusesAPI(bob).update("from bob", null, null, l))).getLong("id");
        mCommentId = new JSONObject(call(l -> new CommentsAPI(bob).create("first", mStatusId, l))).getLong("id");
    }

    @Test
    public void draftsAreListedReopenedDeletedAndSent() throws Exception {
        queueOneOfEachType();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onPreferenceTreeClick(null, settings.findPreference("enterDraftBox"));
        Intent entered = shadowOf(settings).getNextStartedActivity();
        assertEquals(DraftboxActivity.class.getName(), entered.getComponent().getClassName());
        DraftboxActivity box = Robolectric.buildActivity(DraftboxActivity.class, entered).setup().get();
        ListView list = (ListView) box.findViewById(R.id.draftbox_listview);
        // Rows follow the order in which the drafts were queued, and the two comments and the
        // reply share one type label.
        String[] types = {"微博", "转发", "评论", "评论", "评论"};
        String[] texts = {"tweet", "repost", "comment", "reply", "extra"};
        for (int i = 0; i < types.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(types[i], ((TextView) row.findViewById(R.id.draft_item_type)).getText().toString());
            assertEquals(texts[i], ((TextView) row.findViewById(R.id.draftbox_item_content)).getText().toString());
        }
        // Deleting the third row, "comment", removes it from both the list and the store, which
        // takes the count from five to four.
        list.getAdapter().getView(2, null, list).findViewById(R.id.draftbox_item_delete_btn).performClick();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(4, mStore.getItemsCount());

        // One editor per remaining row, in list order: the "reply" draft is a plain comment, while
        // "extra" is a reply to a comment.
        List<Class<? extends CreateSthActivity>> editors = Arrays.asList(RestoreCreateTweetActivity.class,
                RestoreCreateRepostActivity.class, RestoreCreateCommentActivity.class,
                RestoreCreateCommentToCommentActivity.class);
        for (int i = 0; i < editors.size(); i++) {
            // A reopened draft leaves the list, so the next one is first.
            list.performItemClick(null, 0, 0);
            Intent started = shadowOf(box).getNextStartedActivity();
            assertEquals(editors.get(i).getName(), started.getComponent().getClassName());
            CreateSthActivity editor = Robolectric.buildActivity(editors.get(i), started).setup().get();
            assertEquals(new String[] {"tweet", "repost", "reply", "extra"}[i],
                    ((TextView) editor.findViewById(R.id.edittext_id)).getText().toString());
            // The restored tweet shows its create_sth_container, and the repost draft, saved with
            // "true", comes back with its checkbox checked.
            if (i == 0) {
                assertEquals(View.VISIBLE, editor.findViewById(R.id.create_sth_container).getVisibility());
            } else if (i == 1) {
                assertTrue(((CheckBox) editor.findViewById(R.id.create_checkbox)).isChecked());
            }
            editor.findViewById(R.id.send_btn).performClick();
            runSendService();
        }
        // Alice's timeline is newest first: the repost, which was sent second, comes before the
        // tweet.
        JSONArray statuses = new JSONObject(call(l -> new StatusesAPI(mAlice).userTimeline(TestSupport.uid("alice"),
                0, 0, 20, 1, false, WeiboAPI.FEATURE.ALL, false, l))).getJSONArray("statuses");
        assertEquals("repost", statuses.getJSONObject(0).getString("text"));
        assertEquals(mStatusId, statuses.getJSONObject(0).getJSONObject("retweeted_status").getLong("id"));
        assertEquals("tweet", statuses.getJSONObject(1).getString("text"));
        // The tweet keeps the longitude it was queued with, and original_pic shows that its
        // picture was uploaded.
        assertEquals("116.397", statuses.getJSONObject(1).getJSONObject("geo").getString("longitude"));
        assertTrue(statuses.getJSONObject(1).has("original_pic"));
        JSONArray comments = new JSONObject(call(l -> new CommentsAPI(mAlice).show(mStatusId, 0, 0, 20, 1,
                WeiboAPI.AUTHOR_FILTER.ALL, l))).getJSONArray("comments");
        // Comments come newest first: the reply to bob's comment, then "reply", then "repost",
        // which its leave-comment flag also posted as a comment. The deleted "comment" draft never
        // appears.
        assertEquals("extra", comments.getJSONObject(0).getString("text"));
        assertEquals(mCommentId, comments.getJSONObject(0).getJSONObject("reply_comment").getLong("id"));
        assertEquals("reply", comments.getJSONObject(1).getString("text"));
        assertEquals("repost", comments.getJSONObject(2).getString("text"));
    }

    @Test
    public void storeKeepsEachTypeUntilRemoved() throws Exception {
        queueOneOfEachType();
        TweetToSendDao tweet = mStore.getTweets().get(0);
        // The getters return the strings exactly as queued, the coordinates included.
        assertEquals("tweet 39.909 116.397 " + mPicture, tweet.getContent() + " " + tweet.getLat() + " " + tweet.getLng()
                + " " + tweet.getPicPath());
        RepostDao repost = mStore.getReposts().get(0);
        assertEquals("repost " + mStatusId + " true", repost.getContent() + " " + repost.getTweetId() + " "
                + repost.getLeaveComment());
        // Index 0 holds "comment" and index 1 holds "reply", in the order they were added.
        CommentDao comment = mStore.getComments().get(1);
        assertEquals("reply " + mStatusId, comment.getContent() + " " + comment.getTweetId());
        CommentDao reply = mStore.getReplyComments().get(0);
        assertEquals("extra " + mStatusId + " " + mCommentId, reply.getContent() + " " + reply.getTweetId() + " "
                + reply.getCommentId());
        assertEquals(5, mStore.getItemsCount());
        // A single id removes the repost; the other four drafts stay.
        mStore.removeItem(repost.getId());
        assertEquals(0, mStore.getReposts().size());
        assertEquals(4, mStore.getItemsCount());
        mStore.cleanAll();
        assertEquals(0, mStore.getItemsCount());
    }

    @Test
    public void serviceSendsOneDraftOrAllOfAType() throws Exception {
        // addTweet returns the new draft's id, and location and picture may be null.
        long first = mStore.addTweet("first", null, null, null);
        long second = mStore.addTweet("second", null, null, null);
        mStore.addComment("comment", Long.toString(mStatusId));
        // Type 0 with an id sends just that draft, so only "first" is left.
        startSendService(0, second);
        idleUntil(() -> mStore.getTweets().size() == 1);
        assertEquals(first, mStore.getTweets().get(0).getId());
        // An id of -1 sends every tweet draft, while the comment, being of another type, stays.
        startSendService(0, -1);
        idleUntil(() -> mStore.getTweets().isEmpty());
        assertEquals(1, mStore.getComments().size());
    }

    @Test
    public void failedSendsKeepTheirDrafts() throws Exception {
        queueOneOfEachType();
        final List<String> results = new ArrayList<String>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra(SendService.SEND_RESULT));
            }
        }, new IntentFilter(SendService.SEND_RESULT_BROADCAST));
        // The reset comes after the drafts are queued, and the test expects every send to fail.
        StandInServer.reset();
        // Types 0 to 3, each with -1, cover all five drafts: one tweet, one repost, two comments
        // and one reply, so five results are broadcast.
        for (int type = 0; type < 4; type++) {
            startSendService(type, -1);
        }
        idleUntil(() -> results.size() == 5);
        // Sorting makes the check independent of the order in which the results arrive.
        Collections.sort(results);
        assertEquals("[发送失败, 评论失败, 评论失败, 评论失败, 转发失败]", results.toString());
        // All five failed drafts are still stored.
        assertEquals(5, mStore.getItemsCount());
    }

    /** A tweet, a repost, two comments and a reply to a comment, in the draft box's order. */
    private void queueOneOfEachType() throws Exception {
        // A real 40×30 PNG is written so that the tweet draft has a picture file to upload.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(mPicture));
        mStore.addTweet("tweet", "39.909", "116.397", mPicture);
        mStore.addRepost("repost", Long.toString(mStatusId), "true");
        mStore.addComment("comment", Long.toString(mStatusId));
        mStore.addComment("reply", Long.toString(mStatusId));
        mStore.addReplyComment("extra", Long.toString(mStatusId), Long.toString(mCommentId));
    }

    private static void startSendService(int type, long id) {
        // The extras select the draft type and the draft id.
        Robolectric.buildService(SendService.class, new Intent(RuntimeEnvironment.getApplication(), SendService.class)
                .putExtra("action_type", type).putExtra("_id", id)).create().startCommand(0, 1);
    }
}
