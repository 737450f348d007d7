/*
 * Maps image URLs to stable file paths, named by the MD5 hex of the URL, under subfolders of the
 * app cache dir. It also decodes local image files downscaled to a size limit. Path lookups create
 * their folder on demand. Decoding reads the image bounds first, then decodes once with the chosen
 * power-of-two sample size.
 */
package com.galrato.yiweibo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galrato.yiweibo.YiweiboApp;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Image files on disk: thumbnails and middle images under getCacheDir()/thumbnail, big images
 * under getCacheDir()/image (both trimmed by ClearImageCacheService). A URL always maps to the
 * same file.
 */
public class DiskCache {

    /**
     * The app's external cache dir, or its internal one when no external storage is mounted.
     */
    public static File getCacheDir() {
        Context context = YiweiboApp.getAppContext();
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, so this falls
        // back to internal storage.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Package-private, so thumbnail paths are resolved only inside this package.
     */
    static String getImagePathForThumbnail(String url) {
        return getImagePath("thumbnail", url);
    }

    public static String getImagePathForBigImage(String url) {
        return getImagePath("image", url);
    }

    /**
     * Decodes a local picture, scaled down to at most 1024 pixels a side; null if it can't be decoded.
     */
    public static Bitmap getImageFromDiskFile(String path) {
        return decodeFile(path, 1024, 1024);
    }

    /**
     * Decodes with the smallest power-of-two sample size that fits maxWidth by maxHeight.
     */
    static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An undecodable file leaves the size non-positive, so null is returned before a second
        // decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Worked example: 3000x2000 with max 1024 goes 1 (3000 too wide), 2 (1500 too wide), 4
        // (750x500 fits), so the sample size is 4.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The parent directory is created here, so callers can write the file directly.
     */
    private static String getImagePath(String dirName, String url) {
        File dir = new File(getCacheDir(), dirName);
        // The mkdirs result is ignored; an existing folder is fine.
        dir.mkdirs();
        return new File(dir, md5(url)).getPath();
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // %032x pads to 32 hex characters, because BigInteger drops leading zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Falls back to the hex of hashCode, which is still stable for the same URL but
            // shorter and more likely to collide.
            return Integer.toHexString(s.hashCode());
        }
    }
}
