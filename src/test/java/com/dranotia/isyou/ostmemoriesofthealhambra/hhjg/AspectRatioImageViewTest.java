/*
 * Measures an AspectRatioImageView holding a 200-by-100 image inside a 400-by-400 frame that
 * serves as its reference view, and checks the measured size for each aspect fit, width ratio and
 * reference. Each test builds a fresh activity through measure. The bounds it passes are AT_MOST,
 * so the expected sizes follow from the image's 2:1 shape, the bounds and the reference view's
 * width.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * A test changes this before calling measure to point the referenceView attribute at another
	 * id; it starts as the frame's own id.
	 */
	private String reference = "@android:id/content";

	private AspectRatioImageView measure(String fit, String widthRatio, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		// The frame takes the content id so that the default reference resolves to it; its
		// 400-pixel width is what widthRatio scales.
		frame.setId(android.R.id.content);
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFit, fit)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.referenceView, reference)
				.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		frame.addView(view);
		activity.setContentView(frame, frame.getLayoutParams());
		// Both specs are AT_MOST, so width and height are upper bounds the view may come in under.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void fitsTheImageInsideBothBoundsAndTheReferenceView() {
		// With ratio 1 the whole 400 pixels of width are allowed, and the 2:1 image at 400 wide is
		// 200 high.
		AspectRatioImageView view = measure("width|height", "1", 400, 400);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
		// Half of the 400-pixel reference view bounds the width.
		view = measure("width|height", "0.5", 400, 400);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void fitsOneSideToTheOther() {
		// Fitting height to width, 300 wide gives 300 / 2 = 150 high; fitting width to height, 80
		// high gives 80 * 2 = 160 wide.
		assertEquals(150, measure("width", "1", 300, 400).getMeasuredHeight());
		assertEquals(160, measure("height", "1", 400, 80).getMeasuredWidth());
	}

	@Test
	public void aReferenceThatIsNoAncestorLeavesTheBoundsAsTheyAre() {
		// The walk goes up to the window's root, whose parent is no view.
		reference = "@android:id/list";
		// Had the frame bounded the width, it would be 200 as in the 0.5 case above; 400 shows the
		// bound stayed at the measure spec.
		AspectRatioImageView view = measure("width|height", "0.5", 400, 400);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}
