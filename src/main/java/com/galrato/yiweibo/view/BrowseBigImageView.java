/*
 * Full-screen viewer for one large post image, hosted by BrowseBigImageActivity. setImageUrl maps
 * the URL to a disk-cache path and shows a decodable cached file at once. Otherwise a background
 * thread downloads the file into that path while a progress bar advances, then runs displayImage
 * on the UI thread. GIFs, judged by URL suffix, go to a GIFView; other images are decoded with a
 * memory-bounded sample size into a zoomable ImageViewTouch. The hidden progress bar marks an
 * image as shown, and saveImageToDisk copies the cached file into the public Pictures directory on
 * another thread.
 */
package com.galrato.yiweibo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galrato.yiweibo.BrowseBigImageActivity;
import com.galrato.yiweibo.R;
import com.galrato.yiweibo.util.DiskCache;
import com.galrato.yiweibo.util.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * A view used to browse a big image.
 * 
 */
public class BrowseBigImageView extends FrameLayout {
    /**
     * Both image views start GONE; displayImage makes exactly one of them visible.
     */
    private ImageViewTouch mTouchImageView;
    private GIFView mGIFView;
    private final ProgressBar mProgressBar;

    /**
     * Current URL: it skips repeated setImageUrl calls, chooses GIF or bitmap display by its
     * suffix and supplies the saved file's extension.
     */
    private String mImageUrl;
    /**
     * Disk-cache path for mImageUrl; the download writes here, and display and saving both read
     * from here.
     */
    private String mImagePath;

    /**
     * Total size reported when the download starts, also used as the progress bar's maximum.
     */
    private int mTotalImageSize;

    /**
     * The context must be a BrowseBigImageActivity: a single tap casts to it to show the top bar,
     * and display and save code cast it as well.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public BrowseBigImageView(Context context) {
        super(context);

        setBackgroundColor(0xff000000);

        mTouchImageView = new ImageViewTouch(context);
        mGIFView = new GIFView(context);

        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mTouchImageView.setLayoutParams(param);

        mTouchImageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
        mTouchImageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                ((BrowseBigImageActivity) getContext()).activeTopBar();
            }
        });
        mTouchImageView.setVisibility(View.GONE);
        addView(mTouchImageView);

        mGIFView.setLayoutParams(param);
        mGIFView.setVisibility(View.GONE);
        addView(mGIFView);

        // Added last so it sits above both image views; 3px tall, centered vertically and inset by
        // double_padding on each side.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 3);
        params.gravity = Gravity.CENTER;
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.double_padding);
        params.rightMargin = params.leftMargin;
        mProgressBar.setLayoutParams(params);
        addView(mProgressBar);
    }

    private String getFilenameToSave() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Calendar.MONTH counts from 0, so the name adds 1 to it.
        Calendar rightNow = Calendar.getInstance();
        // Extension taken from the last dot of the URL, e.g. ".jpg" for a URL ending in
        // "photo.jpg".
        String imagePostfix = mImageUrl.substring(mImageUrl.lastIndexOf("."));

        // The name is year_month_day_hash plus the extension. Saving the same URL on the same day
        // overwrites the same file.
        File filename = new File(path, rightNow.get(Calendar.YEAR) + "_" + (rightNow.get(Calendar.MONTH) + 1) + "_"
                + rightNow.get(Calendar.DAY_OF_MONTH) + "_" + mImageUrl.hashCode() + imagePostfix);
        return filename.getPath();
    }

    /**
     * Only the zoomable view can report scrolling, so while a GIF or the progress bar is showing
     * this returns false.
     */
    public boolean canScroll(int direction) {
        if (mTouchImageView.getVisibility() == View.VISIBLE) {
            return mTouchImageView.canScroll(direction);
        } else {
            return false;
        }
    }

