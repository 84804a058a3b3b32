/*
 * A LinearLayout that reads a length from its XML attributes, falling back to 300, and loads the
 * fade animation when it is built. The listener sets the view to GONE when the animation it is
 * attached to ends, so a fade-out leaves the panel hidden. SavedState carries one int across a
 * parcel.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean visible = false;
	
	private Animation fadeAnimation = null;

	// Hides the panel once the animation it is attached to has finished.
	Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute of the SlidingPanel styleable array; the fallback of 300
		// matches the field's default.
		duration = ta.getInt(0, 300);
		// The TypedArray goes back to the system pool here, so it must not be read after this
		// call.
		ta.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The int is written after the superclass state and read back after it in the private
	 * constructor, so both must keep the same order.
	 */
	static class SavedState extends BaseSavedState {
		int value;

	    private SavedState(Parcel in) {
	        super(in);
	        value = in.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeInt(value);
	    }

	    /**
	     * Parcelable rebuilds SavedState through this static CREATOR field.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR =
	            new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
	
}
