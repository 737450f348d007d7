/*
 * Checks the unread badges in MainActivity's sliding menu. Counts are written to PreferenceStore
 * before the menu opens, and opening it must read them again each time. A zero count hides an
 * entry's badge, and large counts share one image.
 */
package com.galrato.yiweibo.view;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.galrato.yiweibo.MainActivity;
import com.galrato.yiweibo.R;
import com.galrato.yiweibo.TestSupport;
import com.galrato.yiweibo.store.PreferenceStore;
import com.weibo.sdk.android.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.galrato.yiweibo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RightSlidingViewTest {
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        TestSupport.signInApp("alice");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ImageView badge(int entry) {
        // Each menu entry holds its own drawer_count_view, so the id is looked up inside the
        // entry.
        return (ImageView) mMain.findViewById(entry).findViewById(R.id.drawer_count_view);
    }

    /** Opens the sliding menu with the drawer button and waits until the badge of the entry shows. */
    private void openMenu(int entry, int visibility) throws InterruptedException {
        mMain.findViewById(R.id.custom_drawer_id).performClick();
        idleUntil(() -> {
            // Every poll moves the main looper's clock on by 100 ms so the menu's opening can go
            // on until the badge reaches the wanted visibility.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return badge(entry).getVisibility() == visibility;
        });
    }

    private void assertBadge(int entry, int drawable) {
        assertEquals(View.VISIBLE, badge(entry).getVisibility());
        // The badge image is identified by the drawable resource it was created from.
        assertEquals(drawable, shadowOf(badge(entry).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuShowsTheStoredUnreadCountsEachTimeItOpens() throws Exception {
        PreferenceStore.setToMeCommentsUnreadCount(mMain, 3);
        openMenu(R.id.comment_view, View.VISIBLE);
        assertBadge(R.id.comment_view, R.drawable.ico_drawer_3);
        // A zero count hides the badge with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge(R.id.mentioned_view).getVisibility());

        mMain.findViewById(R.id.custom_drawer_id).performClick();
        // A second of looper time lets the closing finish before the counts change, so the next
        // open reads fresh values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(mMain.getSlidingMenu().isMenuShowing());
        PreferenceStore.setToMeCommentsUnreadCount(mMain, 0);
        PreferenceStore.setMentionedTweetsUnreadCount(mMain, 2);
        // The comment badge turning invisible shows that the new counts were read, and the
        // mentioned badge is checked after that.
        openMenu(R.id.comment_view, View.INVISIBLE);
        assertBadge(R.id.mentioned_view, R.drawable.ico_drawer_2);
    }

    @Test
    public void countsAboveTenShareOneBadge() throws Exception {
        PreferenceStore.setMentionedTweetsUnreadCount(mMain, 10);
        PreferenceStore.setMentionedCommentsUnreadCount(mMain, 12);
        openMenu(R.id.mentioned_comment_view, View.VISIBLE);
        // A count of exactly 10 still has its own image; 12 uses the shared 10-plus one.
        assertBadge(R.id.mentioned_view, R.drawable.ico_drawer_10);
        assertBadge(R.id.mentioned_comment_view, R.drawable.ico_drawer_10_plus);
    }
}
