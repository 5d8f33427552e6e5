/*
 * Builds AspectRatioImageView from an attribute set with its adjust mode, ratio ancestor id and
 * width ratio, measures it with chosen specs and compares the measured size with expected pairs.
 * Where the ratio cannot apply, a plain ImageView measured with the same specs supplies the
 * expected size.
 */
package com.ralvezo.onedirectionmusic.app;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The control measures to its drawable's ratio, capped by an ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	final Context context = RuntimeEnvironment.getApplication();

	/** A control built from its attributes, showing a drawable (a 200x100 shape when none given). */
	AspectRatioImageView view(String adjust, Drawable d) {

		// Every control names the recycler id with ratio 0.5; the tests without such an ancestor
		// expect sizes that no cap changes.
		AspectRatioImageView ret = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.ratioViewId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());

		ret.setImageDrawable(d);
		return ret;
	}

	static Drawable shape() {

		ShapeDrawable ret = new ShapeDrawable();
		ret.setIntrinsicWidth(200);
		ret.setIntrinsicHeight(100);
		return ret;
	}

	/**
	 * Each spec joins a size and a mode, and the result is {measured width, measured height}.
	 */
	static int[] measure(View v, int widthMode, int width, int heightMode, int height) {

		v.measure(makeMeasureSpec(width, widthMode), makeMeasureSpec(height, heightMode));
		return new int[] {v.getMeasuredWidth(), v.getMeasuredHeight()};
	}

	int[] plain(Drawable d) {

		ImageView ret = new ImageView(context);
		ret.setImageDrawable(d);
		return measure(ret, EXACTLY, 300, AT_MOST, 1000);
	}

	@Test
	public void adjustingFollowsTheGivenSideAndBothFitInsideBothLimits() {

		// Width exactly 300 with the 2:1 shape gives height 150, inside the at-most 1000.
		assertArrayEquals(new int[] {300, 150}, measure(view("width", shape()), EXACTLY, 300, AT_MOST, 1000));
		// Height exactly 50 gives width 100.
		assertArrayEquals(new int[] {100, 50}, measure(view("height", shape()), AT_MOST, 1000, EXACTLY, 50));
		// Fitting 400x300: width 400 needs height 200, which fits, while height 300 would need
		// width 600, which does not, so the result is 400x200.
		assertArrayEquals(new int[] {400, 200}, measure(view("width|height", shape()), AT_MOST, 400, AT_MOST, 300));
	}

	@Test
	public void ancestorWithTheIdCapsTheSpaceByItsRatio() {

		FrameLayout ancestor = new FrameLayout(context);
		FrameLayout parent = new FrameLayout(context);
		// The control sits two levels below the ancestor, so the lookup has to pass its direct
		// parent.
		AspectRatioImageView view = view("width|height", shape());

		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 600));
		ancestor.addView(parent);
		parent.addView(view);
		// The padding of 10 per side comes off both limits before the ratio applies and is added
		// back, so the result overrides the exact 1000x600 specs.
		view.setPadding(10, 10, 10, 10);

		// content at most 1000 * 0.5 - 20 = 480 wide and 600 - 20 high: 480x240, plus padding
		assertArrayEquals(new int[] {500, 260}, measure(view, EXACTLY, 1000, EXACTLY, 600));
	}

	@Test
	public void withoutDrawableOrIntrinsicSizeMeasuresAsPlainImageView() {

		// Without a drawable, and for ColorDrawable, which has no intrinsic size, every mode must
		// match the plain ImageView.
		assertArrayEquals(plain(null), measure(view("width", null), EXACTLY, 300, AT_MOST, 1000));
		for (String adjust : new String[] {"width", "height", "width|height"}) {

			// The adjust mode is the assert message, so a failure names the mode.
			assertArrayEquals(adjust, plain(new ColorDrawable(Color.RED)),
					measure(view(adjust, new ColorDrawable(Color.RED)), EXACTLY, 300, AT_MOST, 1000));
		}
	}
}
