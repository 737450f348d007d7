/*
 * Checks the service the app starts at launch with the clear-image-cache action. The service trims
 * the thumbnail folder to its 200 newest files, empties the image folder, and arms a wakeup alarm
 * twelve hours ahead that starts it again. setUp waits for ImageLoader's pending loads to end and
 * then removes the thumbnail folder, so that files() can create it afresh. run() builds and starts
 * the service, then idles until an alarm is scheduled, and the test takes that alarm as the sign
 * that the service's work is done.
 */
package com.galrato.yiweibo;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galrato.yiweibo.util.DiskCache;
import com.galrato.yiweibo.util.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static com.galrato.yiweibo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClearImageCacheServiceTest {

    /** Image loads that earlier tests left running write into this app's cache: they end, and what they wrote goes. */
    @Before
    public void setUp() throws Exception {
        // The map is read by reflection and locked while checked, because loads can still be
        // finishing while the looper idles.
        Map<?, ?> loads = ReflectionHelpers.getField(ImageLoader.getInstance(), "mPending");
        idleUntil(() -> {
            synchronized (loads) {
                return loads.isEmpty();
            }
        });
        File thumbnails = new File(DiskCache.getCacheDir(), "thumbnail");
        // A missing folder gives an empty array here, so the loop also works on a first run.
        for (File file : thumbnails.exists() ? thumbnails.listFiles() : new File[0]) {
            file.delete();
        }
        // The folder itself must go as well, or the mkdirs assertion in files() fails.
        thumbnails.delete();
    }

    @Test
    public void startedAtAppStartKeepsNewestThumbnailsEmptiesBigImagesAndArmsItsAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test uses the intent queued by the app's own start rather than building one, so it
        // also checks that launch starts the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.galrato.yiweibo.CLEAR_IMAGE_CACHE", started.getAction());
        // f000 is the oldest, so keeping the first names rather than the newest files fails.
        File thumbnails = files("thumbnail", 205);
        File images = files("image", 3);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        run(started, alarms);

        String[] left = thumbnails.list();
        Arrays.sort(left);
        // With 205 files and 200 kept, the five oldest (f000 to f004) go, which leaves f005 to
        // f204 once sorted by name.
        assertEquals(200, left.length);
        assertEquals("f005", left[0]);
        assertEquals("f204", left[199]);
        assertEquals(0, images.list().length);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Twelve hours is 12 * 3600 * 1000 = 43,200,000 ms past the current elapsed-realtime
        // clock.
        assertEquals(SystemClock.elapsedRealtime() + 12 * 3600 * 1000L, alarm.getTriggerAtMs());
        // The alarm starts the service again through its action.
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        Intent again = shadowOf(app).getNextStartedService();
        // The package manager must resolve the alarm's intent to ClearImageCacheService itself.
        assertEquals(ClearImageCacheService.class.getName(),
                app.getPackageManager().resolveService(again, 0).serviceInfo.name);
    }

    @Test
    public void aFirstStartWithNoCacheFoldersStillArmsTheAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No folders exist here, so the test passes only if the alarm is still armed when there is
        // nothing to clear.
        run(shadowOf(app).getNextStartedService(),
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)));
    }

    /** count files in a cache folder, f000 the oldest. */
    private static File files(String folder, int count) throws Exception {
        // mkdirs must return true, so the folder must not exist beforehand.
        File dir = new File(DiskCache.getCacheDir(), folder);
        assertTrue(dir.mkdirs());
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            File f = new File(dir, String.format("f%03d", i));
            assertTrue(f.createNewFile());
            // File i is (count - i) minutes old, so with 205 files f000 is 205 minutes old and
            // f204 is one minute old.
            f.setLastModified(now - (count - i) * 60000L);
        }
        return dir;
    }

    private static void run(Intent intent, ShadowAlarmManager alarms) throws Exception {
        Robolectric.buildService(ClearImageCacheService.class, intent).create().startCommand(0, 1);
        // An armed alarm marks the end of the service's work, so waiting for it orders the checks
        // after the clearing.
        idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
    }
}
