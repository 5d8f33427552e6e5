/*
 * Two static lookups on a Context: the accent colour resolved from the current theme, and the
 * application label loaded through the package manager.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * The app's name and accent colour as the theme and manifest give them.
 */
public final class AppNames {

	/**
	 * The theme's colorAccent, or WHITE when the theme has none.
	 */
	public static int getAccentColor(Context context) {

		TypedValue value = new TypedValue();

		// With resolveRefs true, a reference is followed to its final value, so value.data holds
		// the ARGB colour int.
		return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : Color.WHITE;
	}

	/**
	 * The application's label. The colour is the one the caller shows the name in and does not
	 * change the text.
	 */
	public static String getName(Context context, int color) {

		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
