/*
 * Vertical grid layout whose column count is given by the caller.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid with a fixed number of columns (layout type 1 of MivorioRecyclerActivity).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	public ColumnGridLayoutManager(Context context, int columnCount) {
		// A count of zero or below becomes one column, since GridLayoutManager throws for a span
		// count under 1.
		super(context, Math.max(1, columnCount));
	}
}
