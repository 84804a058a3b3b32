/*
 * Base class of all screens plus small static helpers they share. onCreate asks the subclass for
 * its layout and, when checkAccess returns true, for its ads; onPostCreate then applies the theme
 * colours once the subclass's own onCreate has built its views. The nested classes cover the ad
 * policy, time labels, request-code numbering, fixed settings, theme colour lookups, and the
 * intents and URIs used for links. Only IdGenerator keeps state, a process-wide counter.
 */
package com.mivorio.dev528355.app507036;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every screen. onCreate sets the screen's layout (setContentLayout) and, when the access
 * hook allows it, its ads (refreshAds); once the screen has built its views the colours are
 * applied (applyColors with -1, -1: take them from the theme).
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** The class names the launcher offers. */
	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	/** The kind of screen, e.g. "Audio". */
	protected abstract String getActivityType();

	/** Calls setContentView with the screen's layout. */
	protected abstract void setContentLayout();

	/** The ad gate: true while ads are shown (no listed SKU bought). */
	protected abstract boolean checkAccess();

	/** Loads the ad into contentAdLayout; called by onCreate when checkAccess allows it. */
	public void refreshAds() {
	}

	/** -1 for either colour means: take it from the theme. */
	protected void applyColors(int backgroundColor, int accentColor) {
	}

	protected void setActivityTitle(int titleId) {
		setTitle(titleId);
	}

	/** The options menu common to all screens, after the screen has inflated its own. */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentLayout runs before checkAccess and refreshAds, so ad code can find its
		// container in the new layout.
		setContentLayout();
		if (checkAccess()) {
			refreshAds();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate has returned, so applyColors reaches
		// views the subclass created there.
		applyColors(-1, -1);
	}

	/**
	 * The access policy behind checkAccess: a comma separated list of SKUs, "none" for no SKU.
	 * Access (ads shown) is allowed unless one of the listed SKUs was bought.
	 */
	public static class AccessPolicy {
		public boolean isAllowed(Context context, String skus) {
			// A null list allows access, the same as "none".
			if (skus == null || "none".equals(skus)) {
				return true;
			}
			// Entries are trimmed, so "a, b" checks "a" and then "b"; the first bought SKU ends
			// the check with false.
			for (String sku : skus.split(",")) {
				if (Billing.isPurchased(sku.trim())) {
					return false;
				}
			}
			return true;
		}
	}

	/** Time labels for the player: milliseconds as minutes:seconds. */
	public static class TimeFormatter {
		public static String format(int millis) {
			// Negative times show as 0:00 and seconds round down: 125999 ms gives 125 s, shown as
			// "2:05". Minutes are not capped, so one hour shows as "60:00".
			int seconds = Math.max(millis, 0) / 1000;
			return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
		}
	}

	/** Request codes for pending intents and permission requests, unique while the app runs. */
	public static class IdGenerator {
		/**
		 * The first call returns 1001; the atomic counter keeps values distinct across threads
		 * until int overflow.
		 */
		private static final AtomicInteger last = new AtomicInteger(1000);

		public static int next() {
			return last.incrementAndGet();
		}
	}

	/** Cache options read by the screens' cache checks. */
	public static class CacheSettings {
		/** Cached files are checked against storage. */
		public static boolean isCacheEnabled() {
			// Constant true, so the audio screen's cache check always compares entries with the
			// files on disk.
			return true;
		}

		/** Queued downloads are started again. */
		public static boolean isAutoDownloadEnabled() {
			return true;
		}
	}

	/** The player settings. */
	public static class PodcastPreferences {
		/** The player the screens start with. */
		public static PlayerType getPlayerType(Context context) {
			// Returns STREAM for every context.
			return PlayerType.STREAM;
		}
	}

	/** Labels for share texts when no track text could be built. */
	public static class TrackLabels {
		public static String getLabel(Activity activity, int index) {
			// The result is the activity's current title for every index.
			return String.valueOf(activity.getTitle());
		}

		public static int getAppId(Context context) {
			// The app's Linux user id.
			return context.getApplicationInfo().uid;
		}
	}

	/**
	 * Colours of the theme. A toolbar theme (R.attr.toolbar_theme) gives the colours of the music
	 * controls: its text colour for active controls, its secondary text colour for inactive ones.
	 */
	public static class ThemeUtils {
		/** The resource id an attribute of the context's theme points to, 0 if none. */
		public static int resolveResourceId(Context context, int attr) {
			TypedValue value = new TypedValue();
			// resolveRefs true follows references, so an attribute that points at a style yields
			// that style's id; a plain value such as a colour literal has resourceId 0.
			if (context.getTheme().resolveAttribute(attr, value, true)) {
				return value.resourceId;
			}
			return 0;
		}

		public static Context createThemedContext(Context context, int themeResId) {
			return new ContextThemeWrapper(context, themeResId);
		}

		/** The colour an attribute of the context's theme holds. */
		public static int resolveColor(Context context, int attr) {
			TypedArray a = context.obtainStyledAttributes(new int[] {attr});
			// A missing attribute gives black.
			int color = a.getColor(0, Color.BLACK);
			a.recycle();
			return color;
		}

		public static int getTextColor(Context context) {
			return resolveColor(context, android.R.attr.textColorPrimary);
		}

		public static int getSecondaryTextColor(Context context, int defaultColor) {
			TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
			int color = a.getColor(0, defaultColor);
			a.recycle();
			return color;
		}

		/** The background colour a theme (style) declares. */
		public static int themeColor(Context context, int themeResId) {
			// Reads from the style itself, not from the context's current theme; white when the
			// style declares no background.
			TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorBackground});
			int color = a.getColor(0, Color.WHITE);
			a.recycle();
			return color;
		}

		/** Black or white, whichever reads on the colour. */
		public static int contrastColor(int color) {
			// Luminance runs from 0 for black to 1 for white: white gets black, black gets white,
			// and a mid grey such as 0xFF808080 (about 0.22) gets white.
			return android.support.v4.graphics.ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
		}

		/** The accent halfway towards the background: the colour of inactive controls. */
		public static int getMutedColor(int color, int accentColor) {
			// A ratio of 0.5 takes the mean of each channel, truncated: a black accent on a white
			// background gives 0xFF7F7F7F.
			return android.support.v4.graphics.ColorUtils.blendARGB(accentColor, color, 0.5f);
		}
	}

	/** Links the web page screen hands to other apps. */
	public static class IntentUtils {
		public static void openUrl(Context context, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A context that is not an activity has no task to join, and starting an activity from
			// it needs FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// Throws ActivityNotFoundException when no app handles the URL; unlike handleUri this
			// is not caught.
			context.startActivity(intent);
		}

		/** Opens an app link; false when no app takes it. */
		public static boolean handleUri(Activity activity, Uri uri) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		public static Intent createSmsIntent(Uri uri, String scheme) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
	}

	public static class UrlUtils {
		/** A link into this app. */
		public static boolean isAppLink(Uri uri) {
			// The compare is exact and case-sensitive.
			return "mivorio".equals(uri.getScheme());
		}

		public static boolean isWebUrl(Uri uri) {
			String scheme = uri.getScheme();
			// Only lowercase http and https match.
			return "http".equals(scheme) || "https".equals(scheme);
		}

		/** The URI without white space, as dialers expect. */
		public static Uri cleanUri(Uri uri) {
			// Every whitespace character is removed, also inside the path: "tel:555 123" becomes
			// "tel:555123".
			return Uri.parse(uri.toString().replaceAll("\\s", ""));
		}

		public static String toDisplayString(Uri uri) {
			// Percent escapes are decoded for display, so %20 shows as a space.
			return Uri.decode(uri.toString());
		}

		public static String formatUrl(String url) {
			return url;
		}
	}

	/** The URIs the web page screen starts other apps with. */
	public static class UriIntentFactory {
		/** The int is the caller's own code; the intent needs only the URI. */
		public static Uri buildUri(Uri uri, int flags) {
			return uri;
		}

		public static Uri externalUri(Uri uri) {
			return uri;
		}
	}
}
