/*
 * Opens one activity with its layout attached, prints the visible text of its view tree and
 * renders the decor view into a PNG file. hostServices runs before the activity is built, so that
 * the playlist screens' binds to AudioService or AudioCacheService find a registered service. The
 * view tree is walked depth first by print, and drawing happens only after setup has laid the
 * views out.
 */
package com.mivorio.dev528355.app507036;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the launcher under Robolectric, or the screen named by -Dscreen, prints
 * the text the screen shows and saves a PNG of it to target/start.png. Not a test: Surefire runs it only
 * when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// An empty screen property selects MainActivity; otherwise the value is a simple class
		// name in this class's package.
		String screen = System.getProperty("screen", "");
		hostServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen.isEmpty() ? MainActivity.class
				: Class.forName(getClass().getPackage().getName() + "." + screen));
		// setup drives the activity through create, start, resume and visible, so the views are
		// measured and laid out before their sizes are read.
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
				intent.getComponent().getClassName()), intent).setup().get();
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The indent is passed on unchanged, so every printed line has the caller's indent
				// whatever its depth.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	/**
	 * The host's part of the playlist screens: binding AudioService or AudioCacheService gives that
	 * service, and every track plays for a minute (MediaPlayer is Robolectric's shadow).
	 */
	private static void hostServices() {
		Application app = RuntimeEnvironment.getApplication();
		// A 60000 ms duration keeps a track playing while the screen is captured.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each service is created and bound once here, and its binder is handed back to every
		// bindService for that component.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.setupService(AudioService.class).onBind(new Intent()));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class).onBind(new Intent()));
	}
}
