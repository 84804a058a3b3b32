/*
 * A base activity that builds its RecyclerView from settings the subclass supplies. onCreate finds
 * R.id.recycler and picks a layout manager by getLayoutType: 0 linear, 1 column grid, 2 adaptive
 * grid, and any other value sets none. It adds decorations by getDecorationType and attaches the
 * adapter from createAdapter. Finally it calls loadContent when the adapter has no rows or
 * needsReload is set. Subclasses override canShowContent and loadContent to supply and refresh
 * their data.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class MivorioRecyclerActivity extends MivorioActivity {
	protected RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;
	/** Set when the content is to be loaded again when the list is created. */
	protected boolean needsReload;
	/** The return transition waits for the list to draw (onActivityReenter). */
	protected boolean transitionsEnabled;
	
	/**
	 * These are read once in onCreate, and only those the layout type needs are used: the column
	 * count for type 1, and the widths, row height, ratios and adaptive flag for type 2.
	 */
	protected abstract int getColumnCount();
	protected abstract int getMinColumnWidth();
	protected abstract int getMaxColumnWidth();
	protected abstract int getMinRowHeight();
	protected abstract float getMinRatio();
	protected abstract float getMaxRatio();
	protected abstract boolean isAdaptive();
	protected abstract RecyclerView.Adapter createAdapter();
	protected abstract int getLayoutType();
	protected abstract int getDecorationType();
	protected abstract float getDecorationSpacing();
	
	/** True when the adapter already has rows to show. */
	protected boolean canShowContent(Context context) {
		return adapter != null && adapter.getItemCount() > 0;
	}

	/** Loads the content into the adapter; the base shows the adapter's rows again. */
	protected void loadContent() {
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@SuppressWarnings({"ConstantConditions", "unchecked"})
	private static void applyDecoration(@NonNull RecyclerView recyclerView, int decorationType, float spacing) {
		if (decorationType == 1) { // Grid
			recyclerView.addItemDecoration(new GridSpacingDecoration(recyclerView.getContext(), spacing));
		} else if (decorationType == 2) { // Divider
			recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()));
		}
	}
	
	@Override
	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
		
		if (transitionsEnabled) {
			// delay transition so view can be initialized
			supportPostponeEnterTransition();
			
			recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
					
					supportStartPostponedEnterTransition();
					
					return true;
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops any fling that is still running before the activity goes back.
		if (recyclerView != null) recyclerView.stopScroll();
		
		super.onBackPressed();
	}
	@Override
	@SuppressWarnings("unchecked")
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This tells RecyclerView that adapter changes do not change its own size, so it can skip
        // laying itself out again when items change.
        recyclerView.setHasFixedSize(true);

		if (getLayoutType() == 1) {
			layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
			recyclerView.setLayoutManager(layoutManager);
			
			applyDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
		} else if (getLayoutType() == 2) {
			layoutManager = new AdaptiveGridLayoutManager(this, getMinColumnWidth(), getMaxColumnWidth(),
					getMinRowHeight(),	getMinRatio(), getMaxRatio(), isAdaptive());

			recyclerView.setLayoutManager(layoutManager);
			
			applyDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
		} else if (getLayoutType() == 0) {
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
			
			// The linear list uses the support library's DividerItemDecoration, matched to the
			// manager's orientation, rather than the custom DividerDecoration used for grids.
			if (getDecorationType() == 2) {
				recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
						((LinearLayoutManager) layoutManager).getOrientation()));
			}
		}
		
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
		
		// needsReload is read only here, so a subclass must set it before this point for it to
		// have any effect; a freshly created adapter with no rows also triggers a load.
		if (!canShowContent(this) || needsReload) loadContent();
	}

    @Override
	public void onDestroy(){
		super.onDestroy();
	}
    
    @Override
	public void onResume() {
		super.onResume();
	}

}
