/*
 * Gives every grid cell the same inset on all four sides, from a spacing in dp.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing, in dp, around the cells of a grid (decoration type 1 of MivorioRecyclerActivity).
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private final int halfSpacing;

	public GridSpacingDecoration(Context context, float spacing) {
		// dp times density gives pixels, then halved, because two neighbouring cells each add
		// their half: 8 dp at density 2.0 gives 16 px, so 8 px per side, 16 px between cells and 8
		// px at the outer edges. The int cast truncates, so 3 dp at density 1.5 gives 2 px.
		halfSpacing = (int) (spacing * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
