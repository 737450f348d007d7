package com.galrato.yiweibo;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.FriendshipsAPI;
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

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.runSendService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentRepostTest {
    private Oauth2AccessToken mAlice;
    private Oauth2AccessToken mBob;
    private long mStatusId;

    @Before
    public void setUp() throws Exception {
        // The server and the draft store start empty, so that no earlier draft is sent along with
        // this test's own.
        StandInServer.reset();
        ContentToSendDataStore.getInstance().cleanAll();
        mAlice = TestSupport.signInApp("alice");
        mBob = TestSupport.token("bob");
        // Every comment and repost in these tests targets this status of bob's.
        mStatusId = new JSONObject(call(l -> new StatusesAPI(mBob).update("from bob", null, null, l))).getLong("id");
        // Alice follows bob, so his status appears in her home timeline, where the editor buttons
        // are.
        call(l -> new FriendshipsAPI(mAlice).create(TestSupport.uid("bob"), null, l));
    }

    @Test
    public void commentAloneOrWithRepost() throws Exception {
        // The same intent starts two editors: the first only comments, and the second, with the
        // checkbox set, also reposts.
        Intent started = clickInHomeTimeline(R.id.tweet_comment_id);
        send(Robolectric.buildActivity(CreateCommentActivity.class, started).setup().get(), "ok", false);
        send(Robolectric.buildActivity(CreateCommentActivity.class, started).setup().get(), "nice", true);
        // Comments come newest first, so "nice" precedes "ok".
        assertEquals("[\"nice\",\"ok\"]", texts(comments()));
        // Only the second send reposted, so its text tops alice's timeline with bob's status as
        // the retweeted one.
        JSONObject repost = homeTimeline().getJSONObject(0);
        assertEquals("nice", repost.getString("text"));
        assertEquals(mStatusId, repost.getJSONObject("retweeted_status").getLong("id"));
    }

    @Test
    public void repostSendsDefaultTextAndComments() throws Exception {
        Intent started = clickInHomeTimeline(R.id.tweet_repost_id);
        CreateRepostActivity editor = Robolectric.buildActivity(CreateRepostActivity.class, started).setup().get();
        // An empty text with the checkbox set sends the editor's default repost text both as the
        // repost and as a comment.
        send(editor, "", true);
        String text = editor.getString(R.string.default_repost_content);
        assertEquals(text, homeTimeline().getJSONObject(0).getString("text"));
        assertEquals("[\"" + text + "\"]", texts(comments()));
    }

    @Test
    public void replyToCommentAloneOrWithRepost() throws Exception {
        Oauth2AccessToken carol = TestSupport.token("carol");
        call(l -> new CommentsAPI(carol).create("hello", mStatusId, l));
        TweetActivity page = Robolectric.buildActivity(TweetActivity.class,
                new Intent().putExtra("tweetId", mStatusId)).setup().get();
        // The wrapped adapter leaves out header and footer rows, so a count above zero means
        // carol's comment has loaded.
        idleUntil(() -> page.findViewById(R.id.tweet_page_main_listview) != null && wrapped(
                (ListView) page.findViewById(R.id.tweet_page_main_listview)).getCount() > 0);
        ListView list = (ListView) page.findViewById(R.id.tweet_page_main_listview);
        // The first position after the headers holds carol's "hello", and clicking it opens the
        // reply editor.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(CreateCommentToCommentActivity.class.getName(), started.getComponent().getClassName());

        send(Robolectric.buildActivity(CreateCommentToCommentActivity.class, started).setup().get(), "yes", false);
        JSONObject reply = comments().getJSONObject(0);
        assertEquals("yes", reply.getString("text"));
        assertEquals("hello", reply.getJSONObject("reply_comment").getString("text"));
        send(Robolectric.buildActivity(CreateCommentToCommentActivity.class, started).setup().get(), "too", true);
        // With the checkbox set, both the repost and the comment carry the reply followed by
        // "//@carol:" and the replied comment's text.
        assertEquals("too//@carol:hello", homeTimeline().getJSONObject(0).getString("text"));
        assertEquals("too//@carol:hello", comments().getJSONObject(0).getString("text"));
    }

    /** Opens the home timeline and clicks that button of bob's status; the editor it starts. */
    private static Intent clickInHomeTimeline(int button) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.main_listview);
        idleUntil(() -> wrapped(list).getCount() > 0);
        // getView builds a fresh row for bob's status, which sits just past the headers, and its
        // button starts the editor without the row being laid out.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static ListAdapter wrapped(ListView list) {
        // The cast relies on the list having header or footer views, so that its adapter is a
        // HeaderViewListAdapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static void send(CreateSthActivity editor, String text, boolean alsoTheOther) throws Exception {
        ((TextView) editor.findViewById(R.id.edittext_id)).setText(text);
        ((CheckBox) editor.findViewById(R.id.create_checkbox)).setChecked(alsoTheOther);
        editor.findViewById(R.id.send_btn).performClick();
        // Sending is completed here, before any caller reads the server back.
        runSendService();
    }

    private JSONArray comments() throws Exception {
        // Alice reads the comments on bob's status.
        return new JSONObject(call(l -> new CommentsAPI(mAlice).show(mStatusId, 0, 0, 20, 1,
                WeiboAPI.AUTHOR_FILTER.ALL, l))).getJSONArray("comments");
    }

    private JSONArray homeTimeline() throws Exception {
        return new JSONObject(call(l -> new StatusesAPI(mAlice).friendsTimeline(0, 0, 20, 1, false,
                WeiboAPI.FEATURE.ALL, false, l))).getJSONArray("statuses");
    }

    private static String texts(JSONArray entries) throws Exception {
        // The texts are collected into a JSON array so that a whole ordered list compares as one
        // string, such as ["nice","ok"].
        JSONArray texts = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            texts.put(entries.getJSONObject(i).getString("text"));
        }
        return texts.toString();
    }
}
