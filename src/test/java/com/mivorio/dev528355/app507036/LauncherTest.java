/*
 * Checks that the launcher's RecyclerView shows one row per class named in the activity class
 * array, that the Html82224 row carries that page's title, and that clicking it starts an intent
 * which builds a page with a URL loaded in its WebView.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherListsTheScreensAndOpensTheWebPage() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = launcher.findViewById(R.id.recycler);
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, list.getAdapter().getItemCount());

		// The row is found by the page's class name rather than a fixed position;
		// findViewHolderForAdapterPosition returns null for a row that is not laid out.
		int row = java.util.Arrays.asList(classes).indexOf(Html82224.class.getName());
		TextView html = (TextView) list.findViewHolderForAdapterPosition(row).itemView;
		assertEquals(launcher.getString(R.string.Html82224_activity_title), html.getText().toString());
		html.performClick();

		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Html82224.class.getName(), started.getComponent().getClassName());
		// The page is built from the very intent the launcher started, so any extras it carries
		// reach the page.
		Html82224 page = Robolectric.buildActivity(Html82224.class, started).setup().get();
		WebView webView = page.findViewById(R.id.webView1);
		assertNotNull(shadowOf(webView).getLastLoadedUrl());
	}
}
