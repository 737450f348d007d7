/*
 * Checks SettingsActivity's preferences by their effects elsewhere in the app: the draft box entry
 * and its count, the update check, the system font, left-hand layout, timeline picture size, theme
 * colour and the per-kind notification toggles. Each test signs in as alice in setUp and starts
 * MainActivity. It then opens settings from the sliding menu with openSettings and acts on a
 * preference by its key, through click or, for list preferences, choose. Results are read back
 * from MainActivity, from a freshly built activity, from ReminderService's notifications or from
 * ContentToSendDataStore. firstRow builds the first timeline row's view from the adapter, so that
 * its text and picture can be inspected.
 */
package com.galrato.yiweibo;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Oauth2AccessToken mAlice;

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        // These fields are static on YiweiboApp and outlive a single test in the same JVM, so they
        // are reset before MainActivity reads them.
        YiweiboApp.sUserGroup = null;
        YiweiboApp.sSelectedGroupId = -1;
        mAlice = TestSupport.signInApp("alice");
    }

    @Test
    public void draftEntryShowsTheCountCleanDraftsEmptiesAndBackCloses() throws Exception {
        // The draft store is a singleton reached outside any activity, so it is emptied first to
        // make the count exactly 2.
        ContentToSendDataStore.getInstance().cleanAll();
        ContentToSendDataStore.getInstance().addTweet("one");
        ContentToSendDataStore.getInstance().addTweet("two");
        SettingsActivity settings = openSettings(startApp().get()).get();
        String title = settings.getString(R.string.enter_draft_box_text);
        // With drafts present the entry's title gets " (n)" appended; with none it is the bare
        // string, as checked after cleaning.
        assertEquals(title + " (2)", settings.findPreference("enterDraftBox").getTitle());

        // Entering the draft box only starts DraftboxActivity; the drafts stay until cleanDraftBox
        // is clicked.
        click(settings, "enterDraftBox");
        assertEquals(DraftboxActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Cleaning empties the store and updates the entry's title in place, without reopening the
        // settings.
        click(settings, "cleanDraftBox");
        assertEquals(title, settings.findPreference("enterDraftBox").getTitle());
        assertEquals(0, ContentToSendDataStore.getInstance().getItemsCount());

        // The action bar's home item closes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void checkForUpdatesAnswersNoUpdate() throws Exception {
        SettingsActivity settings = openSettings(startApp().get()).get();
        click(settings, "check_update");
        // The answer is delivered through the looper, so it is idled until the latest toast shows
        // the no-update text.
        idleUntil(() -> settings.getString(R.string.no_update_string).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void systemFontRelaunchesTheLauncherAndTextViewsFollow() throws Exception {
        // A posted status makes sure the timeline has a row whose text view can be checked.
        call(l -> new StatusesAPI(mAlice).update("alice says", null, null, l));
        MainActivity main = startApp().get();
        assertNotSame(YiweiboApp.getGlobalTypeface(), firstRowText(main).getTypeface());

        SettingsActivity settings = openSettings(main).get();
        click(settings, "use_system_font");
        // The switch relaunches MainActivity with CLEAR_TOP; Robolectric only records the start,
        // so the test builds the relaunched activity itself and checks that its rows now use the
        // global typeface.
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertSame(YiweiboApp.getGlobalTypeface(), firstRowText(again).getTypeface());
    }

    @Test
    public void leftHandMovesTheRefreshButtonToTheLeftCorner() throws Exception {
        ActivityController<MainActivity> main = startApp();
        View refresh = main.get().findViewById(R.id.kobe_btn);
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) refresh.getLayoutParams()).gravity);
        // Main is paused while settings are shown and resumed after they are destroyed, as on a
        // device; the same refresh view is checked afterwards without rebuilding, so the change
        // must be applied on resume.
        main.pause();
        ActivityController<SettingsActivity> settings = openSettings(main.get());
        click(settings.get(), "left_hand_behavior");
        settings.pause().stop().destroy();
        main.resume();
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) refresh.getLayoutParams()).gravity);
    }

    /** "0" shows no pictures in timeline rows, "1" the thumbnails, "2" (the default) the larger ones. */
    @Test
    public void timelineImagesValuesPickNoneThumbnailsOrLarger() throws Exception {
        // A blank 30 by 20 PNG is written to a temp file and uploaded, so the timeline holds a
        // status with a picture.
        File png = File.createTempFile("pic", ".png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        call(l -> new StatusesAPI(mAlice).upload("with picture", png.getPath(), null, null, l));
        MainActivity main = startApp().get();
        SettingsActivity settings = openSettings(main).get();
        // The row keeps its picture URL in the image view's tag; with the default, that tag holds
        // /small/.
        assertTrue(rowPicture(main).getTag().toString().contains("/small/"));

        // The same MainActivity is checked again after each choice, since firstRow builds the row
        // view anew from the adapter and so reflects the current setting.
        choose(settings, "timeline_images_settings", 1);
        assertTrue(rowPicture(main).getTag().toString().contains("/thumbnail/"));
        choose(settings, "timeline_images_settings", 0);
        // With 0 it is the picture's parent that is hidden, not the image view itself.
        assertEquals(View.GONE, ((View) rowPicture(main).getParent()).getVisibility());
        choose(settings, "timeline_images_settings", 2);
        assertTrue(rowPicture(main).getTag().toString().contains("/small/"));
    }

    @Test
    public void aPickedThemeColourColoursTheBarOfScreensOpenedAfterIt() throws Exception {
        // Index 2 is expected to give the green theme colour; the choice applies to screens opened
        // afterwards, so a new MainActivity is started to check it.
        choose(openSettings(startApp().get()).get(), "select_theme_color", 2);
        MainActivity main = startApp().get();
        // The action bar container is a platform view, found by its id in the android package; its
        // background is read from the private mBackground field by reflection.
        View bar = main.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        assertEquals(main.getResources().getColor(R.color.theme_color_green),
                ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        click(openSettings(main).get(), "select_theme_color");
        // Reopening the picker must show the saved choice as the checked item.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void aNotificationToggleTurnedOffSilencesItsKindInReminderService() throws Exception {
        Oauth2AccessToken bob = TestSupport.token("bob");
        // The id of alice's status lets bob comment on it, so alice has one new comment and one
        // new mention waiting.
        long id = new JSONObject(call(l -> new StatusesAPI(mAlice).update("mine", null, null, l))).getLong("id");
        call(l -> new CommentsAPI(bob).create("a comment", id, l));
        call(l -> new StatusesAPI(bob).update("hi @alice", null, null, l));
        // Only the comment toggle is clicked, turning that kind off while mentions stay on.
        click(openSettings(startApp().get()).get(), "commentNotificationToggle");

        // startCommand runs the service once; its results arrive off the main thread, hence the
        // idle-wait for the mention notification.
        Robolectric.buildService(ReminderService.class).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        idleUntil(() -> notifications.getNotification(ReminderService.NEW_MENTION_TWEETS_ID) != null);
        // The mention notification shows that the check ran, so a missing comments notification
        // comes from the toggle and not from timing.
        assertNull(notifications.getNotification(ReminderService.NEW_COMMENTS_ID));
    }

    private static ActivityController<MainActivity> startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the settings from the sliding menu. */
    private static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        // The settings button only starts an intent, and SettingsActivity is built from that
        // captured intent.
        main.findViewById(R.id.settings_btn).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Walks the preference list's adapter for the item whose key matches and clicks its position;
     * a key that is not found fails the test, with the key as the message.
     */
    private static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(key);
    }

    /**
     * Opens a list preference's dialog and picks the entry at the given index.
     */
    private static void choose(SettingsActivity settings, String key, int index) throws Exception {
        click(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        // The list dialog dismisses itself through a post on its window, which Robolectric's
        // looper leaves pending; dismissing here takes the same path.
        dialog.dismiss();
        // A condition that always holds makes idleUntil idle the main looper once, running what
        // the pick and the dismissal posted.
        idleUntil(() -> true);
    }

    private static TextView firstRowText(MainActivity main) throws Exception {
        return (TextView) firstRow(main).findViewById(R.id.weibo_content);
    }

    private static ImageView rowPicture(MainActivity main) throws Exception {
        return (ImageView) firstRow(main).findViewById(R.id.weibo_image_content);
    }

    /**
     * Waits until the adapter holds more than one item, then builds row 0's view with no convert
     * view, so every call shows the current settings.
     */
    private static View firstRow(MainActivity main) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.main_listview);
        idleUntil(() -> list.getAdapter().getCount() > 1);
        return list.getAdapter().getView(0, null, list);
    }
}
