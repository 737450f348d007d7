/*
 * Single shared loader that turns an image URL into a bitmap. It first looks in memory on the
 * calling thread; otherwise it runs a task on a three-thread pool that reads the disk file,
 * downloading it first when absent, decodes it within a size limit and posts the result to every
 * waiting listener on the UI thread. Thumbnail requests for the same URL are merged through
 * mPending, and their bitmaps are kept in an LRU memory cache sized in kilobytes. Each
 * middle-image request gets its own task and bitmap. FlushedInputStream wraps a stream to report
 * byte counts to a BigImageLoaderListener.
 */
package com.galrato.yiweibo.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.galrato.yiweibo.YiweiboApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images by URL: from memory (thumbnails only), else from the disk cache or the network on
 * a worker thread. Listeners are called on the UI thread with the URL exactly as asked for.
 * Middle images are never kept in memory, because their users recycle them.
 */
public class ImageLoader {

    public enum ImageType {
        THUMBNAIL, MIDDLE_IMAGE, IMAGE
    }

    public interface ImageLoaderListener {
        /**
         * tag is the object passed to loadThumbnail, handed back unchanged so the caller can match
         * the result to whatever asked for it.
         */
        void onImageLoadSuccessfully(Bitmap bitmap, String url, Object tag);

        void onImageLoadFailed(String url);
    }

    /**
     * Download progress of a big image, called on the download thread.
     */
    public interface BigImageLoaderListener extends ImageLoaderListener {
        /**
         * totalSize is the content length given to FlushedInputStream.
         */
        void onStart(int totalSize);

        /**
         * Callers that want a percentage must sum these counts and divide by totalSize.
         */
        void onProgress(int progress);
    }

    /**
     * Reports download progress (bytes read by each call) to a listener.
     */
    public static class FlushedInputStream extends FilterInputStream {
        private final int mContentLength;
        private final BigImageLoaderListener mListener;
        private boolean mStarted;

        public FlushedInputStream(InputStream in, int contentLength, BigImageLoaderListener listener) {
            super(in);
            mContentLength = contentLength;
            mListener = listener;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A single-byte read counts as 1; at end of stream the negative value is passed on, so
            // report can still send onStart without any progress.
            report(b < 0 ? b : 1);
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int n = super.read(buffer, offset, count);
            report(n);
            return n;
        }

        /**
         * onStart goes out exactly once, before any progress, even when the first read already
         * hits end of stream; a count of zero or less sends no progress.
         */
        private void report(int n) {
            if (mListener == null) {
                return;
            }
            if (!mStarted) {
                mStarted = true;
                mListener.onStart(mContentLength);
            }
            if (n > 0) {
                mListener.onProgress(n);
            }
        }
    }

    /**
     * Decode bounds in pixels passed to DiskCache.decodeFile: thumbnails fit in 1024 x 1024, while
     * middle images may be four times taller than wide.
     */
    private static final int MAX_THUMBNAIL_SIDE = 1024;
    private static final int MAX_MIDDLE_IMAGE_WIDTH = 1024;
    private static final int MAX_MIDDLE_IMAGE_HEIGHT = 4096;

    private static ImageLoader sInstance;

    private final LruCache<String, Bitmap> mThumbnailCache;
    /** Listener and tag pairs waiting for each thumbnail load in flight, keyed by URL. */
    private final Map<String, List<Object[]>> mPending = new HashMap<String, List<Object[]>>();
    /**
     * Three daemon workers: at most three downloads or decodes run at once, further requests
     * queue, and these threads never keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, ImageLoader.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    });

    private ImageLoader() {
        // An eighth of the heap, counted in KB.
        mThumbnailCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry costs its pixel bytes in KB plus one, so even a tiny bitmap counts;
                // for example, a 100 x 100 bitmap with 400-byte rows costs 40000 / 1024 + 1 = 40.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
            }
        };
    }

    /**
     * Synchronized so that two first callers cannot build two loaders with separate caches and
     * pools.
     */
    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    public Bitmap loadThumbnail(String url, ImageLoaderListener listener) {
        return loadThumbnail(url, listener, null);
    }

