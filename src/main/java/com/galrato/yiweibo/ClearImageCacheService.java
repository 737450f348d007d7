/*
 * An IntentService that trims the on-disk image cache and then reschedules itself. Each run keeps
 * the MAX_THUMBNAIL_NUM newest files in the cache's "thumbnail" folder and MAX_BIGIMAGE_NUM in its
 * "image" folder. It then sets a one-shot wakeup alarm one interval ahead, which starts a service
 * with the "com.galrato.yiweibo.CLEAR_IMAGE_CACHE" action in this package.
 */
package com.galrato.yiweibo;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galrato.yiweibo.util.DiskCache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ClearImageCacheService extends IntentService {

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, i.e. 12 hours, which still fits in an int.
     */
    public static final int CLEAR_IMAGE_CACHE_SERVICE_INTERVAL = 1000 * 60 * 60 * 12;

    private static final String SERVICE_NAME = "com.galrato.yiweibo.ClearImageCacheService";
    private static final int MAX_THUMBNAIL_NUM = 200;
    /**
     * With 0, every file in the image folder is deleted on each run.
     */
    private static final int MAX_BIGIMAGE_NUM = 0;
    
    public ClearImageCacheService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	File cacheDir = DiskCache.getCacheDir();
        File thumbNailCacheDir = new File(cacheDir + File.separator + "thumbnail");
        File imageCacheDir = new File(cacheDir + File.separator + "image");
        
        deleteEldestFiles(thumbNailCacheDir, MAX_THUMBNAIL_NUM);
        deleteEldestFiles(imageCacheDir, MAX_BIGIMAGE_NUM);
        
        AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.galrato.yiweibo.CLEAR_IMAGE_CACHE").setPackage(getPackageName());
        PendingIntent pi = PendingIntent.getService(getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; the alarm fires once, so
        // the schedule continues only because each run sets the next one.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CLEAR_IMAGE_CACHE_SERVICE_INTERVAL, pi);
    }
    
    /**
     * Clear files. If the count of all files is larger than the parameter availableNum, 
     * sort all the files in order of last modified date, 
     * and then delete the eldest rest files in the directory. 
     * @param dir
     * @param availableNum
     */
    private static void deleteEldestFiles(File dir, int availableNum) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // Newest first, so every index from availableNum on holds an older file; e.g. 250
            // thumbnails with a limit of 200 deletes indices 200 to 249, the 50 oldest.
            sortFilesByDate(files);
            if (files.length > availableNum) {
                for (int i = availableNum; i < files.length; i++) {
                    // The result of delete is ignored, so a file that cannot be removed simply
                    // stays.
                    files[i].delete();
                }
            }
        }
    }
    
    /**
     * Sort files by last modified date, newest first.
     * @param files
     */
    private static void sortFilesByDate(File[] files) {
        Arrays.sort(files, new Comparator<File>(){
            public int compare(File f1, File f2) 
            {
                // Comparing f2 against f1 reverses the natural order, giving descending
                // modification times.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            } 
        });
    }
}
