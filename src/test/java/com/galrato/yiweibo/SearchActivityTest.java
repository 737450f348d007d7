/*
 * Drives SearchActivity under Robolectric against StandInServer. setUp signs alice into the app,
 * makes accounts (and so uids) for bob, bobby and carol, and has alice follow bob. openSearch
 * builds the activity and keeps its controller, query box and user list in fields that the tests
 * read afterwards. The tests cover three things: user and topic searches started from
 * MainActivity's sliding menu, a dropdown suggestion that comes back through a new intent and
 * opens a profile, and blank queries that send nothing. They also query the suggestions provider
 * directly through the content resolver. The SearchConfig shadow supplies the SearchableInfo that
 * the SearchView needs before it asks for suggestions at all.
 */
package com.galrato.yiweibo;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.signInApp;
import static com.galrato.yiweibo.TestSupport.token;
import static com.galrato.yiweibo.TestSupport.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** SearchActivity: users by name, a topic, and the followed accounts' names suggested by the provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchActivityTest.SearchConfig.class)
public class SearchActivityTest {

    /**
     * Robolectric's SearchManager knows no searchable activity; this one reads the activity's
     * "android.app.searchable" meta-data (xml/searchable) as the platform does.
     */
    @Implements(SearchManager.class)
    public static class SearchConfig {
        /**
         * Reads the named activity's meta-data, opens its android.app.searchable XML, and hands
         * the parser to SearchableInfo's hidden static getActivityMetaData by reflection, so the
         * SearchView gets the same SearchableInfo the platform would build.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            // GET_META_DATA is needed, or the activity info carries no meta-data for
            // loadXmlMetaData to read; an unknown component leaves this method through its throws
            // clause.
            XmlPullParser xml = pm.getActivityInfo(name, PackageManager.GET_META_DATA)
                    .loadXmlMetaData(pm, "android.app.searchable");
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, name));
        }
    }

    /**
     * Alice's token, kept so that tests can make SDK calls as her, such as following a further
     * account.
     */
    private Oauth2AccessToken mAlice;

    @Before
    public void setUp() throws Exception {
        // The reset comes before any sign-in, since signInApp and token both register accounts
        // with StandInServer.
        StandInServer.reset();
        mAlice = signInApp("alice");
        // Only the side effect is wanted here: token records each account's uid, which uid() and
        // the searches below depend on.
        token("bob");
        token("bobby");
        token("carol");
        // Alice follows bob only, so bob has one follower and is the single followed name holding
        // "bo" until a test also follows bobby.
        call(l -> new FriendshipsAPI(mAlice).create(uid("bob"), null, l));
    }

    private ActivityController<SearchActivity> mSearch;
    private SearchView mQuery;
    private ListView mUsers;

    /**
     * setup() takes the activity through create, start and resume; the views are looked up
     * afterwards, so a test must call this before it touches mQuery or mUsers.
     */
    private SearchActivity openSearch(Intent intent) {
        mSearch = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        mQuery = (SearchView) mSearch.get().findViewById(R.id.search_query_view);
        mUsers = (ListView) mSearch.get().findViewById(R.id.search_users_list);
        return mSearch.get();
    }