    /**
     * Saves the big image to the public pictures directory.
     */
    public void saveImageToDisk() {
        // Copies the cached file on a worker thread, then posts a toast through runOnUiThread,
        // which needs the context to be an Activity. A missing cache file, or any read, write or
        // close error, reports failure.
        new Thread() {
            @Override
            public void run() {
                boolean saveSuccessful = true;
                File filename = new File(getFilenameToSave());
                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                try {
                    inBuff = new BufferedInputStream(new FileInputStream(mImagePath));
                    outBuff = new BufferedOutputStream(new FileOutputStream(filename));
                    byte[] buffer = new byte[5 * 1024];
                    int len = 0;
                    while ((len = inBuff.read(buffer)) != -1) {
                        outBuff.write(buffer, 0, len);
                    }
                    outBuff.flush();
                } catch (FileNotFoundException ex) {
                    Log.d(BrowseBigImageView.class.getSimpleName(), ex.getMessage(), ex);
                    saveSuccessful = false;
                } catch (IOException ex) {
                    Log.d(BrowseBigImageView.class.getSimpleName(), ex.getMessage(), ex);
                    saveSuccessful = false;
                } finally {
                    // A failed close also reports failure, even if the copy loop finished.
                    try {
                        if (inBuff != null) {
                            inBuff.close();
                        }
                        if (outBuff != null) {
                            outBuff.close();
                        }
                    } catch (FileNotFoundException ex) {
                        Log.d(BrowseBigImageView.class.getSimpleName(), ex.getMessage(), ex);
                        saveSuccessful = false;
                    } catch (IOException ex) {
                        Log.d(BrowseBigImageView.class.getSimpleName(), ex.getMessage(), ex);
                        saveSuccessful = false;
                    }
                }
                final boolean finalSavedSuccessful = saveSuccessful;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalSavedSuccessful) {
                            // The success toast appends the full path of the saved file to the
                            // message.
                            Toast.makeText(
                                    getContext(),
                                    getContext().getString(R.string.save_image_successful)
                                            + filename.getPath(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), R.string.save_image_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Only the bitmap view is checked, so this returns false while a GIF is shown.
     */
    public boolean shouldEnableSaveMenu() {
        return mTouchImageView.getVisibility() == View.VISIBLE;
    }

    private Bitmap loadBitmapFromLocalFile(String path) {
        // The memory budget is shared among all images of the activity: 15 MiB (15,728,640 bytes)
        // divided by getImagesCount, or the whole budget under any other host.
        int imageCounts = 1;
        if (getContext() instanceof BrowseBigImageActivity) {
            imageCounts = ((BrowseBigImageActivity) getContext()).getImagesCount();
        }

        // Limit single bitmap's size to 15M for RGB_8888 config.
        // Limit memory usage to 15M * [image counts].
        int maxImageSize = 15 * 1024 * 1024 / imageCounts;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        try {
            // A bounds-only decode reads just the dimensions; an undecodable file leaves them at
            // -1, and the method returns null.
            BitmapFactory.decodeFile(path, opt);
            if (opt.outWidth != -1 && opt.outHeight != -1) {
                int scale = 1;
                // Estimates 4 bytes per pixel and doubles inSampleSize until it fits. A 4000x3000
                // image needs 48,000,000 bytes: alone (budget 15,728,640) scale 2 gives
                // 12,000,000; among three images (budget 5,242,880) scale 4 gives 3,000,000.
                if (opt.outWidth * opt.outHeight * 4 > maxImageSize) {
                    do {
                        scale *= 2;
                    } while (opt.outWidth * opt.outHeight * 4 / scale / scale > maxImageSize);
                }
                BitmapFactory.Options opt1 = new BitmapFactory.Options();
                opt1.inJustDecodeBounds = false;
                opt1.inSampleSize = scale;
                return BitmapFactory.decodeFile(path, opt1);
            }
        } catch (Exception ex) {
            // Decoding errors are logged and end in null, so displayImage reports false.
            Log.e(BrowseBigImageView.class.getSimpleName(), ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns whether big image has been totally downloaded or not.
     * 
     * @return
     */
    public boolean isAvailableToSave() {
        // The bar is hidden only in displayImage after an image is shown, so a pending or failed
        // download keeps this false.
        return mProgressBar.getVisibility() == View.GONE;
    }

    /**
     * Decodes and displays the image in {@code mImagePath}.
     */
    private boolean displayImage() {
        // Returns true once a view shows the image; the GIF branch hands over the path without
        // decoding it, while the bitmap branch returns false when decoding yields null.
        boolean displayed = false;
        // The choice depends on the URL suffix, not on the file's contents.
        if (mImageUrl.endsWith("gif")) {
            mGIFView.setFilePath(mImagePath);
            mGIFView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            ((BrowseBigImageActivity) getContext()).enableSaveMenu();
            displayed = true;
        } else {
            Bitmap bmp = loadBitmapFromLocalFile(mImagePath);
            if (bmp != null) {
                Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                // get the max size of touch image view
                LayoutParams lp = (LayoutParams) mTouchImageView.getLayoutParams();
                // The available area is the whole display minus the touch view's margins, not the
                // view's measured size.
                int touchImageViewWidth = display.getWidth() - lp.leftMargin - lp.rightMargin;
                int touchImageViewHeight = display.getHeight() - lp.topMargin - lp.bottomMargin;

                // get the bmp's size
                int bmpWidth = bmp.getWidth();
                int bmpHeight = bmp.getHeight();

                float widthScale = touchImageViewWidth * 1.0f / bmpWidth;
                float heightScale = touchImageViewHeight * 1.0f / bmpHeight;
                float fitScale = Math.min(widthScale, heightScale);

                // This is 1 when width limits the fit, and widthScale/heightScale otherwise, the
                // zoom that fills the width. Display 1080x1920 with a 1000x4000 bitmap: widthScale
                // 1.08, heightScale 0.48, fitScale 0.48, scale 1080/0.48/1000 = 2.25.
                float scale = touchImageViewWidth / fitScale / bmp.getWidth();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                mProgressBar.setVisibility(View.GONE);
                mTouchImageView.setImageBitmap(bmp, matrix, -1.f, -1.f);
                mTouchImageView.setVisibility(View.VISIBLE);
                ((BrowseBigImageActivity) getContext()).enableSaveMenu();

                displayed = true;
            }
        }
        return displayed;
    }

    /**
     * Sets image's url and sets big image with it.
     * 
     * @param imageUrl
     */
    @SuppressLint("SdCardPath")
    public void setImageUrl(String imageUrl) {
        // filter repeated url
        if (TextUtils.isEmpty(imageUrl) || imageUrl.equals(mImageUrl)) {
            return;
        }

        // Set before the cache check, so later calls with this URL return early whatever the
        // outcome of this load.
        mImageUrl = imageUrl;
        mImagePath = DiskCache.getImagePathForBigImage(imageUrl);
        File imageFile = new File(mImagePath);
        if (imageFile.exists()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // A cached file is used only if its header decodes; otherwise, or if display fails,
            // the code falls through and downloads again into the same path.
            BitmapFactory.decodeFile(mImagePath, opt);
            if (opt.outWidth != -1 && opt.outHeight != -1) {
                if (displayImage()) {
                    return;
                }
            }
        }

        // download image to disk
        final ImageLoader.BigImageLoaderListener listener = new ImageLoader.BigImageLoaderListener() {
            @Override
            public void onImageLoadSuccessfully(Bitmap bitmap, String url, Object source) {
                // show big image, or GIF
                displayImage();
            }

            @Override
            public void onImageLoadFailed(String imageUrl) {
            }

            @Override
            public void onStart(int totalSize) {
                // The maximum is the total size, the start adds 1, and each onProgress value is
                // added as a step rather than set as a position.
                mTotalImageSize = totalSize;
                mProgressBar.setMax(mTotalImageSize);
                mProgressBar.incrementProgressBy(1);
            }

            @Override
            public void onProgress(int progress) {
                mProgressBar.incrementProgressBy(progress);
            }
        };
        // Network work runs off the UI thread with a 5 s connect and 30 s read timeout. The file
        // is written to the same cache path that setImageUrl checks. Each outcome is posted back
        // to the UI thread, since displayImage changes views.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(mImageUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(30000);
                    saveToDiskFromInputStream(
                            new ImageLoader.FlushedInputStream(urlConnection.getInputStream(), urlConnection
                                    .getContentLength(), listener), DiskCache
                                    .getImagePathForBigImage(mImageUrl));
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageLoadSuccessfully(null, mImageUrl, null);
                        }
                    });
                } catch (final Exception ex) {
                    Log.e(ImageLoader.class.getSimpleName(), ex.getMessage(), ex);
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageLoadFailed(mImageUrl);
                        }
                    });
                } finally {
                    if (urlConnection != null) {
                        // Runs on success and on failure.
                        urlConnection.disconnect();
                    }
                }
            }
        }.start();

    }
    
    /**
     * 将输入流存入本地文件
     */
    private void saveToDiskFromInputStream(InputStream is, String filePath) throws IOException {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
            // Each read may return fewer bytes than the 2049-byte buffer, so only byteRead bytes
            // are written.
            byte[] buffer = new byte[2049];
            int byteRead = 0;
            while ((byteRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, byteRead);
            }
            bos.flush();
        } catch (IOException e) {
            // A dropped download or a failed write leaves no partial file to be taken for the
            // image; the caller reports the failure.
            Log.e(BrowseBigImageView.class.getSimpleName(), e.getMessage(), e);
            new File(filePath).delete();
            throw e;
        } finally {
            if (bos != null) {
                try {
                    // A close failure is only logged and does not fail the call.
                    bos.close();
                } catch (IOException e) {
                    Log.e(BrowseBigImageView.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }
    }
}
