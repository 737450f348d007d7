/*
 * Robolectric tests drive PeopleDetailActivity against StandInServer, whose state each test seeds
 * through the SDK API classes via TestSupport.call before the page is opened. open builds the
 * activity, advances the main looper past the delayed profile request, and waits until the list
 * has gained its header or the page is finishing. header, list, text and icon then read the
 * rendered header views. Tab tests switch through the header buttons with a pause for the slider,
 * and page with loadMore until the footer disappears. setUp resets the server, so every test
 * starts with only alice, the signed-in viewer, and bob.
 */
package com.galrato.yiweibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.controller.RemindAPI;
import com.galrato.yiweibo.datastructure.Tweet;
import com.galrato.yiweibo.datastructure.User;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.IntentUtils;
import com.galrato.yiweibo.view.AvatarView;
import com.galrato.yiweibo.view.PeopleDetailView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.token;
import static com.galrato.yiweibo.TestSupport.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeopleDetailActivityTest {
    /**
     * The app's signed-in user, whose follow state toward the shown profile decides the follow
     * icon.
     */
    private Oauth2AccessToken mAlice;
    /**
     * Bob's token, used to seed his statuses and follows and to read the server from his side.
     */
    private Oauth2AccessToken mBob;

    @Before
    public void setUp() throws Exception {
        // Clearing the server first keeps posts and follows of earlier tests out of the counts
        // asserted below.
        StandInServer.reset();
        mAlice = TestSupport.signInApp("alice");
        mBob = token("bob");
    }

    @Test
    public void avatarTapOpensProfileWithItsFields() throws Exception {
        // Each profile field is seeded so it can be compared one for one with the header text.
        StandInServer.setProfile("bob", "location", "北京 东城区");
        StandInServer.setProfile("bob", "gender", "m");
        StandInServer.setProfile("bob", "description", "I write");
        StandInServer.setProfile("bob", "verified_reason", "Writer");
        // Alice follows bob and bob posts once, so bob's status reaches alice's home list with one
        // tweet, no followings and one follower.
        call(l -> new FriendshipsAPI(mAlice).create(uid("bob"), null, l));
        call(l -> new StatusesAPI(mBob).update("hello", null, null, l));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = (ListView) main.findViewById(R.id.main_listview);
        // The home list loads in the background; the avatar only exists once the first row is
        // bound.
        idleUntil(() -> home.findViewById(R.id.user_image_id) != null);
        home.findViewById(R.id.user_image_id).performClick();

        // The intent MainActivity actually started is opened, so the extras passed by the avatar
        // tap are what gets tested.
        Activity page = open(shadowOf(main).getNextStartedActivity());
        View header = header(page);
        assertEquals("bob", text(header, R.id.user_name_id));
        assertEquals("北京 东城区", text(header, R.id.user_location_id));
        // The gender code "m" is shown as its display word, not as the raw code.
        assertEquals("男", text(header, R.id.user_gender_id));
        assertEquals("I write", text(header, R.id.user_description_text));
        assertEquals("Writer", text(header, R.id.user_verification_text));
        assertEquals("1", text(header, R.id.tweet_count_id));
        assertEquals("0", text(header, R.id.following_count_id));
        assertEquals("1", text(header, R.id.follower_count_id));
        // Alice follows bob but bob does not follow back, so the one-way icon is shown.
        assertEquals(R.drawable.img_following, icon(header));
        ImageView avatar = ((AvatarView) header.findViewById(R.id.user_image_id)).getAvatarImageView();
        // With gender "m" the avatar begins as the male drawable; a different resource id means
        // the real picture has loaded.
        idleUntil(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.male);
    }

    @Test
    public void mentionLinkOpensProfileByName() throws Exception {
        call(l -> new StatusesAPI(mBob).update("hi @carol", null, null, l));
        // Carol is created only after the mention is posted, so posting needs no such user to
        // exist.
        token("carol");
        Activity bobPage = open(profile(uid("bob")));
        ListView list = list(bobPage);
        idleUntil(() -> list.findViewById(R.id.weibo_content) != null);
        TextView content = (TextView) list.findViewById(R.id.weibo_content);
        Spanned text = (Spanned) content.getText();
        // The first clickable span in "hi @carol" is the mention, and its click starts a page by
        // name.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);

        Intent byName = shadowOf(bobPage).getNextStartedActivity();
        // The intent carries the name instead of an id, so the page has to resolve carol by
        // USER_NAME.
        assertEquals("carol", byName.getStringExtra(IntentUtils.USER_NAME));
        Activity page = open(byName);
        assertEquals("carol", text(header(page), R.id.user_name_id));
        // Alice does not follow carol, so the not-following icon is expected.
        assertEquals(R.drawable.img_not_following, icon(header(page)));
    }

    @Test
    public void followAndUnfollowChangeTheState() throws Exception {
        Activity page = open(profile(uid("bob")));
        View header = header(page);
        header.findViewById(R.id.follow_action_button).performClick();
        idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.img_following, icon(header));
        // The follow is checked on the server through bob's view of alice, where follow_me
        // reflects whether alice follows him.
        assertTrue(new JSONObject(call(l -> new UsersAPI(mBob).show(uid("alice"), l)))
                .getBoolean("follow_me"));

        header.findViewById(R.id.follow_action_button).performClick();
        idleUntil(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.img_not_following, icon(header));
        assertFalse(new JSONObject(call(l -> new UsersAPI(mBob).show(uid("alice"), l)))
                .getBoolean("follow_me"));

        // Followed from elsewhere meanwhile: the request fails and the button comes back.
        call(l -> new FriendshipsAPI(mAlice).create(uid("bob"), null, l));
        header.findViewById(R.id.follow_action_button).performClick();
        // During the request the button is replaced by a loading view; the button visible again
        // with the loading view gone shows the failed request restored the header.
        idleUntil(() -> header.findViewById(R.id.follow_action_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, header.findViewById(R.id.follow_action_loading_id).getVisibility());

        Activity own = open(profile(uid("alice")));
        // On alice's own profile the whole container of the follow button is hidden.
        assertEquals(View.GONE, ((View) header(own).findViewById(R.id.follow_action_button).getParent()).getVisibility());
    }

    @Test
    public void tabsPageThroughStatusesFollowingAndFollowers() throws Exception {
        // 21 of each is one more than a page of 20, so every tab needs exactly one load-more.
        bobWith(21, 21, 21);
        Activity page = open(profile(uid("bob")));
        ListView list = list(page);
        idleUntil(() -> items(list) == 20);
        loadMore(list, 21);
        // Statuses come newest first, so the 21st item, after the header rows, is the oldest,
        // "post 0".
        assertEquals("post 0", ((Tweet) list.getAdapter()
                .getItem(list.getHeaderViewsCount() + 20)).mText);

        // The following and follower tabs page the same way: 20 items, then one more on load-more.
        for (int tab : new int[] {R.id.following_button, R.id.follower_button}) {
            switchTab(page, tab);
            idleUntil(() -> items(list) == 20);
            loadMore(list, 21);
        }
        // The first row after the headers is the newest follower; fans follow in order fan0 to
        // fan20, so fan20 comes first.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(uid("fan20"), shadowOf(page).getNextStartedActivity().getLongExtra(IntentUtils.USER_ID, -1));
    }

    @Test
    public void newFollowerNotificationShowsOwnFollowersAndResetsCounter() throws Exception {
        // Bob follows alice and the stored counter says one new follower, as a reminder would
        // leave it.
        call(l -> new FriendshipsAPI(mBob).create(uid("alice"), null, l));
        PreferenceStore.setNewFollowersCount(RuntimeEnvironment.getApplication(), 1);
        // No USER_ID is passed; the new-follower flag makes the page show the signed-in user's own
        // followers.
        Activity page = open(new Intent(RuntimeEnvironment.getApplication(), PeopleDetailActivity.class)
                .putExtra(IntentUtils.FROM_NEW_FOLLOWER_INTENT, true));
        ListView list = list(page);
        idleUntil(() -> items(list) == 1);
        assertEquals("alice", text(header(page), R.id.user_name_id));
        // Adapter position 0 is the header, so position 1 is the first follower row.
        assertEquals("bob", text(list.getAdapter().getView(1, null, list), R.id.user_name_id));
        assertEquals(0, PreferenceStore.getNewFollowersCount(page));
        // The unread follower count is reset on the server as well as in the stored counter.
        assertEquals(0, new JSONObject(call(l -> new RemindAPI(mAlice).unreadCount(uid("alice"), l))).getInt("follower"));
    }

    @Test
    public void unknownUserShowsErrorAndCloses() throws Exception {
        // Id 1 is taken as belonging to no account on the server here.
        Activity page = open(profile(1));
        assertEquals("出错了，请稍后再试", ShadowToast.getTextOfLatestToast());
        // open stops waiting once the page is finishing, which is how an error page is returned.
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageLeftBeforeItsUserCameIsLeftAlone() throws Exception {
        // Built directly rather than through open, which would wait for a header that never comes.
        ActivityController<PeopleDetailActivity> controller = Robolectric.buildActivity(PeopleDetailActivity.class,
                profile(uid("bob"))).setup();
        ListView list = list(controller.get());
        // The profile is asked for after a short delay; back is pressed before it comes. The
        // server's lock is held meanwhile, so the answer can't come before the page is gone.
        synchronized (StandInServer.class) {
            // The 300 ms lets the delayed profile request start; it then blocks on the server lock
            // held by this block.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            controller.pause().stop().destroy();
        }
        // After the lock is released the reply can arrive on its background thread; the idle then
        // runs whatever it posted to the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No header was added, so the reply for the destroyed page was dropped.
        assertEquals(0, list.getHeaderViewsCount());
    }

    @Test
    public void followerCountForms() throws Exception {
        // Alice's page only serves as a context; followers inflates its own view for every count.
        Activity page = open(profile(uid("alice")));
        Locale locale = Locale.getDefault();
        try {
            // Counts below 10000 stay plain; 10000 becomes 10K and 1000000 becomes 1M, with no
            // decimals.
            assertEquals("9999", followers(page, 9999));
            assertEquals("10K", followers(page, 10000));
            assertEquals("1M", followers(page, 1000000));
            Locale.setDefault(Locale.CHINA);
            // In the China locale, 123456 is shown in that locale's ten-thousand unit as 12, with
            // the fraction dropped.
            assertEquals("12万", followers(page, 123456));
        } finally {
            // The default locale is restored so later tests format numbers as before.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void eachTabOffersMoreOnlyWhileItsCountIsNotReached() throws Exception {
        // 20 statuses fill one page and reach the count, 21 followings leave one more, and 20
        // followers reach the count.
        bobWith(20, 21, 20);
        Activity page = open(profile(uid("bob")));
        ListView list = list(page);
        // A full page that reaches the count ends the list.
        idleUntil(() -> items(list) == 20);
        assertNull(footer(list));
        // The following tab holds 20 of 21, so its footer offers more.
        switchTab(page, R.id.following_button);
        idleUntil(() -> items(list) == 20);
        assertEquals(View.VISIBLE, footer(list).findViewById(R.id.load_more_id_in_footer).getVisibility());
        switchTab(page, R.id.follower_button);
        idleUntil(() -> items(list) == 20);
        assertNull(footer(list));
        // Back on a tab already loaded, its own count decides.
        switchTab(page, R.id.following_button);
        // The following tab is not reloaded here; its own count of 21 still shows the footer.
        assertEquals(View.VISIBLE, footer(list).findViewById(R.id.load_more_id_in_footer).getVisibility());
        switchTab(page, R.id.tweet_button);
        // The tweet tab reached its 20, so going back to it shows no footer.
        assertNull(footer(list));
    }

    @Test
    public void followStateShowsMutualOnlyWhenFollowingBack() throws Exception {
        // Bob already follows alice, so after alice follows him the follow is mutual.
        call(l -> new FriendshipsAPI(mBob).create(uid("alice"), null, l));
        Activity page = open(profile(uid("bob")));
        View header = header(page);
        // Bob following alice alone does not change the icon; only alice's own follow does.
        assertEquals(R.drawable.img_not_following, icon(header));
        header.findViewById(R.id.follow_action_button).performClick();
        idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.img_bifollowing, icon(header));
    }

    /** Bob posts "post 0".., follows fan0.. and is followed by fan0.., that many of each. */
    private void bobWith(int statuses, int following, int followers) throws Exception {
        // Posts are made in order, so "post 0" is the oldest status.
        for (int i = 0; i < statuses; i++) {
            final String text = "post " + i;
            call(l -> new StatusesAPI(mBob).update(text, null, null, l));
        }
        // One loop up to the larger count creates each fan once and gives them only the relations
        // their index is below.
        for (int i = 0; i < Math.max(following, followers); i++) {
            final Oauth2AccessToken fan = token("fan" + i);
            final long fanId = uid("fan" + i);
            if (i < following) {
                call(l -> new FriendshipsAPI(mBob).create(fanId, null, l));
            }
            if (i < followers) {
                call(l -> new FriendshipsAPI(fan).create(uid("bob"), null, l));
            }
        }
    }

    /**
     * Builds a fresh PeopleDetailView from a User holding only id and follower count and reads the
     * formatted count, without touching the server.
     */
    private static String followers(Activity page, int count) {
        User user = new User();
        user.mId = uid("alice");
        user.mFollowersCount = count;
        PeopleDetailView view = (PeopleDetailView) View.inflate(page, R.layout.people_detail_page, null);
        view.setUser(user);
        ListView list = (ListView) view.findViewById(R.id.people_detail_page_listview_id);
        // The header is adapter position 0 of the view's list.
        return text(list.getAdapter().getView(0, null, list), R.id.follower_count_id);
    }

    private static void switchTab(Activity page, int tab) {
        // A tab click is ignored while the slider of the last one still moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        header(page).findViewById(tab).performClick();
    }

    /** Items of the current tab. */
    private static int items(ListView list) {
        // The wrapped adapter counts only the tab's items, leaving out header and footer rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The list's footer, null when it has none. */
    private static View footer(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // When present, the footer is the adapter's last position.
        return list.getFooterViewsCount() == 0 ? null : adapter.getView(adapter.getCount() - 1, null, list);
    }

    /** Taps "load more" and waits for the tab to hold that many items; the list has no more then. */
    private static void loadMore(ListView list, int count) throws InterruptedException {
        assertEquals(View.VISIBLE, footer(list).findViewById(R.id.load_more_id_in_footer).getVisibility());
        // Tapping the footer starts loading the next page.
        footer(list).performClick();
        // While the page loads, the footer is not clickable: a tap on it reaches the list and is dropped.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        idleUntil(() -> items(list) == count);
        // With the count reached the list has no footer left.
        assertNull(footer(list));
    }

    /**
     * Opens a profile by id through the USER_ID extra.
     */
    private static Intent profile(long uid) {
        return new Intent(RuntimeEnvironment.getApplication(), PeopleDetailActivity.class)
                .putExtra(IntentUtils.USER_ID, uid);
    }

    private static Activity open(Intent intent) throws InterruptedException {
        Activity page = Robolectric.buildActivity(PeopleDetailActivity.class, intent).setup().get();
        // The profile is asked for after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = list(page);
        // Waiting for isFinishing as well covers pages that close on an error without a header.
        idleUntil(() -> list.getHeaderViewsCount() > 0 || page.isFinishing());
        return page;
    }

    private static ListView list(Activity page) {
        return (ListView) page.findViewById(R.id.people_detail_page_listview_id);
    }

    private static View header(Activity page) {
        ListView list = list(page);
        // Builds the header at position 0 of the list's header-wrapping adapter.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View header) {
        // The icon is compared by the resource id its drawable was created from, read through the
        // Robolectric shadow.
        return shadowOf(((ImageView) header.findViewById(R.id.follow_action_button)).getDrawable()).getCreatedFromResId();
    }
}
