/*
 * Tests the status editor CreateSthActivity: opening it from the main menu, its word count,
 * inserting mentions, topics and emotions, pictures from the camera or gallery, the place, and
 * shared intents. Sends go through runSendService and are then read back from the signed-in user's
 * home timeline through homeTimeline. Every test starts with a reset server, a signed-in user and
 * an empty send store. The nested Media provider answers every media query with the file in sFile,
 * so a test sets sFile before it delivers a picture result.
 */
package com.galrato.yiweibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.util.EmotionUtils;
import com.weibo.sdk.android.Oauth2AccessToken;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.galrato.yiweibo.TestSupport.call;
import static com.galrato.yiweibo.TestSupport.idleUntil;
import static com.galrato.yiweibo.TestSupport.runSendService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WritingTest {
    /**
     * Token of the signed-in user, used to follow another user and to read the timeline back.
     */
    private Oauth2AccessToken mAlice;

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        mAlice = TestSupport.signInApp("alice");
        // getInstance gives one shared store, so it is emptied before each test and no queued
        // content carries over.
        ContentToSendDataStore.getInstance().cleanAll();
    }

    @Test
    public void newStatusIsSentAndShown() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_create);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateSthActivity.class.getName(), started.getComponent().getClassName());
        CreateSthActivity editor = Robolectric.buildActivity(CreateSthActivity.class, started).setup().get();
        text(editor).setText("hello 世界");
        // The editor finishes as soon as send is pressed, and the status reaches the server only
        // when runSendService runs afterwards.
        editor.findViewById(R.id.send_btn).performClick();
        assertTrue(editor.isFinishing());
        runSendService();
        // The newest status comes first, so index 0 holds the one just sent.
        assertEquals("hello 世界", homeTimeline().getJSONObject(0).getString("text"));
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The success notice is taken to be the last child added to main's content view, and the
        // check repeats until its text matches.
        idleUntil(() -> main.getString(R.string.send_tweet_successfully).equals(
                ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString()));
    }

    @Test
    public void wordCountAllowsSendingFromOneTo140() throws Exception {
        CreateSthActivity editor = Robolectric.buildActivity(CreateSthActivity.class).setup().get();
        TextView count = (TextView) editor.findViewById(R.id.word_count_button);
        View send = editor.findViewById(R.id.send_btn);
        String[] texts = {"", "a", "ab", "abc", "中", "中a", "ＡＢ", repeat("中", 140), repeat("中", 141),
                repeat("a", 280), repeat("a", 281)};
        String[] left = {"140", "139", "139", "138", "139", "138", "138", "0", "-1", "0", "-1"};
        boolean[] enabled = {false, true, true, true, true, true, true, true, false, true, false};
        for (int i = 0; i < texts.length; i++) {
            // Setting "x" first means every case, the empty one included, is reached by a real
            // edit from a known text.
            text(editor).setText("x");
            text(editor).setText(texts[i]);
            // The text is passed as the assertion message, so a failure names its case.
            assertEquals(texts[i], left[i], count.getText().toString());
            assertEquals(texts[i], enabled[i], send.isEnabled());
        }
    }

    @Test
    public void mentionTopicAndEmotionInsertText() throws Exception {
        TestSupport.token("bob");
        // The signed-in user follows a second user, and the mention suggestions then offer that
        // user.
        call(l -> new FriendshipsAPI(mAlice).create(TestSupport.uid("bob"), null, l));
        // As on a device, the editor's window is shown and has the focus, so the suggestions drop down.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        CreateSthActivity editor = Robolectric.buildActivity(CreateSthActivity.class).setup()
                .windowFocusChanged(true).get();
        // The property matters only while the editor is set up, so it is cleared at once and other
        // tests keep the default.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        AutoCompleteTextView text = text(editor);
        text.requestFocus();
        text.setText("hi ");
        text.setSelection(3);
        editor.findViewById(R.id.mention_btn).performClick();
        // The mention button puts an @ at the caret, and typing one letter after it brings up the
        // suggestion popup.
        text.getText().append("b");
        idleUntil(text::isPopupShowing);
        assertEquals("bob", text.getAdapter().getItem(0));
        text.setListSelection(0);
        text.performCompletion();
        // Completion replaces the typed prefix with the whole name and adds a trailing space.
        assertEquals("hi @bob ", text.getText().toString());

        editor.findViewById(R.id.add_topic_btn).performClick();
        assertEquals("hi @bob ##", text.getText().toString());
        // Adding "##" makes the text 10 characters long, and a selection end of 9 puts the caret
        // between the two # signs for the topic name.
        assertEquals(9, text.getSelectionEnd());

        text.setText("");
        editor.findViewById(R.id.emotion_btn).performClick();
        GridView grid = null;
        // The emotion panel is shown in a window of its own, so it is looked for among the window
        // manager's views, and the last GridView found is kept.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(editor.getWindowManager())).getViews()) {
            grid = v instanceof GridView ? (GridView) v : grid;
        }
        grid.performItemClick(null, 0, 0);
        // The first grid item inserts the first key of the normal emotion map inside square
        // brackets, so the grid order has to follow the map's iteration order.
        assertEquals("[" + EmotionUtils.getNormalEmotionMap().keySet().iterator().next() + "]",
                text.getText().toString());
    }

    @Test
    public void pictureFromCameraOrGalleryIsPreviewedAndSent() throws Exception {
        // Registered under the MediaStore authority, so queries and file opens on MediaStore URIs
        // reach Media.
        Robolectric.buildContentProvider(Media.class).create("media");
        ActivityController<CreateSthActivity> controller = Robolectric.buildActivity(CreateSthActivity.class).setup();
        CreateSthActivity editor = controller.get();
        editor.findViewById(R.id.take_photo_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.take_picture).performClick();
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The editor is recreated while the camera is in front.
        editor = controller.recreate().get();
        View preview = editor.findViewById(R.id.create_sth_container);
        Media.sFile = picture("camera.png");
        // The camera result carries no data, so the editor has to find the shot without it.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, preview.getVisibility());
        editor.findViewById(R.id.create_sth_layout_thumbnail_del).performClick();
        assertEquals(View.GONE, preview.getVisibility());

        editor.findViewById(R.id.take_photo_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.pick_picture).performClick();
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Media.sFile = picture("gallery.png");
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        assertEquals(View.VISIBLE, preview.getVisibility());
        text(editor).setText("look");
        editor.findViewById(R.id.send_btn).performClick();
        runSendService();
        JSONObject status = homeTimeline().getJSONObject(0);
        assertEquals("look", status.getString("text"));
        // An original_pic ending in .png shows that the picture was uploaded together with the
        // text.
        assertTrue(status.getString("original_pic").endsWith(".png"));
    }

    @Test
    public void placeIsShownAndSent() throws Exception {
        CreateSthActivity editor = Robolectric.buildActivity(CreateSthActivity.class).setup().get();
        TextView place = (TextView) editor.findViewById(R.id.location_info_view);
        editor.findViewById(R.id.add_location_btn).performClick();
        assertEquals(View.VISIBLE, place.getVisibility());
        // Between Guangzhou and Shenzhen: the raw point is nearer Guangzhou, the offset one Shenzhen.
        shadowOf((LocationManager) editor.getSystemService(Activity.LOCATION_SERVICE))
                .simulateLocation(location(LocationManager.NETWORK_PROVIDER));
        idleUntil(() -> "广州, 越秀区, 北京路".equals(place.getText().toString()));
        shadowOf((LocationManager) editor.getSystemService(Activity.LOCATION_SERVICE))
                .simulateLocation(location(LocationManager.GPS_PROVIDER));
        idleUntil(() -> "深圳, 福田区, 市民中心".equals(place.getText().toString()));
        text(editor).setText("here");
        editor.findViewById(R.id.send_btn).performClick();
        runSendService();
        JSONObject geo = homeTimeline().getJSONObject(0).getJSONObject("geo");
        assertEquals("113.657", geo.getString("longitude"));
        // The geo that was sent holds the fix's raw coordinates, read back as strings.
        assertEquals("22.836", geo.getString("latitude"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedTextOrImageOpensTheEditor() throws Exception {
        Intent shareText = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared");
        Intent shareImage = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("shared.png")));
        for (Intent share : new Intent[] {shareText, shareImage}) {
            // The manifest's filters must send both a shared text and a shared image to the
            // editor.
            assertEquals(CreateSthActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(share, 0).activityInfo.name);
        }
        CreateSthActivity editor = Robolectric.buildActivity(CreateSthActivity.class, shareText).setup().get();
        assertEquals("shared", text(editor).getText().toString());
        // A shared image shows the picture preview right after setup.
        editor = Robolectric.buildActivity(CreateSthActivity.class, shareImage).setup().get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.create_sth_container).getVisibility());
    }

    /** The device's media store: every row is the picture in sFile. */
    public static class Media extends ContentProvider {
        /**
         * Static, so a test can set it on whatever provider instance Robolectric created; it must
         * be set before any query or open.
         */
        static File sFile;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI and projection gets the same single DATA column with sFile's path, so
            // callers that read the file path are always pointed at sFile.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {sFile.getPath()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores nothing and always answers with "1" appended to the given URI.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens sFile read-only whatever the URI and the mode asked for.
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File picture(String name) throws Exception {
        // Writes a 40 by 30 black RGB PNG into the app's cache directory, replacing any earlier
        // file of that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static Location location(String provider) {
        // The same point for every provider, so only the provider tells two fixes apart.
        Location location = new Location(provider);
        location.setLongitude(113.657);
        location.setLatitude(22.836);
        return location;
    }

    private static AutoCompleteTextView text(Activity editor) {
        return (AutoCompleteTextView) editor.findViewById(R.id.edittext_id);
    }

    private JSONArray homeTimeline() throws Exception {
        // Parses the answer that call returns as JSON and returns its statuses array, with the
        // newest first.
        return new JSONObject(call(l -> new StatusesAPI(mAlice).friendsTimeline(0, 0, 20, 1, false,
                WeiboAPI.FEATURE.ALL, false, l))).getJSONArray("statuses");
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
