/*
 * Sets the grid's span count from the list's inner width on every layout pass; the constructor
 * converts dp widths to pixels once, and onLayoutChildren divides by them before GridLayoutManager
 * lays out.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose column count follows the list's width (layout type 2 of MivorioRecyclerActivity): as
 * many columns as fit at the minimum column width (dp). When adaptive, one more column is added while
 * the columns would be wider than the maximum width. The row height and ratio bounds are left to the
 * rows' own layouts.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
	private final int minColumnWidth;
	private final int maxColumnWidth;
	private final boolean adaptive;

	public AdaptiveGridLayoutManager(Context context, int minColumnWidth, int maxColumnWidth, int minRowHeight,
			float minRatio, float maxRatio, boolean adaptive) {
		// One span until the first layout knows the width.
		super(context, 1);
		float density = context.getResources().getDisplayMetrics().density;
		// At least 1 pixel, so the division in onLayoutChildren never divides by zero.
		this.minColumnWidth = Math.max(1, (int) (minColumnWidth * density));
		this.maxColumnWidth = (int) (maxColumnWidth * density);
		this.adaptive = adaptive;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// A zero width before measuring keeps the old span count.
		if (width > 0) {
			// Example: width 1000 px, minimum 300 and maximum 250 give 3 columns; 333 > 250 makes
			// 4, and 250 stops the loop.
			int columns = Math.max(1, width / minColumnWidth);
			while (adaptive && maxColumnWidth > 0 && width / columns > maxColumnWidth) columns++;
			if (columns != getSpanCount()) setSpanCount(columns);
		}
		super.onLayoutChildren(recycler, state);
	}
}
