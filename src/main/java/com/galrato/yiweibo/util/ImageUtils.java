/*
 * Binds bitmaps from the ImageLoader singleton to ImageViews, and resolves file paths from picker
 * or camera Uris. Each update method first sets the view's tag to the URL it asks for, then asks
 * the loader for a bitmap it can return at once. On a hit the bitmap is shown and the method
 * returns true. On a miss a placeholder is shown and false is returned, and the listener handed to
 * the loader is what receives any later result. The private listener compares that tag with the
 * delivered URL, so a view that was re-tagged for another URL is not overwritten.
 */
package com.galrato.yiweibo.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galrato.yiweibo.R;

public class ImageUtils {

    public static final int MAX_TWEET_IMAGE_VIEW_HEIGHT = 1024;

    /**
     * Default callback for the loader. It sets the delivered bitmap only if the view still wants
     * that URL, and can optionally fade it in and notify a callback.
     */
    private static class DefaultImageLoaderListener implements ImageLoader.ImageLoaderListener {

        private final ImageView mImageView;

        private final boolean mFadeinAnim;

        private ViewUtils.LoadImageCallback mCallback = null;

        public DefaultImageLoaderListener(ImageView imageView) {
            mImageView = imageView;
            mFadeinAnim = false;
        }

        public DefaultImageLoaderListener(ImageView imageView, ViewUtils.LoadImageCallback callback, boolean fadeInAnim) {
            mImageView = imageView;
            mCallback = callback;
            mFadeinAnim = fadeInAnim;
        }

        @Override
        public void onImageLoadSuccessfully(Bitmap bitmap, String url, Object tag) {
            // A null tag means nobody claimed the view, so any bitmap is accepted. Otherwise the
            // URL must equal the tag, which drops late results for a view now showing something
            // else.
            if (mImageView.getTag() == null || mImageView.getTag().equals(url)) {
                mImageView.setImageBitmap(bitmap);
                if (mFadeinAnim) {
                    mImageView.startAnimation(AnimationUtils.loadAnimation(mImageView.getContext(), android.R.anim.fade_in));
                }
                if (mCallback != null) {
                    mCallback.imageLoaded(bitmap, url);
                }
            }
        }

        @Override
        public void onImageLoadFailed(String url) {
            // Failures are ignored, so the view keeps whatever placeholder the update method set.
            ;
        }
    }

    /**
     * 从照相、选择图片等Intent返回的Uri中取得图片路径
     */
    public static String getPicPathFromUri(Uri uri, Activity activity) {
        // Uris whose path starts with "/external" are media-store entries and are resolved through
        // the DATA column. Any other Uri's path is returned unchanged as the file path.
        String value = uri.getPath();
        if (value.startsWith("/external")) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read. The cursor comes from managedQuery, so its lifecycle is
            // tied to the activity.
            cursor.moveToFirst();
            value = cursor.getString(column_index);
        }
        return value;
    }

    public static boolean updateThumbnailImageView(String url, ImageView imageView, ImageLoader.ImageLoaderListener listener,
                                                   boolean isToSmallImgUrl) {

        boolean hasCache = false;
        if (isToSmallImgUrl) {
            // String.replace rewrites every occurrence, so ".../thumbnail/a.jpg" becomes
            // ".../small/a.jpg", along with any other "thumbnail" in the URL.
            url = url.replace("thumbnail", "small");
        }
        // The tag is set after the rewrite, so it matches the URL actually requested from the
        // loader.
        imageView.setTag(url);
        Bitmap thumbNail = ImageLoader.getInstance().loadThumbnail(url, listener);
        if (thumbNail != null) {
            imageView.setImageBitmap(thumbNail);
            imageView.setVisibility(View.VISIBLE);
            hasCache = true;
        } else {
            imageView.setImageResource(R.drawable.preview_pic_loading);
        }
        return hasCache;
    }

    /**
     * Same hit/placeholder flow as the thumbnail version, but it asks the loader's middle-size
     * path and uses the caller's listener.
     */
    public static boolean updateMiddleImageView(String url, ImageView imageView, ImageLoader.ImageLoaderListener listener) {

        boolean hasCache = false;
        imageView.setTag(url);
        Bitmap thumbNail = ImageLoader.getInstance().loadMiddleImage(url, listener);
        if (thumbNail != null) {
            imageView.setImageBitmap(thumbNail);
            imageView.setVisibility(View.VISIBLE);
            hasCache = true;
        } else {
            imageView.setImageResource(R.drawable.preview_pic_loading);
        }
        return hasCache;
    }

    public static boolean updateThumbnailImageView(String url, ImageView imageView, Drawable defaultImage) {
        boolean hasCache = false;
        imageView.setTag(url);
        // Uses the default listener without fade-in or callback. On a miss the caller-supplied
        // drawable is shown, not the loading resource.
        Bitmap thumbNail = ImageLoader.getInstance().loadThumbnail(url, new DefaultImageLoaderListener(imageView));
        if (thumbNail != null) {
            imageView.setImageBitmap(thumbNail);
            imageView.setVisibility(View.VISIBLE);
            hasCache = true;
        } else {
            imageView.setImageDrawable(defaultImage);
        }
        return hasCache;
    }

    /**
     * Same flow as the drawable overload, but a bitmap that arrives later fades in. hasCache
     * starts true and is cleared only on a miss, which gives the same result as the other methods.
     */
    public static boolean updateBigAvatarImageView(String url, ImageView imageView, Drawable defaultImage) {
        boolean hasCache = true;
        imageView.setTag(url);
        Bitmap thumbNail = ImageLoader.getInstance()
                .loadThumbnail(url, new DefaultImageLoaderListener(imageView, null, true));
        if (thumbNail != null) {
            imageView.setImageBitmap(thumbNail);
            imageView.setVisibility(View.VISIBLE);
        } else {
            hasCache = false;
            imageView.setImageDrawable(defaultImage);
        }
        return hasCache;
    }
}
