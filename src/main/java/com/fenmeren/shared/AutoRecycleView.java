/*
 * Recomputes the grid's column count on every measure pass. After the normal measurement, it
 * measures the first child unconstrained, then sets the GridLayoutManager's span count to how many
 * children that wide fit across this view's measured width.
 */
package com.fenmeren.shared;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that automatically sets the number of columns
 * contained in the GridLayoutManager
 */
public final class AutoRecycleView extends RecyclerView {
    public AutoRecycleView(Context context) {
        super(context);
    }

    public AutoRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final LayoutManager layoutManager = getLayoutManager();
        // Any other layout manager, or a list with no children yet, leaves the span count
        // unchanged.
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        if (getChildCount() <= 0) {
            return;
        }
        final View child = getChildAt(0);
        if (child == null) {
            return;
        }
        child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int width = child.getMeasuredWidth();
        if (width > 0) {
            // Integer division rounds down, and the max keeps at least one column. For example, a
            // 1000 px view with 300 px children gets 3 columns, and 1200 px children give 1.
            final int columns = Math.max(1, getMeasuredWidth() / width);
            ((GridLayoutManager) layoutManager).setSpanCount(columns);
        }
    }
}
