/*
 * An ImageView that can size itself to keep its drawable's intrinsic aspect ratio, and can limit
 * the space it uses to a fraction of a chosen ancestor's size. The constructor reads the flags,
 * the ancestor id and the ratios once from styled attributes. onMeasure takes the content box
 * (spec size minus padding) and may shrink it to the ancestor limit. It then scales the drawable
 * to fit and hands EXACTLY specs to ImageView's own measuring. With no drawable, or no intrinsic
 * size on the axis it needs, the incoming specs pass through unchanged.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth, adjustHeight;
	private final int parentViewId;
	
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, 
			R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is a bit mask: bit 1 turns on width fitting and bit 2 height
		// fitting, so 3 sets both, and the default 0 leaves measuring entirely to ImageView.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		
		// Both ratios default to 1.0, and the ancestor limit in onMeasure is applied only when at
		// least one of them differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}

	@Override
	@SuppressWarnings("SuspiciousNameCombination")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)	{
		int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop() + getPaddingBottom();

		// w and h are the content sizes without padding, read from the spec size whatever the spec
		// mode is.
		double w = MeasureSpec.getSize(widthMeasureSpec) - pw;
		double h = MeasureSpec.getSize(heightMeasureSpec) - ph;
		
		if (parentViewId != View.NO_ID) {
			if (widthRatio != 1.0 || heightRatio != 1.0) {
				double lw = 0, lh = 0;
				// Walks up the parent chain to the first View whose id matches; if none matches,
				// lw and lh stay 0 and no limit is applied.
				for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
					View parentView = (View) p;
					if (parentView.getId() == parentViewId) {
						ViewGroup.LayoutParams params = parentView.getLayoutParams();
						if (params != null) {
							// A positive layout width is a fixed pixel size, while MATCH_PARENT
							// and WRAP_CONTENT are negative, so the ancestor's last measured width
							// is used instead; e.g. measured width 1000, widthRatio 0.5 and
							// padding 20 give lw 480.
							if (params.width > 0) {
								lw = params.width * widthRatio - pw;
							} else {
								lw = parentView.getMeasuredWidth() * widthRatio - pw;
							}
							if (params.height > 0) {
								lh = params.height * heightRatio - ph;
							} else {
								lh = parentView.getMeasuredHeight() * heightRatio - ph;
							}
						}
						
						break;
					}
				}
				
				// The limit can only shrink the box, never enlarge it, and a limit of zero or less
				// is ignored.
				if (lw > 0 && w > lw) w = lw;
				if (lh > 0 && h > lh) h = lh;
			}
		}
		
		final Drawable image = getDrawable();
		if (image != null) {
			if (adjustWidth && adjustHeight) {
				double iw = image.getIntrinsicWidth();
				double ih = image.getIntrinsicHeight();
				
				if (iw <= 0 || ih <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				// Fitting both axes takes the smaller scale so the image fits inside w by h; e.g.
				// w 400, h 300 and a 200x100 image give scales 2 and 3, so r is 2 and the content
				// is 400x200 before padding is added back.
				double r = Math.min(Math.abs(w / iw), Math.abs(h / ih));
				int width = (int)(iw * r + 0.5);
				int height = (int)(ih * r + 0.5);
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(width + pw, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(height + ph, MeasureSpec.EXACTLY));
			} else if (adjustWidth) {
				double iw = image.getIntrinsicWidth();
				
				if (iw <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); return;
				}
				
				double ih = image.getIntrinsicHeight();
				// Only the height is derived, from the given width times the image's
				// height-to-width ratio, with +0.5 rounding to nearest; the width spec passes
				// through unchanged.
				int height = (int)(w * ih / iw + 0.5);
				
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + ph, MeasureSpec.EXACTLY));
			} else if (adjustHeight) {
				double ih = image.getIntrinsicHeight();
				
				if (ih <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); return;
				}
				
				double iw = image.getIntrinsicWidth();
				// This mirrors the width case: the width is derived from the height and the image
				// ratio, and the height spec is kept.
				int width = (int)(h * iw / ih + 0.5);
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(width + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
