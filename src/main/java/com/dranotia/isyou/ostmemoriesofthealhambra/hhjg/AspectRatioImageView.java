/*
 * Sizes an image view so its box follows the drawable's own width-to-height proportion. The
 * constructor reads the fit flags, an optional ancestor id and two ratio factors from XML
 * attributes once. onMeasure then caps the available size by a fraction of that ancestor, derives
 * an exact width and/or height from the drawable's intrinsic proportions, and passes the adjusted
 * specs on to ImageView's normal measuring.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	// Constraints
	private final boolean fitWidthToRatio, fitHeightToRatio;
	
	// Parent View to use for Ratio
	private final int referenceViewId;
	
	// Values to use when getting ratios from Parent View
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspectFit is a bit set. Bit 1 fits the width and bit 2 fits the height. With both bits
		// set, the image scales uniformly to fit inside both bounds.
		fitWidthToRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		fitHeightToRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		
		// View.NO_ID turns the ancestor lookup in onMeasure off.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		
		// With both ratios left at their default of 1.0, the ancestor lookup is skipped even when
		// a reference id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int widthSize = MeasureSpec.getSize(widthSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);
		
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		double maxWidth = widthSize - paddingWidth;
		double maxHeight = heightSize - paddingHeight;

		// Try to get Ratio From Parent Layout
		if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Walks from the direct parent upward and stops at the first parent that is not a
			// View, such as the view root. Only the first ancestor with a matching id is used,
			// because of the break below.
			for (View ref = (View) getParent(); ref != null;
					ref = ref.getParent() instanceof View ? (View) ref.getParent() : null) {
				if (ref.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = ref.getLayoutParams();

					if (params != null) {
						// A fixed layout size wins over the measured size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's measured
						// size, which may still be from an earlier pass.
						double refWidth = params.width > 0 ? params.width : ref.getMeasuredWidth();
						double refHeight = params.height > 0 ? params.height : ref.getMeasuredHeight();

						// For example, a 400 px wide reference with widthRatio 0.5 and 20 px of
						// padding gives a cap of 180. The cap can only shrink maxWidth, and it is
						// ignored when it is not positive.
						double refMaxWidth = refWidth * widthRatio - paddingWidth;
						double refMaxHeight = refHeight * heightRatio - paddingHeight;

						if (refMaxWidth > 0 && maxWidth > refMaxWidth) {
							maxWidth = refMaxWidth;
						}

						if (refMaxHeight > 0 && maxHeight > refMaxHeight) {
							maxHeight = refMaxHeight;
						}
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();
		
		if (d != null) {
			// Both flags scale uniformly by the smaller factor. With room for 300x300 and a
			// 200x100 drawable, sx is 1.5 and sy is 3, so the ratio is 1.5 and the size is 300x150
			// plus padding.
			if (fitWidthToRatio && fitHeightToRatio) {
				double origWidth = d.getIntrinsicWidth(), origHeight = d.getIntrinsicHeight();
				
				if (origWidth > 0 && origHeight > 0) {
					double sx = Math.abs(maxWidth / origWidth);
					double sy = Math.abs(maxHeight / origHeight);
					double ratio = Math.min(sx, sy);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					widthSpec = MeasureSpec.makeMeasureSpec((int)(origWidth * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
					heightSpec = MeasureSpec.makeMeasureSpec((int)(origHeight * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
				}
			} else if (fitWidthToRatio) {
				double origWidth = d.getIntrinsicWidth();
				
				if (origWidth > 0) {
					// Only the height is forced here, and it is derived from the full available
					// width. For example, maxWidth 300 with a 200x100 drawable gives 150.5, which
					// becomes 150.
					double newHeight = maxWidth * d.getIntrinsicHeight() / origWidth + 0.5;

					heightSpec = MeasureSpec.makeMeasureSpec((int)newHeight + paddingHeight, MeasureSpec.EXACTLY);
				}
			} else if (fitHeightToRatio) {
				double origHeight = d.getIntrinsicHeight();
				
				if (origHeight > 0) {
					// This mirrors the width case: the width follows from the available height,
					// and the height spec stays as given.
					double newWidth = maxHeight * d.getIntrinsicWidth() / origHeight + 0.5;
					
					widthSpec = MeasureSpec.makeMeasureSpec((int)newWidth + paddingWidth, MeasureSpec.EXACTLY);
				}
			}
		}
		
		// The specs arrive unchanged when there is no drawable or when its intrinsic size is not
		// positive; drawables with no intrinsic size report -1.
		super.onMeasure(widthSpec, heightSpec);
	}
}
