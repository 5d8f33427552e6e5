/*
 * Resolves theme attributes to resource ids and colours, either from a context's theme or from a
 * new theme built from a style resource by createTheme. Every colour lookup goes through getColor,
 * which falls back to a given default when the theme has no value for the attribute.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from theme overlays such as the toolbar theme.
 */
public final class ThemeUtils {

	/**
	 * The resource id an attribute of the activity's theme points at, or 0.
	 */
	public static int resolveThemeRes(Context context, int attr) {

		TypedValue value = new TypedValue();

		// resolveAttribute follows references to the final value; it returns false when the theme
		// lacks the attribute, and that yields 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme createTheme(Context context, int themeResId) {

		Resources.Theme theme = context.getResources().newTheme();
		// The theme starts empty, and force=true lets the style's values replace any that are
		// already set.
		theme.applyStyle(themeResId, true);

		return theme;
	}

	/**
	 * The theme's primary text colour, the colour text and icons take on its background.
	 */
	public static int getPrimaryColor(Resources.Theme theme) {

		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The theme's secondary text colour, or the highlight colour at half opacity.
	 */
	public static int getDimColor(Resources.Theme theme, int highlightColor) {

		// The fallback keeps the highlight's RGB bits and sets alpha to 0x80: 0xFF2196F3 becomes
		// 0x802196F3, about half opacity.
		return getColor(theme, android.R.attr.textColorSecondary, (highlightColor & 0x00FFFFFF) | 0x80000000);
	}

	public static int getAttrColor(Context context, int attr) {

		return getColor(context.getTheme(), attr, Color.BLACK);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {

		// The one-element array puts the value at index 0, and recycle returns the array to its
		// pool, so it must not be read afterwards.
		TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, defaultColor);
		array.recycle();

		return color;
	}
}
