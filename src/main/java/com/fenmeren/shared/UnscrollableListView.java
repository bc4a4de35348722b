/*
 * Makes a list take the full height of all its rows so it never needs to scroll. It measures with
 * a very large AT_MOST height limit, then writes the resulting measured height into its own layout
 * params.
 */
package com.fenmeren.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that can't be scrolled but is tall enough
 * to contain the content of the Adapter
 */
public class UnscrollableListView extends ListView {
    public UnscrollableListView(final Context context) {
        super(context);
    }

    public UnscrollableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public UnscrollableListView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Shifting right by two keeps the size within the bits a measure spec has for size,
        // because the top two bits hold the mode.
        int newMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newMeasureSpec);
        final ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = this.getMeasuredHeight();
    }
}
