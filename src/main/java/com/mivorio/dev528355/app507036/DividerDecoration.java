/*
 * Draws the platform's default divider under each row of a list that scrolls top to bottom.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * A line between the rows of a list (decoration type 2 of MivorioRecyclerActivity).
 */
public class DividerDecoration extends DividerItemDecoration {
	public DividerDecoration(Context context) {
		super(context, VERTICAL);
	}
}
