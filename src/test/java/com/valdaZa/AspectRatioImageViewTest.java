/*
 * Checks how AspectRatioImageView measures itself around a GradientDrawable sized 200x100, a 2:1
 * shape. Each view is built from a Robolectric attribute set, so its follow, parentView and
 * widthRatio attributes are read as they would be from a layout. The first test fixes one side
 * with an EXACTLY spec and leaves the other AT_MOST. The second adds an ancestor whose measured
 * width bounds the result.
 */
package com.valdaZa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView measured with a 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Created and resumed through setup(), so it serves as the views' context and can later take a
	 * content view.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(Robolectric.AttributeSetBuilder attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	@Test
	public void oneSideFollowsTheOther() {
		// With the width fixed at 400, the height is 400 × 100 / 200 = 200, well under the 1000
		// limit.
		AspectRatioImageView wide = view(Robolectric.buildAttributeSet().addAttribute(R.attr.follow, "heightFollowsWidth"));
		wide.measure(exactly(400), atMost(1000));
		assertEquals(400, wide.getMeasuredWidth());
		assertEquals(200, wide.getMeasuredHeight());

		// The other way round: with the height fixed at 50, the width is 50 × 200 / 100 = 100.
		AspectRatioImageView tall = view(Robolectric.buildAttributeSet().addAttribute(R.attr.follow, "widthFollowsHeight"));
		tall.measure(atMost(1000), exactly(50));
		assertEquals(100, tall.getMeasuredWidth());
		assertEquals(50, tall.getMeasuredHeight());
	}

	@Test
	public void ancestorWithRatioBoundsTheSize() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The ancestor is measured first, so its 300-pixel width is already known when the view is
		// measured.
		ancestor.measure(exactly(300), exactly(300));
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
			.addAttribute(R.attr.follow, "heightFollowsWidth")
			.addAttribute(R.attr.parentView, "@android:id/content")
			.addAttribute(R.attr.widthRatio, "0.5"));
		ancestor.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		view.measure(exactly(300), atMost(1000));
		// The expected 75 matches a width of 300 × 0.5 = 150 at the drawable's 2:1 shape; without
		// the bound the height would be 150, as the next case shows.
		assertEquals(75, view.getMeasuredHeight());

		// In a window, an id that no ancestor has ends the walk at the window's root
		AspectRatioImageView unbound = view(Robolectric.buildAttributeSet()
			.addAttribute(R.attr.follow, "heightFollowsWidth")
			.addAttribute(R.attr.parentView, "@android:id/button1")
			.addAttribute(R.attr.widthRatio, "0.5"));
		activity.setContentView(unbound);
		unbound.measure(exactly(300), atMost(1000));
		// 150 is 300 / 2, the plain 2:1 result with no ratio bound applied.
		assertEquals(150, unbound.getMeasuredHeight());
	}
}
