/*
 * Drives the favorites and topic list screens against StandInServer, which is reset before each
 * test, with alice signed into the app and bob's token posting statuses. Each test seeds statuses
 * (and alice's favorites), builds the activity, then polls with idleUntil until mTweetList reaches
 * the expected size. loadToEnd keeps selecting the last row so the list's controller fetches the
 * next page, until mLoadingFinished is set. The checks cover newest-first order, the split into a
 * page of 20 and a page of 1, the empty view when nothing matches, and that paging stays stopped
 * after an empty page.
 */
package com.galrato.yiweibo;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.datastructure.Tweet;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.FavoritesAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.signInApp;
import static com.galrato.yiweibo.TestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Favorites and a topic's timeline: AbstractTweetListActivity lists paged by their controllers. */
@RunWith(RobolectricTestRunner.class)
public class TweetListActivitiesTest {

    private Oauth2AccessToken mAlice;
    private Oauth2AccessToken mBob;

    @Before
    public void setUp() throws Exception {
        // Reset first so statuses, favorites and ids from an earlier test do not leak into counts
        // such as the 21-item totals asserted below.
        StandInServer.reset();
        // signInApp makes alice the app's signed-in user, so the activities built below load her
        // favorites; bob only authors content through his token.
        mAlice = signInApp("alice");
        mBob = token("bob");
    }

    private long post(String text) throws Exception {
        // Posts as bob through call and returns the new status id read from the JSON reply, so it
        // can be favorited.
        return new JSONObject(call(l -> new StatusesAPI(mBob).update(text, null, null, l))).getLong("id");
    }

    private static String text(ListView list, int position) {
        // Reads the Tweet model behind a row rather than the rendered view, so the check does not
        // depend on which rows are attached.
        return ((Tweet) list.getItemAtPosition(position)).mText;
    }

    /** Shows the last row, so the list asks for the next page, and waits for the list to settle. */
    private static void loadToEnd(AbstractTweetListActivity activity) throws Exception {
        // Capped at four rounds so a list that never sets mLoadingFinished cannot loop forever;
        // with 21 items in pages of 20, one more page is enough.
        for (int pages = 0; pages < 4 && !activity.mLoadingFinished; pages++) {
            // Captured before scrolling so the wait can tell when a new page has been appended.
            final int count = activity.mTweetList.size();
            // A row refreshed meanwhile (an avatar that arrives) keeps the list where it was: the scroll is repeated.
            idleUntil(() -> {
                // Selecting the last row is what triggers the next-page request; with 20 tweets
                // loaded it selects row 19.
                activity.mListView.setSelection(count - 1);
                return activity.mTweetList.size() > count || activity.mLoadingFinished;
            });
        }
    }

    @Test
    public void slidingMenuOpensFavoritesMostRecentFirstPageAfterPage() throws Exception {
        // Favorited in descending order, so "fav 1" is favorited last; the list shows the latest
        // favorite first, which puts "fav 1" at row 0 and "fav 21" at row 20.
        for (int i = 21; i >= 1; i--) {
            final long id = post("fav " + i);
            call(l -> new FavoritesAPI(mAlice).create(id, l));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens favorites from the main screen's menu; the intent this starts is captured and used
        // to build FavoritesActivity.
        main.findViewById(R.id.myfav_view).performClick();
        final FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // The first page holds 20 of the 21 favorites.
        idleUntil(() -> favorites.mTweetList.size() == 20);
        assertEquals("fav 1", text(favorites.mListView, 0));
        loadToEnd(favorites);
        assertEquals(21, favorites.mTweetList.size());
        assertEquals("fav 21", text(favorites.mListView, 20));
        // Once the last page is in, the list keeps no footer.
        assertEquals(0, favorites.mListView.getFooterViewsCount());
    }

    @Test
    public void topicShowsStatusesCarryingTheTagPageAfterPage() throws Exception {
        // Posted in ascending order while the topic list is newest first, so "#cats# 21" is row 0
        // and "#cats# 1" is row 20.
        for (int i = 1; i <= 21; i++) {
            post("#cats# " + i);
        }
        // Mentions cats but not as #cats#, so it must not be listed and the total stays 21.
        post("cats without the tag");
        final TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
                new Intent().putExtra("q", "cats")).setup().get();

        // The title is built from the "q" extra as the tag wrapped in # with a leading space.
        assertEquals(" #cats#", topic.getTitle().toString());
        idleUntil(() -> topic.mTweetList.size() == 20);
        assertEquals("#cats# 21", text(topic.mListView, 0));
        loadToEnd(topic);
        assertEquals(21, topic.mTweetList.size());
        assertEquals("#cats# 1", text(topic.mListView, 20));
    }

    /** Nothing at all: the "nothing here" view replaces the loading view. */
    @Test
    public void emptyListsShowTheEmptyView() throws Exception {
        // A status exists but matches neither list: alice has no favorites and it lacks #cats#.
        post("#dogs# only");
        AbstractTweetListActivity[] lists = {
                Robolectric.buildActivity(FavoritesActivity.class).setup().get(),
                Robolectric.buildActivity(TopicActivity.class, new Intent().putExtra("q", "cats")).setup().get()};
        for (final AbstractTweetListActivity list : lists) {
            idleUntil(() -> list.mLoadingFinished);
            View empty = list.mListView.getEmptyView();
            // After loading, the list's empty view is swapped away from mLoadingEmptyView, which
            // is then hidden.
            assertNotSame(list.mLoadingEmptyView, empty);
            assertEquals(View.GONE, list.mLoadingEmptyView.getVisibility());
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals("这里什么也没有", ((TextView) empty).getText().toString());
        }
    }

    /**
     * The first empty page ends paging: the tweets already shown stay, with no empty view, and
     * the list asks for no further page, even for a status the server gained since.
     */
    @Test
    public void pagingStopsAtTheFirstEmptyPage() throws Exception {
        // One status that both lists contain: it carries #cats# and alice favorites it.
        final long id = post("#cats# first");
        call(l -> new FavoritesAPI(mAlice).create(id, l));
        AbstractTweetListActivity[] lists = {
                Robolectric.buildActivity(FavoritesActivity.class).setup().get(),
                Robolectric.buildActivity(TopicActivity.class, new Intent().putExtra("q", "cats")).setup().get()};
        for (AbstractTweetListActivity list : lists) {
            loadToEnd(list);
            assertEquals(1, list.mTweetList.size());
            // A list that got items keeps the loading view as its empty view, so the "nothing
            // here" view never appears.
            assertSame(list.mLoadingEmptyView, list.mListView.getEmptyView());
        }
        // Adds 21 more matching favorites after paging has ended; neither list may pick them up.
        for (int i = 0; i < 21; i++) {
            final long more = post("#cats# more " + i);
            call(l -> new FavoritesAPI(mAlice).create(more, l));
        }
        for (AbstractTweetListActivity list : lists) {
            // Forces the rows to redraw, giving the list a chance to ask for another page if it
            // still would.
            list.mTweetsAdapter.notifyDataSetChanged();
            idleUntil(() -> true);
            // The stand-in serves calls in order: a page asked for above is answered before this.
            post("a later status");
            idleUntil(() -> true);
            // Still only the single tweet from before paging ended.
            assertEquals(1, list.mTweetList.size());
        }
    }
}
