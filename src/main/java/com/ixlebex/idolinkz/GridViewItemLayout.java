package com.ixlebex.idolinkz;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.RelativeLayout;

/**
 * Grid cell that takes the height of the tallest cell in its row. Every measure records the
 * natural height of the cell at its position, so measuring all positions up front (setPosition,
 * then measure) lets each cell know its row height before the other cells of the row are shown.
 */
public class GridViewItemLayout extends RelativeLayout {
    private static final SparseIntArray sItemHeights = new SparseIntArray();

    private int mPosition;

    public GridViewItemLayout(Context context) {
        super(context);
    }

    public GridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = getMeasuredHeight();
        sItemHeights.put(mPosition, measuredHeight);

        int numColumns = getNumColumns();
        if (numColumns <= 1) {
            return;
        }

        int rowStart = (mPosition / numColumns) * numColumns;
        int rowHeight = measuredHeight;
        for (int i = rowStart; i < rowStart + numColumns; i++) {
            rowHeight = Math.max(rowHeight, sItemHeights.get(i));
        }

        if (rowHeight > measuredHeight) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
    }

    private int getNumColumns() {
        ViewParent parent = getParent();
        if (parent instanceof GridView) {
            return ((GridView) parent).getNumColumns();
        }
        if (parent instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                return ((GridLayoutManager) layoutManager).getSpanCount();
            }
        }
        return 1;
    }
}
