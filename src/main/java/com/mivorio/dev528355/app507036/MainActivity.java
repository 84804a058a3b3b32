/*
 * Launcher screen that fills a one-column list with the screens named in
 * R.array.activity_000_classes and starts the one tapped. The base class calls the hooks here for
 * layout, decoration and ads; the real work is in the adapter, which turns each class name into a
 * ComponentName, shows its manifest label and starts it with an explicit intent.
 */
package com.mivorio.dev528355.app507036;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the screens of R.array.activity_000_classes by their titles and opens the chosen one.
 */
public class MainActivity extends MivorioRecyclerActivity {
	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityType() {
		return "Main";
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_main);
	}

	@Override
	protected boolean checkAccess() {
		// False keeps the base onCreate from calling refreshAds, so this screen loads no ads.
		return false;
	}

	@Override
	protected int getColumnCount() {
		return 1;
	}

	@Override
	protected int getMinColumnWidth() {
		return 0;
	}

	@Override
	protected int getMaxColumnWidth() {
		return 0;
	}

	@Override
	protected int getMinRowHeight() {
		return 0;
	}

	@Override
	protected float getMinRatio() {
		return 0;
	}

	@Override
	protected float getMaxRatio() {
		return 0;
	}

	@Override
	protected boolean isAdaptive() {
		return false;
	}

	@Override
	protected int getLayoutType() {
		return 0;
	}

	@Override
	protected int getDecorationType() {
		// Type 2 is the row divider of DividerDecoration.
		return 2;
	}

	@Override
	protected float getDecorationSpacing() {
		return 0;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The class list is read once, when the adapter is built; binding and getItemCount both
		// index into this same array.
		final String[] classes = getActivityClasses();
		return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View row = LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_1, parent, false);
				// ViewHolder is abstract, hence the empty anonymous subclass.
				return new RecyclerView.ViewHolder(row) { };
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
				// Each entry must be a full class name inside this app, since the package comes
				// from the activity.
				final ComponentName screen = new ComponentName(MainActivity.this, classes[position]);
				CharSequence title;
				try {
					// The title is the screen's manifest label; a name not found in the manifest
					// falls back to the class name, shortened when it starts with the package
					// name.
					title = getPackageManager().getActivityInfo(screen, 0).loadLabel(getPackageManager());
				} catch (PackageManager.NameNotFoundException e) {
					title = screen.getShortClassName();
				}
				((TextView) holder.itemView).setText(title);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The intent carries only the component, so the screen starts with no
						// extras.
						startActivity(new Intent().setComponent(screen));
					}
				});
			}

			@Override
			public int getItemCount() {
				return classes.length;
			}
		};
	}
}
