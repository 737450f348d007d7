/*
 * Tests PeopleWaterfallImageActivity, the picture grid of a user. The first test seeds bob with 36
 * picture uploads, a text status and a repost of carol's picture, opens his profile, taps the
 * gallery button and builds the waterfall from the intent that tap started. The grid's adapter is
 * read through its private mImageAdapter field to count loaded thumbnails, and scrollUntil drags
 * the list upward until the next page has arrived. The second test checks the empty view for a
 * user with no pictures.
 */
package com.galrato.yiweibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrato.yiweibo.util.IntentUtils;
import com.huewu.pla.lib.MultiColumnListView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.token;
import static com.galrato.yiweibo.TestSupport.uid;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeopleWaterfallImageActivityTest {
    private Oauth2AccessToken mBob;

    @Before
    public void setUp() throws Exception {
        // Clearing the server first keeps statuses of earlier tests out of bob's picture list.
        StandInServer.reset();
        TestSupport.signInApp("alice");
        mBob = token("bob");
    }

    @Test
    public void galleryButtonOpensPictureWaterfall() throws Exception {
        // A real 20 by 30 PNG is written so each upload carries an image that can be decoded.
        File png = File.createTempFile("picture", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Oauth2AccessToken carol = token("carol");
        // Carol's picture is posted first and then reposted by bob, so it ends up his oldest
        // picture entry.
        JSONObject carols = new JSONObject(call(l -> new StatusesAPI(carol).upload("mine", png.getPath(), null, null, l)));
        long carolsId = carols.getLong("id");
        call(l -> new StatusesAPI(mBob).repost(carolsId, "look", false, l));
        // This text-only status sits between the repost and the uploads and must give no
        // thumbnail.
        call(l -> new StatusesAPI(mBob).update("no picture", null, null, l));
        long newest = 0;
        // newest ends with the id of the last upload, which is shown first.
        for (int i = 0; i < 36; i++) {
            newest = new JSONObject(call(l -> new StatusesAPI(mBob).upload("picture", png.getPath(), null, null, l)))
                    .getLong("id");
        }
        Activity profile = Robolectric.buildActivity(PeopleDetailActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), PeopleDetailActivity.class).putExtra("uid", uid("bob"))).setup().get();
        // Advances past the delayed profile request so the header can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = (ListView) profile.findViewById(R.id.people_detail_page_listview_id);
        idleUntil(() -> list.getHeaderViewsCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.gallery_button).performClick();

        Activity page = Robolectric.buildActivity(PeopleWaterfallImageActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        MultiColumnListView pictures = (MultiColumnListView) page.findViewById(R.id.people_image_list_view);
        BaseAdapter thumbnails = ReflectionHelpers.getField(page, "mImageAdapter");
        // Two pages of 18 fill the first screen, in three columns.
        idleUntil(() -> thumbnails.getCount() == 36 && ((ImageView) pictures.getChildAt(0)
                .findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable);
        // Visible children in one column share a left edge, so the set holds one entry per column.
        Set<Integer> columns = new TreeSet<Integer>();
        for (int i = 0; i < pictures.getChildCount(); i++) {
            columns.add(pictures.getChildAt(i).getLeft());
        }
        assertEquals(3, columns.size());
        pictures.getChildAt(0).findViewById(R.id.imageview).performClick();
        // The first thumbnail belongs to the newest upload, and tapping it opens that status by
        // TWEET_ID.
        assertEquals(newest, shadowOf(page).getNextStartedActivity().getLongExtra(IntentUtils.TWEET_ID, -1));

        // Scrolling brings the last page: the status that retweets a picture.
        scrollUntil(pictures, () -> thumbnails.getCount() == 37);
        // The item is the URL of the reposted picture, with its "thumbnail" part replaced by
        // "small".
        assertEquals(carols.getString("thumbnail_pic").replace("thumbnail", "small"), thumbnails.getItem(36));
    }

    @Test
    public void userWithoutPicturesGetsEmptyView() throws Exception {
        // Bob has only a text status, so no picture entries exist.
        call(l -> new StatusesAPI(mBob).update("no picture", null, null, l));
        Activity page = Robolectric.buildActivity(PeopleWaterfallImageActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), PeopleWaterfallImageActivity.class).putExtra("uid", uid("bob")))
                .setup().get();
        View empty = page.findViewById(R.id.people_image_list_view_empty);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // Once the empty view shows, the loading progress is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.people_image_list_view_loading_progress).getVisibility());
    }

    /** Drags the list up by its height, again and again, until the condition holds. */
    private static void scrollUntil(View list, BooleanSupplier condition) throws InterruptedException {
        // dragUp always returns false, so only the condition ends the wait, with a drag between
        // rounds of idling.
        idleUntil(() -> condition.getAsBoolean() || dragUp(list));
    }

    private static boolean dragUp(View list) {
        long t = SystemClock.uptimeMillis();
        // The drag starts one pixel above the bottom edge so the touch falls inside the list.
        int bottom = list.getHeight() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bottom, 0));
        // Ten moves of a tenth of the height, 100 ms apart; for a height of 800 the start is 799
        // and step 3 reaches 799 - 239 = 560, ending at 0.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100, MotionEvent.ACTION_MOVE, 10,
                    bottom - bottom * step / 10, 0));
        }
        // The release comes 100 ms after the last move, at the top.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 0, 0));
        return false;
    }
}
