/*
 * Keeps header views in a list, wraps each one in a row that stretches to the grid's inner width,
 * and maps positions through a wrapper adapter. onMeasure passes the measured column count to the
 * wrapper, which notifies only when the count changes, so header rows line up after layout.
 * addHeaderView notifies an installed wrapper, so headers added after setAdapter also appear.
 */
package com.mivovik.handmachine.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with full-width header rows above its items. setAdapter wraps the adapter: each
 * header takes one whole row of N = getNumColumns() positions (the header at the row's first
 * position, empty cells after it), so with one header position 0 is the header, 1..N-1 are
 * empty, and item i of the given adapter is at position N + i. getAdapter().getItem(position)
 * returns null for all header-row positions; those positions are disabled.
 */
public class HeaderGridView extends GridView {
    /**
     * Holds the wrapping FrameLayouts, not the caller's views; index k is the header of header row
     * k.
     */
    private final List<View> mHeaders = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View v) {
        FrameLayout row = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Spans the grid's inner width instead of one column.
                int w = Math.max(0, HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                        - HeaderGridView.this.getPaddingRight());
                // Uses the grid's last measured width; before the grid's first measure that is 0,
                // and max keeps the width at least 0 once padding is subtracted.
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        // The header fills the row's width and keeps its own height.
        row.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaders.add(row);
        // With no wrapper installed yet, nothing is notified; a later setAdapter still shows the
        // header because the wrapper reads mHeaders live.
        if (getAdapter() instanceof HeaderAdapter) {
            ((HeaderAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Each call wraps anew, so getAdapter() returns the wrapper and getWrappedAdapter gives
        // back the caller's adapter.
        super.setAdapter(adapter == null ? null : new HeaderAdapter(adapter));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getNumColumns is read only after super has measured, because the column count is settled
        // then.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getAdapter() instanceof HeaderAdapter) {
            ((HeaderAdapter) getAdapter()).setNumColumns(getNumColumns());
        }
    }

    private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;
        // 1 until the grid has measured its columns.
        private int mColumns = 1;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        void setNumColumns(int n) {
            // Ignores counts below 1 and unchanged counts, so measure passes with the same column
            // count don't notify again.
            if (n >= 1 && n != mColumns) {
                mColumns = n;
                notifyDataSetChanged();
            }
        }

        private int headerCount() {
            // For example, 2 headers in a 3-column grid take positions 0..5.
            return mHeaders.size() * mColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            // With 2 headers, 3 columns and 10 items the count is 6 + 10 = 16.
            return headerCount() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCount() ? null : mAdapter.getItem(position - headerCount());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCount() ? -1 : mAdapter.getItemId(position - headerCount());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows, including their empty filler cells, never accept clicks.
            return position >= headerCount() && mAdapter.isEnabled(position - headerCount());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // ITEM_VIEW_TYPE_IGNORE keeps the grid from recycling header and filler views into
            // item positions.
            return position < headerCount() ? AdapterView.ITEM_VIEW_TYPE_IGNORE
                    : mAdapter.getItemViewType(position - headerCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCount()) {
                // Shifts the position back into the wrapped adapter's range; position 7 with
                // headerCount 6 becomes item 1.
                return mAdapter.getView(position - headerCount(), convertView, parent);
            }
            // position / mColumns picks the header row: position 4 with 3 columns is row 1, and 4
            // % 3 = 1 makes it a filler cell.
            final View header = mHeaders.get(position / mColumns);
            if (position % mColumns == 0) {
                return header;
            }
            // An empty cell as tall as its row's header, so the next row starts below it.
            return new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Uses the header's last measured height, so the filler matches it once the
                    // header has been measured.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
                }
            };
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            // Registered on both adapters, so a change in the wrapped adapter reaches the grid
            // directly, while header changes come through this adapter's own notify.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