    @Test
    public void slidingMenuSearchFindsUsersAndTopics() throws Exception {
        // The search screen is reached as a user reaches it: the sliding menu's search button only
        // starts an intent, which is captured and used to build SearchActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search_btn).performClick();
        SearchActivity activity = openSearch(shadowOf(main).getNextStartedActivity());

        // Passing false only fills the box; the search itself is sent by the activity's own
        // buttons.
        mQuery.setQuery("bob", false);
        activity.findViewById(R.id.search_users_button).performClick();
        // Both bob and bobby contain "bob", so two rows are awaited, with bobby at position 1; row
        // 0's second line is expected to end in 1, which fits the single follow of bob made in
        // setUp.
        idleUntil(() -> mUsers.getChildCount() == 2);
        assertEquals("bobby", ((TextView) mUsers.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("粉丝 1", ((TextView) mUsers.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        // Clicking row 1 must start PeopleDetailActivity with bobby's numeric uid in the uid
        // extra; -1 would show that the extra was missing.
        mUsers.performItemClick(mUsers.getChildAt(1), 1, 1);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PeopleDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uid("bobby"), profile.getLongExtra("uid", -1));

        // The same box feeds the topic search: the text goes to TopicActivity as the q extra, and
        // no server answer is awaited.
        mQuery.setQuery("cats", false);
        activity.findViewById(R.id.search_topic_button).performClick();
        Intent topic = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("cats", topic.getStringExtra("q"));
    }

    @Test
    public void pickedSuggestionOpensThatProfileByName() throws Exception {
        // Opened with a bare intent rather than through MainActivity, since only the suggestion
        // flow is under test.
        SearchActivity activity = openSearch(new Intent());
        // As on a device, where the window is visible once shown (the suggestions ask for that).
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        // The suggestions wait for a visible window; dispatchAppVisibility is hidden, hence
        // reflection, and the looper is idled until the SearchView reports VISIBLE.
        idleUntil(() -> mQuery.getWindowVisibility() == View.VISIBLE);

        mQuery.setQuery("bo", false);
        // "bo" matches both bob and bobby, but in this test alice follows only bob, so the
        // provider gives exactly one row.
        idleUntil(() -> mQuery.getSuggestionsAdapter().getCount() == 1);
        AutoCompleteTextView box = (AutoCompleteTextView) mQuery.findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
        // The item listener is called directly with position 0 instead of clicking a dropdown row,
        // and the search framework then starts an activity with the suggestion's intent.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // That started intent is handed back to SearchActivity as a new intent, and the activity
        // turns the picked name into the profile start checked below.
        mSearch.newIntent(shadowOf(activity).getNextStartedActivity());

        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PeopleDetailActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is opened by username rather than uid, because the suggestion carries the
        // name as its intent data id.
        assertEquals("bob", profile.getStringExtra("username"));
        final PeopleDetailActivity people = Robolectric.buildActivity(PeopleDetailActivity.class, profile).setup().get();
        // Advances the looper clock by 300 ms so that delayed posts in PeopleDetailActivity run
        // before the title is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(() -> "bob".equals(String.valueOf(people.getTitle())));
    }

    @Test
    public void emptyQuerySendsNothing() throws Exception {
        SearchActivity activity = openSearch(new Intent());
        // A one-element array, so the anonymous observer can raise a count that the test then
        // reads.
        final int[] changes = {0};
        mUsers.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Two spaces count as an empty query: neither button may start an activity or change the
        // list.
        mQuery.setQuery("  ", false);
        activity.findViewById(R.id.search_users_button).performClick();
        activity.findViewById(R.id.search_topic_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The stand-in serves calls in order, so an answer to the empty query would come first.
        mQuery.setQuery("carol", false);
        // "carol" matches only carol, so the list is awaited at exactly one row.
        activity.findViewById(R.id.search_users_button).performClick();
        idleUntil(() -> mUsers.getAdapter().getCount() == 1);
        // Exactly one change, from the carol search; a second change would mean the blank query
        // also reached the server and refreshed the adapter.
        assertEquals(1, changes[0]);
    }

    /** One row a followed account whose name holds the text, with the columns the search framework reads. */
    @Test
    public void providerSuggestsFollowedAccountsNames() throws Exception {
        // A second follow, so that both bob and bobby are followed accounts holding "bo".
        call(l -> new FriendshipsAPI(mAlice).create(uid("bobby"), null, l));
        // Queries the provider's authority at the search_suggest_query path with the typed text as
        // the last segment, in the same form the search framework uses.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                "content://com.galrato.yiweibo.SearchFriendsSuggestionsProvider/search_suggest_query/bo"),
                null, null, null, null);
        // Two rows; position 1 is expected to be bobby, with an _id of "1".
        assertEquals(2, cursor.getCount());
        cursor.moveToPosition(1);
        assertEquals("1", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
        assertEquals("bobby", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("我关注的人", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        assertEquals(R.drawable.dropdown_list_user_icon_light,
                cursor.getInt(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1)));
        // The intent data id holds the name, and this is the value the picked-suggestion test sees
        // arrive at PeopleDetailActivity as username.
        assertEquals("bobby", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        cursor.close();
    }
}
