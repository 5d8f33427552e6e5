package com.ralvezo.onedirectionmusic.app;

/**
 * Attribute arrays of the app's own controls, in the index order their constructors read.
 */
public final class AppAttributes {

	public static final class Styleable {

		/**
		 * 0 adjust (flags: 1 width, 2 height), 1 heightRatio, 2 ratioViewId, 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