    /**
     * Returns the bitmap at once when it is in memory; otherwise null, and the listener hears later.
     */
    public Bitmap loadThumbnail(String url, ImageLoaderListener listener, Object tag) {
        // A null or empty URL returns null and starts no load, so its listener is never called.
        Bitmap bitmap = loadThumbnailFromCache(url);
        if (bitmap == null && !TextUtils.isEmpty(url)) {
            load(url, listener, tag, true);
        }
        return bitmap;
    }

    public Bitmap loadThumbnailFromCache(String url) {
        return TextUtils.isEmpty(url) ? null : mThumbnailCache.get(url);
    }

    /**
     * Always returns null; the listener gets a bitmap of its own to keep or recycle.
     */
    public Bitmap loadMiddleImage(String url, ImageLoaderListener listener) {
        if (!TextUtils.isEmpty(url)) {
            load(url, listener, null, false);
        }
        return null;
    }

    private void load(final String url, ImageLoaderListener listener, Object tag, final boolean thumbnail) {
        // The first caller's list becomes the shared one that later requests for the same URL
        // append to.
        final List<Object[]> waiting = new ArrayList<Object[]>();
        waiting.add(new Object[] {listener, tag});
        // Only thumbnails are shared: each middle image is decoded for its own listener.
        if (thumbnail) {
            synchronized (mPending) {
                List<Object[]> loading = mPending.get(url);
                if (loading != null) {
                    // Already loading: this listener is told with the others.
                    loading.add(waiting.get(0));
                    return;
                }
                // Registered under the lock before the task starts, so a request that arrives
                // during the download joins this list instead of starting another download.
                mPending.put(url, waiting);
            }
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = thumbnail ? fetch(url, MAX_THUMBNAIL_SIDE, MAX_THUMBNAIL_SIDE)
                        : fetch(url, MAX_MIDDLE_IMAGE_WIDTH, MAX_MIDDLE_IMAGE_HEIGHT);
                if (bitmap != null && thumbnail) {
                    // Cached before the URL leaves mPending, so a request that arrives between the
                    // two steps finds the bitmap in memory rather than starting a second load.
                    mThumbnailCache.put(url, bitmap);
                }
                if (thumbnail) {
                    synchronized (mPending) {
                        // Once removed, a new request for this URL starts a fresh load when
                        // nothing was cached, for example after a failure.
                        mPending.remove(url);
                    }
                }
                YiweiboApp.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // By now the URL has left mPending, so no other thread adds to this list
                        // any more.
                        for (Object[] entry : waiting) {
                            ImageLoaderListener l = (ImageLoaderListener) entry[0];
                            // A null listener is allowed; the load still fills the thumbnail
                            // cache.
                            if (l == null) {
                                continue;
                            }
                            if (bitmap != null) {
                                l.onImageLoadSuccessfully(bitmap, url, entry[1]);
                            } else {
                                l.onImageLoadFailed(url);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the image from the disk cache, downloading it there first if needed. Null on failure.
     */
    private static Bitmap fetch(String url, int maxWidth, int maxHeight) {
        // Thumbnails and middle images of one URL share this disk file; only the decode bounds
        // differ.
        File file = new File(DiskCache.getImagePathForThumbnail(url));
        try {
            if (!file.exists()) {
                download(url, file);
            }
            Bitmap bitmap = DiskCache.decodeFile(file.getPath(), maxWidth, maxHeight);
            if (bitmap == null) {
                // Not an image: fetch it again next time.
                file.delete();
            }
            return bitmap;
        } catch (Throwable e) {
            // OutOfMemoryError included, so the waiting listeners are still told.
            Log.e(ImageLoader.class.getSimpleName(), url + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes to a temporary file first, so an interrupted or parallel download leaves no broken
     * cache entry.
     */
    private static void download(String url, File file) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Up to 5 s to connect and 30 s of waiting on each read; a timeout raises IOException,
        // which fetch turns into null.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        InputStream in = connection.getInputStream();
        // Created in the target's directory, so renameTo moves the file within one directory.
        File tmpFile = File.createTempFile("download", ".tmp", file.getParentFile());
        try {
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // A failed rename becomes an IOException, which fetch logs before returning null.
            if (!tmpFile.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            in.close();
            // Nothing left to delete after a successful rename.
            tmpFile.delete();
        }
    }
}
