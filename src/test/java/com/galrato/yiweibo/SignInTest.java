/*
 * Covers MainActivity's sign-in dialog. One test first feeds the empty list a fling and then
 * confirms the name "erin". It then waits until PreferenceStore holds that name, a valid token and
 * the uid StandInServer gave the account, and until the main list wraps a HomeTimelineAdapter. The
 * other test cancels the dialog and expects the activity to finish. The server is reset before
 * each test.
 */
package com.galrato.yiweibo;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.galrato.yiweibo.store.PreferenceStore;
import com.weibo.sdk.android.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.galrato.yiweibo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void resetServer() {
        StandInServer.reset();
    }

    @Test
    public void signInSavesTokenAndOpensHomeTimeline() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.main_listview);
        // The list has no timeline yet: a fling that comes to rest must not fail.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // FLING followed by IDLE is how a fling ends; the listener is called directly because no
        // real scrolling can happen here.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A name no other test signs in with: PreferenceStore keeps the last saved name in memory.
        ((EditText) dialog.findViewById(android.R.id.custom).getRootView().findFocus()).setText("erin");
        // Confirming starts a sign-in whose results are awaited below, not read at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        idleUntil(() -> "erin".equals(PreferenceStore.readUserName(activity)));
        assertTrue(PreferenceStore.readAccessToken(activity).isSessionValid());
        // Called only so that uid("erin") has a value; it asks StandInServer again for the same
        // account, whose uid must match the one the app saved.
        TestSupport.token("erin");
        assertEquals(TestSupport.uid("erin"), PreferenceStore.readUserId(activity));
        // The list's adapter is a HeaderViewListAdapter, so the class name is taken from the
        // adapter it wraps.
        assertEquals("HomeTimelineAdapter", ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
                .getClass().getSimpleName());
    }

    @Test
    public void cancelFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the work posted by the cancel click run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
