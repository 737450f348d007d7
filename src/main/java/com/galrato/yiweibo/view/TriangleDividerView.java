/*
 * Draws a line along the bottom edge of the view that rises into an upward-pointing triangle at a
 * set horizontal position. The color and the triangle position are read from styled attributes in
 * the constructor. onDraw recomputes the triangle's three corners from the current size on every
 * draw and joins them with four line segments.
 */
package com.galrato.yiweibo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.galrato.yiweibo.R;

/** 
 * 不规则图形的view，中间一个三角形。
 * mTriangleLeftPadding代表三角形顶点距离View左边框的距离，绘制时至少为View的高度。
 */  
public class TriangleDividerView extends View {

	/**
	 * Paint for the two flat segments left and right of the triangle; it is 3 pixels wide, one
	 * wider than the triangle's sides.
	 */
	private final Paint mPaint;
	private final Paint mTrianglePaint;
	private final int mDividerColor;
	/**
	 * X coordinate of the triangle's apex, in pixels from the left edge; it is set by the setter
	 * and can be raised by onDraw.
	 */
	private int mTriangleLeftPadding;
	
	public TriangleDividerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The color and the apex position are read by attribute index (0 and 1) within the
		// TriangleDividerView styleable, so both depend on the order of attributes in that
		// styleable.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TriangleDividerView);
		mDividerColor = a.getColor(0, Color.WHITE);
		mTriangleLeftPadding = a.getDimensionPixelSize(1, 0);
		a.recycle();
		
		mPaint = new Paint();
		mPaint.setColor(mDividerColor);
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		
		mTrianglePaint = new Paint();
		mTrianglePaint.setColor(mDividerColor);
		mTrianglePaint.setStrokeWidth(2);
		mTrianglePaint.setStyle(Paint.Style.STROKE);
		mTrianglePaint.setAntiAlias(true);
	}
	
	/**
	 * Takes effect at the next draw; nothing here requests a redraw, and onDraw still raises
	 * values below the view height.
	 */
	public void setTriangleLeftPadding(int leftPadding) {
		mTriangleLeftPadding = leftPadding;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = getWidth();
		int h = getHeight();
		// The triangle's height, and half its base, is the view height minus the top padding, so
		// the sides rise at 45 degrees.
		int triangleW = h - getPaddingTop();
		// Raising the apex x to at least h keeps the left base corner at x >= 0 whenever the top
		// padding is not negative. The raised value is written back to the field, so it persists
		// after a later resize.
		if (mTriangleLeftPadding < h) {
			mTriangleLeftPadding = h;
		}
		
		// Example: h = 20 and top padding 4 give triangleW 16; a padding of 10 is raised to 20, so
		// the corners are (4,20), (20,4) and (36,20), and the flat lines run 0..4 and 36..w.
		Point leftBorder = new Point(mTriangleLeftPadding - triangleW, h);
		Point top = new Point(mTriangleLeftPadding, h - triangleW);
		Point rightBorder = new Point(mTriangleLeftPadding + triangleW, h);
		
		canvas.drawLine(0, h, leftBorder.x, leftBorder.y, mPaint);
		canvas.drawLine(leftBorder.x, leftBorder.y, top.x, top.y, mTrianglePaint);
		canvas.drawLine(top.x, top.y, rightBorder.x, rightBorder.y, mTrianglePaint);
		canvas.drawLine(rightBorder.x, rightBorder.y, w, h, mPaint);
	}
}
