/*
 * Avatar widget that shows an image clipped to a circle (an ellipse if the view is not square) and
 * paints a colored ring over its edge. The frame holds one inner RoundedImageView that fills it.
 * The image setters delegate to that view and record whether a placeholder resource or a real
 * bitmap is showing. The ring is painted in draw() after the children, so it lies on top of the
 * image; its stroke width comes from the left padding.
 */
package com.galrato.yiweibo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrato.yiweibo.R;

/**
 * {@code AvatarView} represents an avatar image view. It shows a round image, and outer draws a border ring.
 * 
 */
public class AvatarView extends FrameLayout {

    private final RoundedImageView mImageView;
    private final Paint mRingOuterOverlayPaint;
    private int mBorderColor;

    /**
     * True after setImageResource, false after either bitmap setter; read through
     * isUsingBackupResource.
     */
    private boolean mIsBackupAvatarResource;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A zero left padding is replaced by 2px on every side; the stroke width below is read
        // after this, so with that default it is 4px.
        if (getPaddingLeft() == 0) {
            setPadding(2, 2, 2, 2);
        }
        mRingOuterOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingOuterOverlayPaint.setStyle(Paint.Style.STROKE);
        mRingOuterOverlayPaint.setStrokeWidth(getPaddingLeft() + 2);

        mImageView = new RoundedImageView(context);
        mImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mImageView);

        mBorderColor = getResources().getColor(R.color.common_avatar_border_color);
        // A FrameLayout skips its own drawing by default; without this the overridden draw() can
        // be bypassed and no ring appears.
        setWillNotDraw(false);
    }

    /**
     * Sets border's color.
     * 
     * @param color
     */
    public void setBorderColor(int color) {
        // Takes effect on the next draw; no redraw is requested here.
        mBorderColor = color;
    }

    /**
     * Delegates to {@code mImageView.setImageResource}.<br>
     * <b>Note:</b> call this method to load backup resource in {@code mImageView}.
     */
    public void setImageResource(int resId) {
        mIsBackupAvatarResource = true;
        mImageView.setImageResource(resId);
    }

    /**
     * Delegates to {@code mImageView.setImageBitmap}.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mIsBackupAvatarResource = false;
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Sets bitmap with Alpha Animation.
     */
    public void setImageBitmapWithAnimation(Bitmap bitmap) {
        mIsBackupAvatarResource = false;
        mImageView.setImageBitmap(bitmap);
        mImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
    }

    /**
     * Returns {@code mImageView}.
     */
    public ImageView getAvatarImageView() {
        return mImageView;
    }

    /**
     * Returns whether current avatar image resource comes from {@link AvatarView#setImageResource(int)} or not.
     * 
     * @return true if the backup resource is set, false otherwise.
     */
    public boolean isUsingBackupResource() {
        return mIsBackupAvatarResource;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Integer halves feed the floats, so a 49x48 view gives cx=24 and cy=24.
        final float cx = getWidth() / 2;
        final float cy = getHeight() / 2;
        final float radius = cx > cy ? cy : cx;

        mRingOuterOverlayPaint.setColor(mBorderColor);
        // For a 48x48 view with padding 2: radius 24, circle radius 24-1-1=22, and the 4px stroke
        // spans 20 to 24, covering the padding and the outer 2px of the image.
        canvas.drawCircle(cx, cy, radius - getPaddingLeft() / 2 - 1, mRingOuterOverlayPaint);
    }

    /**
     * Clips the image to an oval by compositing in an offscreen bitmap, where SRC_IN has a
     * transparent destination outside the mask to work against.
     */
    private class RoundedImageView extends ImageView {
        private final PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        private final RectF mOuterRect = new RectF(0, 0, 0, 0);
        private final Paint mPaint = new Paint();
        private Bitmap mCanvasBitmap;
        private Canvas mBackupCanvas;

        public RoundedImageView(Context context) {
            this(context, null);
        }

        public RoundedImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setAntiAlias(true);
            // The mask color never shows: SRC_IN keeps the image's colors and takes only the
            // mask's coverage.
            mPaint.setColor(0xffff0000);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mOuterRect.right = getWidth();
            mOuterRect.bottom = getHeight();

            // The offscreen bitmap is sized at the first draw and reused until the size changes.
            if (mBackupCanvas == null || mCanvasBitmap.getWidth() != getWidth()
                    || mCanvasBitmap.getHeight() != getHeight()) {
                mCanvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mBackupCanvas = new Canvas(mCanvasBitmap);
            }
            mPaint.setXfermode(null);
            // With corner radii of half the width and half the height, the rounded rect becomes a
            // full ellipse, drawn with no xfermode as the mask.
            mBackupCanvas.drawRoundRect(mOuterRect, mOuterRect.width() / 2, mOuterRect.height() / 2, mPaint);
            mPaint.setXfermode(mXfermode);

            // The layer paint now carries SRC_IN, so when the layer holding the image is restored
            // it survives only where the mask was drawn.
            final int saveCount = mBackupCanvas.saveLayer(mOuterRect, mPaint, Canvas.ALL_SAVE_FLAG);
            super.onDraw(mBackupCanvas);
            mBackupCanvas.restoreToCount(saveCount);
            // The composited bitmap is copied unscaled to the view's canvas at its origin.
            canvas.drawBitmap(mCanvasBitmap, 0, 0, null);
        }
    }
}
