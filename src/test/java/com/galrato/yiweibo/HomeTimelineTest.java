package com.galrato.yiweibo;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrato.yiweibo.datastructure.Group;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.Utils;
import com.galrato.yiweibo.view.AvatarView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home timeline of MainActivity: its list, groups, refresh, paging, delete, actions, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTimelineTest {

    /**
     * Every MainActivity controller started in a test is kept here, static so that the static
     * helpers can reach it, and the list is emptied by end().
     */
    private static final List<ActivityController<MainActivity>> sStarted =
            new ArrayList<ActivityController<MainActivity>>();

    private Oauth2AccessToken mAlice;
    private Oauth2AccessToken mBob;
    private Oauth2AccessToken mCarol;

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        // A phone starts in touch mode: the list then keeps no selected row that could pull it down.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        // The group statics are cleared so that groups loaded in an earlier test do not appear in
        // this one.
        YiweiboApp.sUserGroup = null;
        YiweiboApp.sSelectedGroupId = -1;
        mAlice = TestSupport.signInApp("alice");
        mBob = TestSupport.token("bob");
        mCarol = TestSupport.token("carol");
        // Alice follows only bob, so carol's posts reach her only through bob's repost or through
        // a group.
        call(l -> new FriendshipsAPI(mAlice).create(uid("bob"), null, l));
    }

    /** The activities end and the statics are reset, so that nothing of this test reaches the next. */
    @After
    public void tearDown() {
        end();
        PreferenceStore.saveUserName(RuntimeEnvironment.getApplication(), "");
        YiweiboApp.sUserGroup = null;
        YiweiboApp.sSelectedGroupId = -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsShowFollowedStatusesNewestFirst() throws Exception {
        // The preference is set before the activity starts, so the activity reads it at startup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("timeline_images_settings", "1").commit();
        File png = File.createTempFile("pic", ".png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Carol is not followed, so this status shows only as the content bob reposts.
        long carols = post(mCarol, "carol's own");
        post(mAlice, "alice says");
        long pictured = new JSONObject(call(l -> new StatusesAPI(mBob).upload("with picture", png.getPath(),
                null, null, l))).getLong("id");
        call(l -> new StatusesAPI(mBob).repost(carols, "bob reposts", false, l));
        call(l -> new CommentsAPI(mAlice).create("nice", pictured, l));

        ListView list = list(start());
        // The expected order is newest first: bob's repost, his picture status, then alice's own.
        // The second row must also be laid out before it is inspected.
        await(() -> texts(list).equals(Arrays.asList("bob reposts", "with picture", "alice says"))
                && rows(list).size() >= 2 && text(rows(list).get(1), R.id.weibo_content).equals("with picture"));
        View repost = rows(list).get(0);
        assertEquals("bob", text(repost, R.id.user_name_id));
        // Reposted content is shown as "@author:text".
        assertEquals("@carol:carol's own", text(repost, R.id.reference_weibo_content));
        assertEquals("刚刚", text(repost, R.id.time_text_id));
        assertEquals("来自 Stand-in", text(repost, R.id.from_text_id));
        View picture = rows(list).get(1);
        // The counts carry a leading space: one comment, the one alice made, and no reposts.
        assertEquals(" 1", text(picture, R.id.tweet_comment_id));
        assertEquals(" 0", text(picture, R.id.tweet_repost_id));
        ImageView image = (ImageView) rows(list).get(1).findViewById(R.id.weibo_image_content);
        // The picture loads asynchronously, and its tag holds a path inside the thumbnail folder.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(image.getTag().toString().contains("/thumbnail/"));
        // The avatar stops using its backup resource once the real image has loaded.
        await(() -> !((AvatarView) rows(list).get(0).findViewById(R.id.user_image_id)).isUsingBackupResource());
    }

    @Test
    public void groupSpinnerShowsGroupTimelineAndNextStartRestoresIt() throws Exception {
        call(l -> new FriendshipsAPI(mAlice).create(uid("carol"), null, l));
        // The group belongs to alice, is named "close" and holds only carol.
        long group = StandInServer.makeGroup("alice", "close", "carol");
        post(mBob, "bob 1");
        post(mCarol, "carol 1");

        MainActivity activity = start();
        ListView list = list(activity);
        Spinner spinner = (Spinner) activity.findViewById(R.id.group_spinner);
        // The spinner holds the all-statuses entry plus "close", and the list holds both followed
        // posts.
        await(() -> spinner.getCount() == 2 && texts(list).size() == 2);
        assertEquals("全部", ((TextView) spinner.getAdapter().getDropDownView(0, null, spinner)).getText());
        assertEquals("close", ((TextView) spinner.getAdapter().getDropDownView(1, null, spinner)).getText());
        spinner.setSelection(1);
        await(() -> texts(list).equals(Arrays.asList("carol 1")));
        // The choice is saved in the default preferences and the groups in the USER_GROUPS file,
        // with "close" second after the all entry.
        await(() -> PreferenceManager.getDefaultSharedPreferences(activity).getLong("selected_group_id", 0) == group);
        await(() -> Utils.<Group>deserializeList(MainActivity.USER_GROUPS) != null);
        assertEquals("close", Utils.<Group>deserializeList(MainActivity.USER_GROUPS).get(1).mName);

        post(mCarol, "carol 2");
        // The new launch restores spinner position 1 from the saved preference, and a refresh
        // loads only that group's timeline.
        MainActivity next = restart();
        assertEquals(1, ((Spinner) next.findViewById(R.id.group_spinner)).getSelectedItemPosition());
        next.findViewById(R.id.kobe_btn).performClick();
        await(() -> texts(list(next)).equals(Arrays.asList("carol 2", "carol 1")));
    }

    @Test
    public void refreshPullOlderPagesAndCachedTimeline() throws Exception {
        // Twenty-two posts are one more than a first page of twenty can hold, so older pages
        // remain.
        for (int i = 0; i < 22; i++) {
            post(mBob, "bob " + i);
        }
        MainActivity activity = start();
        ListView list = list(activity);
        await(() -> texts(list).size() == 20);

        post(mBob, "new 1");
        activity.findViewById(R.id.kobe_btn).performClick();
        await(() -> texts(list).get(0).equals("new 1"));
        post(mBob, "new 2");
        pull(activity);
        // A pull-refresh replaces the list with the newest twenty, so "new 1" no longer adds to
        // the count.
        await(() -> texts(list).get(0).equals("new 2") && texts(list).size() == 20);

        // A row refreshed meanwhile (an avatar that arrives) keeps the list where it was: the scroll is repeated.
        await(() -> {
            // Selecting the last row asks for older statuses. The head is "new 2", "new 1" and bob
            // 21 to bob 4, and the older page adds bob 3 to bob 0, giving 24.
            list.setSelection(19);
            return texts(list).size() == 24;
        });
        // Twenty-four distinct texts show that the boundary status was not added twice.
        assertEquals(24, new HashSet<String>(texts(list)).size());
        assertEquals("bob 0", texts(list).get(23));

        // Only the head is cached: twenty statuses starting with "new 2", without the older page.
        await(() -> cachedTexts().size() == 20 && cachedTexts().get(0).equals("new 2"));
        // After the reset the server has nothing, so the restarted list can come only from the
        // cache.
        StandInServer.reset();
        MainActivity next = restart();
        assertEquals(cachedTexts(), texts(list(next)));
    }

    @Test
    public void emptyTimelineShowsEmptyFooter() throws Exception {
        ListView list = list(start());
        // The only child is the footer's TextView, which carries the empty-list message.
        await(() -> list.getChildCount() == 1 && list.getChildAt(0) instanceof TextView);
        assertEquals("这里什么也没有", ((TextView) list.getChildAt(0)).getText());
    }

    @Test
    public void deleteLinkDeletesOwnStatusAfterConfirmation() throws Exception {
        post(mBob, "bob 1");
        post(mAlice, "alice 1");
        MainActivity activity = start();
        ListView list = list(activity);
        await(() -> rows(list).size() == 2);
        // Alice's own status is row 0; bob's row at 1 hides its delete link.
        assertEquals(View.GONE, rows(list).get(1).findViewById(R.id.delete_tweet_id).getVisibility());

        rows(list).get(0).findViewById(R.id.delete_tweet_id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_weibo_confirm_string), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> texts(list).equals(Arrays.asList("bob 1")));
        // The server confirms that alice's status is gone, not just its row.
        assertEquals(0, new JSONObject(call(l -> new StatusesAPI(mAlice).userTimeline(uid("alice"), 0, 0, 20, 1,
                false, WeiboAPI.FEATURE.ALL, false, l))).getJSONArray("statuses").length());
    }

    @Test
    public void longPressOpensCommentRepostAndShare() throws Exception {
        long original = post(mAlice, "alice orig");
        // Bob reposts alice's status, so row 0 is his repost and row 1 her original.
        long repost = new JSONObject(call(l -> new StatusesAPI(mBob).repost(original, "bob reposts", false, l)))
                .getLong("id");
        MainActivity activity = start();
        ListView list = list(activity);
        await(() -> rows(list).size() == 2);

        Intent comment = action(activity, rows(list).get(0), "评论");
        assertEquals(CreateCommentActivity.class.getName(), comment.getComponent().getClassName());
        // Commenting on or reposting a repost passes the repost's id and "//@bob:" followed by its
        // text as the starting content.
        assertEquals(repost, comment.getLongExtra("com.galrato.yiweibo.CreateComment.TweetID", 0));
        assertEquals("//@bob:bob reposts", comment.getStringExtra("com.galrato.yiweibo.CreateComment.TweetContent"));
        Intent repostIntent = action(activity, rows(list).get(0), "转发");
        assertEquals(CreateRepostActivity.class.getName(), repostIntent.getComponent().getClassName());
        assertEquals(repost, repostIntent.getLongExtra("com.galrato.yiweibo.CreateRepost.TweetID", 0));
        assertEquals("//@bob:bob reposts", repostIntent.getStringExtra("com.galrato.yiweibo.CreateRepost.TweetContent"));
        Intent share = action(activity, rows(list).get(1), "分享");
        // Sharing opens a chooser whose inner intent carries the status text.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("alice orig", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signOutClearsTokenShowsSignInAndClearsCachedLists() throws Exception {
        post(mAlice, "alice 1");
        MainActivity activity = start();
        // The test waits until both cache files exist, so that their removal proves the sign-out
        // cleared them.
        await(() -> Arrays.asList(activity.fileList()).containsAll(Arrays.asList("home_timeline", "user_group")));
        activity.getSlidingMenu().toggle(false);
        assertTrue(activity.getSlidingMenu().isMenuShowing());

        activity.findViewById(R.id.signout_view).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sign_out_confirm_string), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out deletes both cached lists, and the checks that follow find the token invalid,
        // the menu closed and a sign-in dialog showing.
        await(() -> !Arrays.asList(activity.fileList()).contains("home_timeline")
                && !Arrays.asList(activity.fileList()).contains("user_group"));
        assertFalse(PreferenceStore.readAccessToken(activity).isSessionValid());
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(signIn.isShowing());
        assertEquals("Sign in", signIn.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    /**
     * An older page is added below without its boundary status and is not cached, and paging ends there;
     * a fresh head replaces both.
     */
    @Test
    public void olderPageAppendsAndFreshHeadReplacesListAndCache() throws Exception {
        // With twenty-one posts, the head holds bob 20 to bob 1, and the older page adds only bob
        // 0.
        for (int i = 0; i < 21; i++) {
            post(mBob, "bob " + i);
        }
        MainActivity activity = start();
        ListView list = list(activity);
        await(() -> texts(list).size() == 20);
        await(() -> {
            list.setSelection(19);
            return texts(list).size() == 21;
        });
        assertEquals(21, new HashSet<String>(texts(list)).size());
        // At the end, an answer holding only the boundary status changes nothing and asks for nothing more.
        final int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Ten rounds of 50 ms real sleep and 100 ms of looper time give any further page requests
        // the chance to show.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(changes[0] <= 1);
        // Back at the top, where no row asks for an older page: a page answered meanwhile keeps the list
        // where it was, so the scroll is repeated until it holds.
        await(() -> {
            // Scrolling to the top is repeated until it holds, and the cache still has twenty, so
            // the older page was never cached.
            list.setSelection(0);
            return list.getFirstVisiblePosition() == 0 && cachedTexts().size() == 20;
        });

        post(mBob, "new");
        activity.findViewById(R.id.kobe_btn).performClick();
        await(() -> texts(list).get(0).equals("new"));
        // A refresh replaces all twenty-one with the newest twenty, and the cache then matches the
        // list exactly.
        assertEquals(20, texts(list).size());
        await(() -> cachedTexts().equals(texts(list)));
    }

    /** A refresh whose answer holds only the one status shown still ends the refreshing state. */
    @Test
    public void refreshOfOneStatusTimelineEnds() throws Exception {
        post(mAlice, "alice 1");
        MainActivity activity = start();
        await(() -> texts(list(activity)).size() == 1);
        ImageView refresh = (ImageView) activity.findViewById(R.id.kobe_btn);
        refresh.performClick();
        // While refreshing, the button shows an animation; the wait below needs both the animation
        // and the refreshing header to end.
        assertTrue(refresh.getDrawable() instanceof AnimationDrawable);
        await(() -> !(refresh.getDrawable() instanceof AnimationDrawable) && !refreshingHeaderShown(activity));
    }

    private static long post(Oauth2AccessToken token, String text) throws Exception {
        return new JSONObject(call(l -> new StatusesAPI(token).update(text, null, null, l))).getLong("id");
    }

    private static MainActivity start() {
        // setup() creates, starts and resumes the activity, and its controller is kept for end().
        sStarted.add(Robolectric.buildActivity(MainActivity.class).setup());
        return sStarted.get(sStarted.size() - 1).get();
    }

    /** The next start of the app: the activity ends, the statics are read again from what was saved. */
    private static MainActivity restart() {
        end();
        YiweiboApp.sUserGroup = null;
        YiweiboApp.sSelectedGroupId = -1;
        // Rerunning onCreate reloads the statics from what was saved, as a new launch would.
        RuntimeEnvironment.getApplication().onCreate();
        return start();
    }

    private static void end() {
        for (ActivityController<MainActivity> started : sStarted) {
            // Each activity is paused, stopped and destroyed in order before the list is cleared.
            started.pause().stop().destroy();
        }
        sStarted.clear();
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.main_listview);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (ten seconds at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The budget is ten seconds of wall time; each round sleeps 20 ms for background work and
        // moves the looper clock 100 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The texts of the statuses the list holds, top down. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items that are not a Tweet, such as those of header and footer views, are skipped.
            if (list.getAdapter().getItem(i) instanceof Tweet) {
                texts.add(((Tweet) list.getAdapter().getItem(i)).mText);
            }
        }
        return texts;
    }

    private static List<String> cachedTexts() {
        List<String> texts = new ArrayList<String>();
        // A null result, as when nothing is cached, gives an empty list.
        List<Tweet> cached = Utils.deserializeList(MainActivity.HOME_TIMELINE_FILE_NAME);
        for (Tweet tweet : cached == null ? new ArrayList<Tweet>() : cached) {
            texts.add(tweet.mText);
        }
        return texts;
    }

    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children with a user-name view count as status rows, so headers,
            // footers and off-screen statuses are left out.
            if (list.getChildAt(i).findViewById(R.id.user_name_id) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A downward pull on the list, past the distance that starts a refresh. */
    private static void pull(MainActivity activity) {
        View layout = activity.findViewById(R.id.ptr_layout);
        long t = SystemClock.uptimeMillis();
        // The touch goes down at y 100, moves to 200 and then to the layout's full height, and is
        // released there.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, layout.getHeight()}, {MotionEvent.ACTION_UP, layout.getHeight()}};
        for (int[] move : moves) {
            // Every event shares one timestamp and x coordinate of 100, and only the action and y
            // change.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
    }

    /** Long-presses the row and clicks the action mode's item of that title; the activity started. */
    private static Intent action(MainActivity activity, View row, String title) throws InterruptedException {
        assertTrue(row.performLongClick());
        // The menu appears asynchronously. Waiting for it to close before reading the started
        // activity ensures the click was handled.
        await(() -> find(activity.getWindow().getDecorView(), title) != null);
        find(activity.getWindow().getDecorView(), title).performClick();
        await(() -> find(activity.getWindow().getDecorView(), title) == null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The shown action-menu item of that title in the window, or null. */
    private static View find(View view, String title) {
        // Hidden views are skipped, and so are list subtrees, so the search covers only the
        // window's own chrome.
        if (!view.isShown() || view instanceof ListView) {
            return null;
        }
        // Menu items are matched by class simple name and exact title.
        if (view.getClass().getSimpleName().equals("ActionMenuItemView")
                && ((TextView) view).getText().toString().equals(title)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean refreshingHeaderShown(MainActivity activity) {
        // The header text ends in a single ellipsis character, not three dots.
        return hasShownText(activity.getWindow().getDecorView(), "Refreshing\u2026");
    }

    private static boolean hasShownText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasShownText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
