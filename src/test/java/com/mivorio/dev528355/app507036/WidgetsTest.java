/*
 * Robolectric tests that inflate the widgets_example layout and check the custom views in it. They
 * cover AspectRatioImageView's measured size with and without a capping ancestor, the SlidingPanel
 * values read from layout attributes, the SlidingPanel SavedState parcel round trip, and the Glide
 * decode format. Private fields and methods are reached through ReflectionHelpers, so renaming
 * them breaks these tests only at run time. Glide is a process-wide singleton, so its test tears
 * it down afterwards.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private View inflateExample() {
        // A parent with attachToRoot false makes the inflater apply the root element's layout
        // params but still return the root unattached, so each test gets its own fresh tree.
        return LayoutInflater.from(context).inflate(R.layout.widgets_example, new FrameLayout(context), false);
    }

    @Test
    public void aspectRatioImageViewKeepsDrawableRatioWithinAncestorCap() {
        View root = inflateExample();
        AspectRatioImageView image = root.findViewById(R.id.widgets_example_image);
        // A 100x50 bitmap gives the drawable the 2:1 intrinsic ratio that both expected sizes rest
        // on.
        image.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // The root is measured rather than the image, so the image is measured inside its ancestor
        // tree, with 400x300 as the exact space.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        // Capped at half of widgets_example's 400, the 2:1 image measures 200x100.
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsDurationAndFadeFromLayout() {
        SlidingPanel panel = inflateExample().findViewById(R.id.widgets_example_panel);

        // The value 500 must match what widgets_example sets on the panel; renaming the field
        // fails here, not at compile time.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
        assertTrue(ReflectionHelpers.getField(panel, "fadeAnimation") instanceof AlphaAnimation);
    }

    @Test
    public void slidingPanelSavedStateReadsBackWhatItWrote() {
        Parcel in = Parcel.obtain();
        // The parcel is built by hand in the order SavedState reads it: the base view state first,
        // then one int.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(7);
        in.setDataPosition(0);
        Parcel out = Parcel.obtain();
        // Reading, writing and reading again shows up any mismatch in field order between
        // createFromParcel and writeToParcel as a wrong value.
        SlidingPanel.SavedState.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);

        assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(out).value);
    }

    @Test
    public void glideAppliesDecodeFormatOfGlideConfigurationFromManifest() {
        try {
            // Glide.get builds the singleton on its first call, so the configuration is applied
            // here.
            Glide glide = Glide.get(context);
            assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
        } finally {
            // Tearing down in finally resets the singleton even when the assertion fails, so later
            // tests build a fresh one.
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        }
    }

    @Test
    public void aspectRatioImageViewMeasuresWhenNoAncestorHasTheConfiguredId() {
        View root = inflateExample();
        AspectRatioImageView image = root.findViewById(R.id.widgets_example_image);
        ((ViewGroup) root).removeView(image);
        image.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // The Activity's content view gives the image a new parent chain that has no view with the
        // configured id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        // No ancestor caps it, so the 2:1 image fills the 400 wide space.
        assertEquals(400, image.getMeasuredWidth());
        // The height of 200 is the width of 400 divided by the 2:1 ratio, and it stays under the
        // 300 limit.
        assertEquals(200, image.getMeasuredHeight());
    }
}
