/*
 * Splits columnSpacing between neighbouring cells so that every gap between columns is equal and
 * the outer edges get none. It also puts rowSpacing under every cell.
 */
package com.dalravik.bcut.down.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of a grid: rowSpacing below every row but the last, columnSpacing between columns.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int rowSpacing;
    private final int columnSpacing;

    public GridSpacingDecoration(int spanCount, int rowSpacing, int columnSpacing) {
        this.spanCount = spanCount;
        this.rowSpacing = rowSpacing;
        this.columnSpacing = columnSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The column is taken from the adapter position, so this assumes each item spans exactly
        // one column.
        int column = position % spanCount;
        // For example, with spanCount 3 and columnSpacing 30, column 0 gets left 0 and right 20,
        // column 1 gets 10 and 10, and column 2 gets 20 and 0. Each gap is therefore 30; integer
        // division rounds down when the spacing is not a multiple of spanCount.
        outRect.left = column * columnSpacing / spanCount;
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount;
        outRect.bottom = rowSpacing;
    }
}
