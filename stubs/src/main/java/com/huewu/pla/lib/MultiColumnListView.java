/*
 * Lays out items again from the first one on every layout or scroll pass, using item heights kept
 * by position, so scrolling only changes mScrollY and lays out again.
 */
package com.huewu.pla.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.smaple.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the PLA library's waterfall list (com.huewu.pla.lib.MultiColumnListView): a
 * ListAdapter's items laid out in columns, each next item going to the shortest column, with
 * footers full width after the last item. Only the items in view have views, recycled through
 * getView's convertView; the column count comes from the layout's plaColumnNumber. The empty view
 * is shown instead of the list while the adapter has no items, as AdapterView does.
 */
public class MultiColumnListView extends PLA_AbsListView {
    private final int mColumnCount;
    private final List<View> mFooterViews = new ArrayList<View>();
    /** Measured item heights by position; items are placed from these without a view. */
    private final SparseIntArray mItemHeights = new SparseIntArray();
    private SparseArray<View> mActiveViews = new SparseArray<View>();
    /** Views for reuse as convertView, by item view type. */
    private final SparseArray<List<View>> mScrapViews = new SparseArray<List<View>>();
    private ListAdapter mAdapter;
    private View mEmptyView;
    private boolean mDataChanged;
    private int mScrollY;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            updateEmptyStatus();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
        mColumnCount = Math.max(1, a.getInt(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2));
        a.recycle();
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        removeAllViewsInLayout();
        mActiveViews.clear();
        mScrapViews.clear();
        mItemHeights.clear();
        mScrollY = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mDataChanged = true;
        updateEmptyStatus();
        requestLayout();
    }

    public void addFooterView(View footer) {
        mFooterViews.add(footer);
        requestLayout();
    }

    public boolean removeFooterView(View footer) {
        if (!mFooterViews.remove(footer)) {
            return false;
        }
        if (footer.getParent() == this) {
            removeViewInLayout(footer);
        }
        requestLayout();
        return true;
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyStatus();
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    /** While the adapter has no items, footers aside, the empty view shows instead of the list. */
    private void updateEmptyStatus() {
        boolean empty = mAdapter == null || mAdapter.isEmpty();
        if (empty && mEmptyView != null) {
            mEmptyView.setVisibility(VISIBLE);
            setVisibility(GONE);
        } else {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(GONE);
            }
            setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    @Override
    protected int getContentScrollY() {
        return mScrollY;
    }

    @Override
    protected boolean scrollContentBy(int dy) {
        int wanted = Math.max(0, mScrollY + dy);
        int before = mScrollY;
        mScrollY = wanted;
        layoutChildren();
        invalidate();
        return mScrollY == before + dy;
    }

    private void layoutChildren() {
        if (mAdapter == null || getWidth() == 0) {
            return;
        }
        if (mDataChanged) {
            // Every item in view is bound again, its old view offered as convertView.
            mDataChanged = false;
            for (int i = 0; i < mActiveViews.size(); i++) {
                recycle(mActiveViews.keyAt(i), mActiveViews.valueAt(i));
            }
            mActiveViews.clear();
        }
        if (fill()) {
            // The end came into view with the content scrolled past it: lay out again, pulled back.
            fill();
        }
    }

    /**
     * Places the items from the first one, each into the shortest column, giving views to those
     * in view, then the footers after the last item.
     * @return whether the scroll position had to be pulled back to the end of the content
     */
    private boolean fill() {
        int count = mAdapter.getCount();
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int columnWidth = contentWidth / mColumnCount;
        int[] columnBottoms = new int[mColumnCount];
        Arrays.fill(columnBottoms, getPaddingTop());
        int viewTop = mScrollY;
        int viewBottom = mScrollY + getHeight();
        SparseArray<View> oldViews = mActiveViews;
        mActiveViews = new SparseArray<View>();
        int firstVisible = -1;
        int visibleCount = 0;
        boolean reachedEnd = true;

        for (int position = 0; position < count; position++) {
            int column = 0;
            for (int c = 1; c < mColumnCount; c++) {
                if (columnBottoms[c] < columnBottoms[column]) {
                    column = c;
                }
            }
            int top = columnBottoms[column];
            if (top >= viewBottom) {
                // Every later item starts lower still.
                reachedEnd = false;
                break;
            }
            int height = mItemHeights.get(position, -1);
            if (height < 0 || top + height > viewTop) {
                View child = obtainView(position, oldViews);
                height = measureChild(child, columnWidth);
                mItemHeights.put(position, height);
                if (top + height > viewTop) {
                    int left = getPaddingLeft() + column * columnWidth;
                    child.layout(left, top - mScrollY, left + columnWidth, top - mScrollY + height);
                    mActiveViews.put(position, child);
                    firstVisible = firstVisible < 0 ? position : firstVisible;
                    visibleCount++;
                } else {
                    recycle(position, child);
                }
            }
            columnBottoms[column] = top + height;
        }
        for (int i = 0; i < oldViews.size(); i++) {
            recycle(oldViews.keyAt(i), oldViews.valueAt(i));
        }

        int footerTop = getPaddingTop();
        for (int bottom : columnBottoms) {
            footerTop = Math.max(footerTop, bottom);
        }
        for (int i = 0; i < mFooterViews.size(); i++) {
            View footer = mFooterViews.get(i);
            int height = reachedEnd ? measureChild(footer, contentWidth) : 0;
            if (reachedEnd && footerTop < viewBottom && footerTop + height > viewTop) {
                attach(footer);
                footer.layout(getPaddingLeft(), footerTop - mScrollY,
                        getPaddingLeft() + contentWidth, footerTop - mScrollY + height);
                firstVisible = firstVisible < 0 ? count + i : firstVisible;
                visibleCount++;
            } else if (footer.getParent() == this) {
                removeViewInLayout(footer);
            }
            footerTop += height;
        }
        invokeOnScroll(Math.max(0, firstVisible), visibleCount, count + mFooterViews.size());

        if (reachedEnd) {
            int maxScrollY = Math.max(0, footerTop + getPaddingBottom() - getHeight());
            if (mScrollY > maxScrollY) {
                mScrollY = maxScrollY;
                return true;
            }
        }
        return false;
    }

    /** The item's view: the one already showing it, else one from the adapter. */
    private View obtainView(int position, SparseArray<View> oldViews) {
        View child = oldViews.get(position);
        if (child != null) {
            oldViews.remove(position);
            return child;
        }
        int type = mAdapter.getItemViewType(position);
        List<View> scrap = type >= 0 ? mScrapViews.get(type) : null;
        View convertView = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        child = mAdapter.getView(position, convertView, this);
        attach(child);
        child.forceLayout();
        return child;
    }

    private void attach(View child) {
        if (child.getParent() != this) {
            LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
        }
    }

    private void recycle(int position, View child) {
        if (child.getParent() == this) {
            removeViewInLayout(child);
        }
        // After a data change the position may be gone; its view is then dropped.
        int type = position < mAdapter.getCount() ? mAdapter.getItemViewType(position) : -1;
        if (type < 0) {
            return;
        }
        List<View> scrap = mScrapViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrapViews.put(type, scrap);
        }
        scrap.add(child);
    }

    /** Measures a view newly bound or changed since its last layout, at the given width. */
    private int measureChild(View child, int width) {
        if (child.isLayoutRequested() || child.getMeasuredWidth() != width) {
            LayoutParams params = child.getLayoutParams();
            int heightSpec = params != null && params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
        return child.getVisibility() == GONE ? 0 : child.getMeasuredHeight();
    }
}
