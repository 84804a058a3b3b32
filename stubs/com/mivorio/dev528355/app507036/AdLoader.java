package com.mivorio.dev528355.app507036;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivorio.dev528355.app507036.ads.AdConfig;

/**
 * Stands in for the ad service: a loaded ad is a visible placeholder view in the screen's ad layout
 * (contentAdLayout). A screen whose access hook (checkAccess) says no gets no ad.
 */
public final class AdLoader {
	private AdLoader() {
	}

	public static void load(Activity activity, LinearLayout layout) {
		load(activity, layout, AdConfig.DEFAULT);
	}

	public static void load(Activity activity, LinearLayout layout, AdConfig config) {
		if (layout == null) {
			return;
		}
		layout.removeAllViews();
		if ((activity instanceof MivorioActivity) && !((MivorioActivity) activity).checkAccess()) {
			return;
		}
		TextView ad = new TextView(activity);
		ad.setText("Advertisement");
		ad.setGravity(Gravity.CENTER);
		ad.setMinHeight(96);
		layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** The ad service keeps no state here: nothing to reset. */
	public static void reset() {
	}
}
