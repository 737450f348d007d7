/*
 * Exercises TweetActivity, the single-status screen, and the screens it opens: paging comments,
 * reposts, favoriting, share and copy, delete, tapping comments, browsing and saving pictures, and
 * linked text. setUp resets StandInServer. Each test then seeds content with bob's or alice's
 * token through the API wrappers and call, and opens the page with open. open builds the activity
 * from a tweetId intent and idles until the content view exists or the activity finishes. Started
 * activities are popped from the application shadow by started and built by hand, so each
 * navigation can be checked and the next screen driven in turn. Popups, dialogs and toasts are
 * inspected through Robolectric shadows.
 */
package com.galrato.yiweibo;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrato.yiweibo.datastructure.Comment;
import com.galrato.yiweibo.util.DiskCache;
import com.galrato.yiweibo.util.MyTextUtils;
import com.galrato.yiweibo.view.GIFView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.FavoritesAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TweetPageTest {

    private Oauth2AccessToken mAlice;
    private Oauth2AccessToken mBob;

    @Before
    public void setUp() throws Exception {
        // Reset so ids, comments and favorites from earlier tests do not change the counts
        // asserted here.
        StandInServer.reset();
        // alice is the signed-in user, so the page treats her statuses and comments as her own and
        // toggles her favorites.
        mAlice = TestSupport.signInApp("alice");
        mBob = TestSupport.token("bob");
    }

    private static long id(String json) throws Exception {
        // Status, repost and comment creation all answer with JSON that carries the new object's
        // id.
        return new JSONObject(json).getLong("id");
    }

    private long post(Oauth2AccessToken who, String text) throws Exception {
        return id(call(l -> new StatusesAPI(who).update(text, null, null, l)));
    }

    private long comment(Oauth2AccessToken who, long status, String text) throws Exception {
        return id(call(l -> new CommentsAPI(who).create(text, status, l)));
    }

    private TweetActivity open(long id) throws Exception {
        // Only the id is passed; the page fetches the status itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TweetActivity.class).putExtra("tweetId", id);
        TweetActivity page = Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
        // Either outcome ends the wait: the content view appears once the status loads, while an
        // unknown id finishes the page instead.
        idleUntil(() -> page.findViewById(R.id.weibo_content) != null || page.isFinishing());
        return page;
    }

    private static ListView commentList(Activity page) {
        return (ListView) page.findViewById(R.id.tweet_page_main_listview);
    }

    private static List<String> comments(Activity page) {
        // The list's header and footer wrap its adapter; counting the wrapped adapter skips those
        // rows and yields only the comments.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) commentList(page).getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            texts.add(((Comment) adapter.getWrappedAdapter().getItem(i)).mText);
        }
        return texts;
    }

    private static Intent started() {
        // Each call consumes one started intent from the application shadow; null means nothing
        // was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps "more" and returns the popup's view. */
    private static View more(Activity page) {
        page.findViewById(R.id.tweet_more_id).performClick();
        // The latest popup is the one that the click above opened.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window.getContentView();
    }

    @Test
    public void rowOpensTweetPage() throws Exception {
        post(mAlice, "hello world");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.main_listview);
        // Waits for the timeline rows to be attached before clicking the first one.
        idleUntil(() -> list.getChildCount() > 1);
        list.getChildAt(0).performClick();
        Intent intent = started();
        TweetActivity page = Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
        assertEquals("hello world", ((TextView) page.findViewById(R.id.weibo_content)).getText().toString());
    }

    @Test
    public void fetchedByIdAndUnknownIdCloses() throws Exception {
        TweetActivity page = open(post(mBob, "by id"));
        assertEquals("by id", ((TextView) page.findViewById(R.id.weibo_content)).getText().toString());

        // An id the server never issued: the fetch fails, the page finishes and shows the default
        // error toast.
        TweetActivity unknown = open(424242);
        assertTrue(unknown.isFinishing());
        assertEquals(page.getString(R.string.default_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsLoadMoreDroppingRepeatedBoundary() throws Exception {
        long status = post(mBob, "many");
        // 21 comments, so the first page of 20 leaves one behind the "load more" footer.
        for (int i = 0; i < 21; i++) {
            comment(mBob, status, "c" + i);
        }
        TweetActivity page = open(status);
        idleUntil(() -> comments(page).size() == 20);
        View footer = page.findViewById(R.id.load_more_id_in_footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The count view shows the server's total of 21, not the 20 comments loaded.
        assertEquals("21", ((TextView) page.findViewById(R.id.tweet_comment_count_view)).getText().toString());
        ((View) footer.getParent()).performClick();
        // The footer is removed once paging ends.
        idleUntil(() -> commentList(page).getFooterViewsCount() == 0);
        List<String> texts = comments(page);
        assertEquals(21, texts.size());
        // Comments are newest first, c20 down to c1 on the first page; 21 entries ending c1, c0
        // mean the second page added only c0 and no comment appears twice.
        assertEquals("c1", texts.get(19));
        assertEquals("c0", texts.get(20));

        // The last comment shown and the older one go meanwhile: the next page is empty and ends paging.
        long gone = post(mBob, "gone");
        // ids.get(0) is g0, the oldest, and ids.get(1) is g1, the last comment on the first page
        // (g20 down to g1).
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < 21; i++) {
            ids.add(comment(mBob, gone, "g" + i));
        }
        TweetActivity emptied = open(gone);
        idleUntil(() -> comments(emptied).size() == 20);
        call(l -> new CommentsAPI(mBob).destroy(ids.get(1), l));
        call(l -> new CommentsAPI(mBob).destroy(ids.get(0), l));
        ((View) emptied.findViewById(R.id.load_more_id_in_footer).getParent()).performClick();
        idleUntil(() -> commentList(emptied).getFooterViewsCount() == 0);
        // Still 20: the empty page adds nothing and removes nothing already shown.
        assertEquals(20, comments(emptied).size());

        TweetActivity none = open(post(mBob, "none"));
        TextView noItem = (TextView) none.findViewById(R.id.no_item_yet_id);
        // A status without comments shows the no-comment text once loading finishes.
        idleUntil(() -> noItem.getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.no_comment_yet_string), noItem.getText().toString());
    }

    @Test
    public void sentCommentAppearsOnPage() throws Exception {
        long status = post(mBob, "talk");
        comment(mBob, status, "first");
        TweetActivity page = open(status);
        idleUntil(() -> comments(page).size() == 1);
        // The comment button starts the editor; its intent is popped by started and the editor is
        // built from it.
        page.findViewById(R.id.tweet_comment_id).performClick();
        CreateCommentActivity editor = Robolectric.buildActivity(CreateCommentActivity.class, started())
                .setup().get();
        ((TextView) editor.findViewById(R.id.edittext_id)).setText("second");
        editor.findViewById(R.id.send_btn).performClick();
        Intent send;
        // Skips started service intents that name no component, stopping at the first one that
        // does; that intent drives SendService.
        do {
            send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (send.getComponent() == null);
        // Creates the service and calls onHandleIntent directly on the test thread, so the comment
        // is sent before the wait below.
        Robolectric.buildService(SendService.class, send).create().get().onHandleIntent(send);
        idleUntil(() -> comments(page).size() == 2);
        // The new comment is listed first, above "first".
        assertEquals("second", comments(page).get(0));
    }

    @Test
    public void repostCountOpensReposts() throws Exception {
        long status = post(mAlice, "original");
        call(l -> new StatusesAPI(mBob).repost(status, "one", false, l));
        call(l -> new StatusesAPI(mBob).repost(status, "two", false, l));
        TweetActivity page = open(status);
        TextView reposts = (TextView) page.findViewById(R.id.tweet_repost_view);
        // The repost label shows the count after a space, here 2.
        assertEquals(page.getString(R.string.repost_string) + " 2", reposts.getText().toString());
        reposts.performClick();
        RepostActivity list = Robolectric.buildActivity(RepostActivity.class, started()).setup().get();
        // The footer is removed once the repost list has loaded.
        idleUntil(() -> list.mListView.getFooterViewsCount() == 0);
        assertEquals(2, list.mTweetList.size());
        // The newest repost, "two", comes first.
        assertEquals("two", ((TextView) list.mListView.getChildAt(0).findViewById(R.id.weibo_content)).getText()
                .toString());
    }

    @Test
    public void favoriteAndUnfavorite() throws Exception {
        long status = post(mBob, "nice");
        TweetActivity page = open(status);
        TextView fav = (TextView) more(page).findViewById(R.id.tweet_fav_id);
        assertEquals(page.getString(R.string.favorite_string), fav.getText().toString());
        fav.performClick();
        // Waits for the toast because the favorite request completes asynchronously.
        idleUntil(() -> page.getString(R.string.added_to_favorite_string).equals(ShadowToast.getTextOfLatestToast()));
        // The server confirms that alice's favorites total is 1.
        assertEquals(1, new JSONObject(call(l -> new FavoritesAPI(mAlice).favorites(20, 1, l))).getInt("total_number"));

        // A freshly opened popup is read; its label now offers unfavorite.
        fav = (TextView) more(page).findViewById(R.id.tweet_fav_id);
        assertEquals(page.getString(R.string.unfavorite_string), fav.getText().toString());
        fav.performClick();
        idleUntil(() -> page.getString(R.string.remove_from_favorite_string).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new JSONObject(call(l -> new FavoritesAPI(mAlice).favorites(20, 1, l))).getInt("total_number"));
        assertEquals(page.getString(R.string.favorite_string),
                ((TextView) more(page).findViewById(R.id.tweet_fav_id)).getText().toString());
    }

    @Test
    public void favoriteErrors() throws Exception {
        long status = post(mBob, "nice");
        TweetActivity page = open(status);
        // Favorited behind the page's back, so the page still offers favorite; tapping it meets a
        // status that is already favorited, yet the page reports success and switches to
        // unfavorite.
        call(l -> new FavoritesAPI(mAlice).create(status, l));
        more(page).findViewById(R.id.tweet_fav_id).performClick();
        idleUntil(() -> page.getString(R.string.added_to_favorite_string).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page.getString(R.string.unfavorite_string),
                ((TextView) more(page).findViewById(R.id.tweet_fav_id)).getText().toString());

        TweetActivity gone = open(post(mBob, "gone"));
        // Deletes the status on the server after the page has loaded it, reading the id back from
        // the page's intent.
        call(l -> new StatusesAPI(mBob).destroy(gone.getIntent().getLongExtra("tweetId", 0), l));
        // Cleared so the wait below only sees the toast that this tap causes.
        ShadowToast.reset();
        more(gone).findViewById(R.id.tweet_fav_id).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.default_error_message), ShadowToast.getTextOfLatestToast());
        // After the failure the label still offers favorite.
        assertEquals(page.getString(R.string.favorite_string),
                ((TextView) more(gone).findViewById(R.id.tweet_fav_id)).getText().toString());
    }

    @Test
    public void shareAndCopy() throws Exception {
        long original = post(mBob, "root text");
        long repost = id(call(l -> new StatusesAPI(mBob).repost(original, "my words", false, l)));
        TweetActivity page = open(repost);
        View menu = more(page);
        // Delete is hidden because the repost belongs to bob, not to the signed-in alice.
        assertEquals(View.GONE, menu.findViewById(R.id.tweet_delete_id).getVisibility());
        menu.findViewById(R.id.tweet_share_id).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser whose wrapped intent carries only the repost's own text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("my words", share.getStringExtra(Intent.EXTRA_TEXT));

        more(page).findViewById(R.id.tweet_copy_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying joins the repost text, the retweet prefix and the original as author:text,
        // giving "my words <prefix> bob:root text".
        assertEquals("my words " + page.getString(R.string.retweet_prefix_in_copy_content) + " bob:root text",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteOwnTweetClosesPage() throws Exception {
        long status = post(mAlice, "mine");
        TweetActivity page = open(status);
        View delete = more(page).findViewById(R.id.tweet_delete_id);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The page finishes after a successful delete.
        idleUntil(page::isFinishing);
        assertEquals(page.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
        // The server confirms that alice's timeline is now empty.
        assertEquals(0, new JSONObject(call(l -> new StatusesAPI(mAlice).userTimeline(TestSupport.uid("alice"),
                0, 0, 20, 1, false, WeiboAPI.FEATURE.ALL, false, l)))
                .getJSONArray("statuses").length());
    }

    /** Taps the comment and returns the reply screen's intent, through the dialog when one shows. */
    private static Intent tapComment(TweetActivity page, int index, boolean dialog) {
        ListView list = commentList(page);
        // Cleared so getLatestDialog reflects only this tap.
        ShadowDialog.reset();
        // Positions passed to performItemClick count header rows, so the header count is added to
        // the comment index.
        list.performItemClick(null, index + list.getHeaderViewsCount(), 0);
        // The caller states whether a dialog is expected; when one shows, its reply action is
        // pressed to reach the reply screen.
        assertEquals(dialog, ShadowDialog.getLatestDialog() != null);
        if (dialog) {
            ShadowDialog.getLatestDialog().findViewById(R.id.comment_action_id).performClick();
        }
        Intent reply = started();
        assertEquals(CreateCommentToCommentActivity.class.getName(), reply.getComponent().getClassName());
        return reply;
    }

    @Test
    public void commentTapOffersReplyAndDelete() throws Exception {
        long bobs = post(mBob, "bob's");
        long bobsComment = comment(mBob, bobs, "from bob");
        comment(mAlice, bobs, "from alice");
        TweetActivity page = open(bobs);
        idleUntil(() -> comments(page).size() == 2);
        // Index 1 is bob's comment, since alice's newer one is at 0; tapping it starts the reply
        // screen directly, without a dialog.
        Intent reply = tapComment(page, 1, false);
        assertEquals(bobsComment, reply.getLongExtra("com.galrato.yiweibo.CreateComment.CommentId", 0));
        assertEquals(bobs, reply.getLongExtra("com.galrato.yiweibo.CreateComment.TweetID", 0));
        // The reply is prefilled with //@author:text of the comment being answered.
        assertEquals("//@bob:from bob", reply.getStringExtra("com.galrato.yiweibo.CreateComment.TweetContent"));
        // Tapping alice's own comment goes through the dialog.
        tapComment(page, 0, true);

        long mine = post(mAlice, "alice's");
        comment(mBob, mine, "on alice");
        TweetActivity own = open(mine);
        idleUntil(() -> comments(own).size() == 1);
        ListView list = commentList(own);
        // On alice's own status, tapping bob's comment opens the dialog with a delete action.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_action_id).performClick();
        idleUntil(() -> own.getString(R.string.delete_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, comments(own).size());
        // The shown count drops from 1 to 0 after the delete.
        assertEquals("0", ((TextView) own.findViewById(R.id.tweet_comment_count_view)).getText().toString());
        assertEquals(0, new JSONObject(call(l -> new CommentsAPI(mAlice).show(mine, 0, 0, 20, 1,
                WeiboAPI.AUTHOR_FILTER.ALL, l))).getInt("total_number"));
    }

    private static String picture(String name, int rgb) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 40x30 RGB image with a single pixel set to the given colour.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, rgb);
        // The format is the text after the first dot: "a.png" gives "png", "g.gif" gives "gif".
        ImageIO.write(image, name.substring(name.indexOf('.') + 1), file);
        return file.getPath();
    }

    private static BrowseBigImageActivity tapPicture(View picture) throws Exception {
        // Waits until the thumbnail becomes clickable before tapping it.
        idleUntil(picture::isClickable);
        picture.performClick();
        return Robolectric.buildActivity(BrowseBigImageActivity.class, started()).setup().get();
    }

    private static <T extends View> T child(View parent, Class<T> type) {
        // Returns the first direct child of the given type, or null; grandchildren are not
        // searched.
        for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
            if (type.isInstance(((ViewGroup) parent).getChildAt(i))) {
                return type.cast(((ViewGroup) parent).getChildAt(i));
            }
        }
        return null;
    }

    private static int shownDot(LinearLayout dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // The page being shown is the one whose dot is drawn from white_dot; -1 when none is.
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.white_dot) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void picturesBrowsedPageByPageAndSaved() throws Exception {
        String first = picture("a.png", 0xff0000);
        long status = id(call(l -> new StatusesAPI(mBob).upload("two", first, null, null, l)));
        // Attaches a second picture to the status on the server, so the grid shows two thumbnails.
        StandInServer.addPicture(status, picture("b.png", 0x00ff00));
        TweetActivity page = open(status);
        GridView grid = (GridView) page.findViewById(R.id.tweet_images_grid_view);
        idleUntil(() -> grid.getChildCount() == 2);
        // Tapping the second thumbnail opens the browser at page 1.
        BrowseBigImageActivity browser = tapPicture(grid.getChildAt(1));
        ViewPager pager = (ViewPager) browser.findViewById(R.id.browse_big_image_view_pager);
        LinearLayout dots = (LinearLayout) browser.findViewById(R.id.browse_big_image_dot_group);
        assertEquals(2, dots.getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, shownDot(dots));
        // Each page's progress bar ends hidden, with max and progress both equal to the first
        // file's length.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ProgressBar progress = child(pager.getChildAt(i), ProgressBar.class);
            idleUntil(() -> progress.getVisibility() == View.GONE);
            assertEquals(new File(first).length(), progress.getMax());
            assertEquals(progress.getMax(), progress.getProgress());
        }

        // Switching pages moves the white dot to page 0.
        pager.setCurrentItem(0);
        assertEquals(0, shownDot(dots));
        browser.findViewById(R.id.save_button).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The save wrote exactly one file into the public pictures directory.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        LocalDate today = LocalDate.now();
        // The name starts with year_month_day_ joined from int fields, so no zero padding.
        assertTrue(saved[0].getName(), saved[0].getName().startsWith(
                today.getYear() + "_" + today.getMonthValue() + "_" + today.getDayOfMonth() + "_"));
        // The saved bytes equal page 0's source, the first picture.
        assertArrayEquals(Files.readAllBytes(new File(first).toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals(browser.getString(R.string.save_image_successful) + saved[0].getPath(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifShownThroughGifView() throws Exception {
        String gif = picture("g.gif", 0x0000ff);
        long status = id(call(l -> new StatusesAPI(mBob).upload("gif", gif, null, null, l)));
        TweetActivity page = open(status);
        // A single-picture status shows no grid; the parent of its image view is what gets tapped.
        BrowseBigImageActivity browser = tapPicture((View) page.findViewById(R.id.weibo_image_content).getParent());
        View big = ((ViewGroup) browser.findViewById(R.id.browse_big_image_view_pager)).getChildAt(0);
        GIFView gifView = child(big, GIFView.class);
        idleUntil(() -> gifView.getVisibility() == View.VISIBLE);
        String url = browser.getIntent().getStringArrayExtra("bigImageUrl")[0];
        // The big-image url ends with a large path segment followed by the file name.
        assertTrue(url.endsWith("/large/" + new File(url).getName()));
        // GIFView renders through an inner WebView whose loaded HTML references the disk-cache
        // path for that url.
        assertTrue(shadowOf(child(gifView, WebView.class)).getLastLoadDataWithBaseURL().data
                .contains(DiskCache.getImagePathForBigImage(url)));
    }

    /** Touches the text view at its first character, through its movement method. */
    private static boolean touchStart(TextView view) {
        // One pixel inside the padding lands on the first character.
        float x = view.getTotalPaddingLeft() + 1;
        float y = view.getTotalPaddingTop() + 1;
        // The non-short-circuit & always sends UP even when DOWN is not handled; the result is
        // true only when both are handled.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
                & view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Intent click(TextView view, String part) {
        Spanned text = (Spanned) view.getText();
        // Uses the first occurrence of part; the span over it is clicked directly rather than by
        // touch.
        int at = text.toString().indexOf(part);
        // Throws when no clickable span covers that text.
        text.getSpans(at, at + part.length(), ClickableSpan.class)[0].onClick(view);
        return started();
    }

    @Test
    public void linksInText() throws Exception {
        TweetActivity page = open(post(mBob, "@bob see #fun# at http://t.cn/abc1 [微笑]!"));
        TextView content = (TextView) page.findViewById(R.id.weibo_content);
        // The text starts with @bob, so touching its first character opens bob's profile.
        assertTrue(touchStart(content));
        Intent intent = started();
        assertEquals(PeopleDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("bob", intent.getStringExtra("username"));
        intent = click(content, "#fun#");
        assertEquals(TopicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("fun", intent.getStringExtra("q"));
        intent = click(content, "http://t.cn/abc1");
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://t.cn/abc1", intent.getStringExtra(WebViewActivity.URL_TO_OPEN));
        Spanned text = (Spanned) content.getText();
        ImageSpan[] emotions = text.getSpans(0, text.length(), ImageSpan.class);
        // The emoticon code is kept in the text and covered by an image span.
        assertEquals("[微笑]", text.subSequence(text.getSpanStart(emotions[0]), text.getSpanEnd(emotions[0])).toString());

        TweetActivity plain = open(post(mBob, "plain @bob"));
        // "plain" is not a link, so the touch is not handled and nothing is started.
        assertFalse(touchStart((TextView) plain.findViewById(R.id.weibo_content)));
        assertNull(started());
    }

    private static List<String> spans(Spanned text, Class<?> type) {
        Object[] spans = text.getSpans(0, text.length(), type);
        List<String> found = new ArrayList<String>();
        for (Object span : spans) {
            found.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        // Sorted by first position in the text, so the order of getSpans results does not matter.
        Collections.sort(found, (x, y) -> text.toString().indexOf(x) - text.toString().indexOf(y));
        return found;
    }

    @Test
    public void spansOfText() {
        // Only a Context is needed, so the activity is built without being set up.
        Activity activity = Robolectric.buildActivity(AboutActivity.class).get();
        Spanned text = MyTextUtils.parseTweetContent("@张三：hi a@ b @bob_1-x, http://t.cn/a1B.c #话题# "
                + "[[微笑] [nope] [哈哈] x## http://t.cn/Z9", activity);
        // "@张三" stops at the full-width colon, "a@" inside a word is no mention, "@bob_1-x" keeps
        // the underscore and hyphen but not the comma, the first url stops before ".c", and "x##"
        // is no tag.
        assertEquals(Arrays.asList("@张三", "@bob_1-x", "http://t.cn/a1B", "#话题#", "http://t.cn/Z9"),
                spans(text, ClickableSpan.class));
        // "[[微笑]" yields only the inner code and "[nope]" gets no image span.
        assertEquals(Arrays.asList("[微笑]", "[哈哈]"), spans(text, ImageSpan.class));
    }
}
