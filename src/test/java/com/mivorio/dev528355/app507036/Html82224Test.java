/*
 * Checks the Html82224 web page activity under Robolectric. Each test gets a newly built activity
 * and drives its WebView's client and chrome client directly through Robolectric shadows, then
 * reads what the page loaded, started or showed. The route helper is the shared path for link
 * handling: it asserts whether the client kept a URL inside the WebView and returns the next
 * activity the page started, or null if none. Billing purchase state is static, so the ad test
 * restores it in a finally block.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html82224Test {
	/**
	 * JUnit makes a new test instance per test method, so these fields give every test its own
	 * activity, WebView and client.
	 */
	private final Html82224 page = Robolectric.buildActivity(Html82224.class).setup().get();
	private final WebView webView = page.findViewById(R.id.webView1);
	private final WebViewClient client = shadowOf(webView).getWebViewClient();

	private Intent route(String url, boolean kept) {
		// The URL is the failure message. A kept link must make shouldOverrideUrlLoading return
		// false, because the WebView then loads it itself; a link handed elsewhere must return
		// true.
		assertEquals(url, !kept, client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void showsItsPageAndAnAdAndRefreshReloadsTheLastPage() {
		assertEquals(page.getString(R.string.Html82224_webview_content), shadowOf(webView).getLastLoadedUrl());
		assertEquals(1, ((LinearLayout) page.findViewById(R.id.contentAdLayout)).getChildCount());

		// Only the page start of a.html is expected to become the refresh target; the later
		// about:blank start must not replace it.
		client.onPageStarted(webView, "http://127.0.0.1/a.html", null);
		client.onPageStarted(webView, "about:blank", null);
		shadowOf(page).clickMenuItem(R.id.refresh);
		assertEquals("http://127.0.0.1/a.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void adsGoOnlyWhenAListedSkuWasBought() {
		MivorioActivity.AccessPolicy policy = new MivorioActivity.AccessPolicy();
		Billing.setPurchased("no_ads", true);
		try {
			// A SKU list counts only when it names a bought SKU: "none" and "other" leave ads
			// allowed, and "other, no_ads" turns them off.
			assertTrue(policy.isAllowed(page, "none"));
			assertTrue(policy.isAllowed(page, "other"));
			assertFalse(policy.isAllowed(page, "other, no_ads"));
		} finally {
			Billing.setPurchased("no_ads", false);
		}
	}

	@Test
	public void webLinksStayOtherSchemesGoToOtherApps() {
		assertNull(route("http://127.0.0.1/b.html", true));
		// An empty URL is taken from the WebView but starts no activity.
		assertNull(route("", false));

		Intent dial = route("tel:5550100", false);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		assertEquals(Intent.ACTION_VIEW, route("mailto:a@example.com", false).getAction());
		assertEquals("geo:0,0?q=x", route("geo:0,0?q=x", false).getDataString());
		assertEquals("market://details?id=x", route("market://details?id=x", false).getDataString());
		assertEquals(Intent.ACTION_SENDTO, route("sms:5550100", false).getAction());

		// about:blank replays the last link: an app link goes out again.
		assertEquals("sms:5550100", route("about:blank", false).getDataString());
	}

	@Test
	public void aLinkNoAppTakesShowsAMessage() {
		// With activity checking on, starting an intent that no activity resolves fails, so the
		// page must start nothing and show the dialer message instead.
		shadowOf(page.getApplication()).checkActivities(true);
		assertNull(route("tel:5550100", false));
		assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationRequestsAreRefused() {
		// A one-slot array lets the anonymous callback record its answer; it stays null if the
		// callback is never invoked, which fails the check.
		final Boolean[] answer = new Boolean[1];
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = allow;
			}
		});
		assertEquals(Boolean.FALSE, answer[0]);
	}

	@Test
	public void backAfterTheRendererIsGoneLeavesThePage() {
		client.onRenderProcessGone(webView, null);
		// After the renderer is reported gone with a null detail, the back key is still reported
		// as handled.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
