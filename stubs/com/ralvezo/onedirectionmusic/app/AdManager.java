package com.ralvezo.onedirectionmusic.app;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the outside ad service, which is not part of this project: it shows a plain
 * "Advertisement" placeholder in the ad area, so the screen's layout and calls run as with real
 * ads. No ad network is contacted.
 */
public final class AdManager {

	public static void loadAd(Activity activity, LinearLayout adLayout) {

		if (adLayout == null || adLayout.getChildCount() > 0) return;

		TextView placeholder = new TextView(activity);
		placeholder.setText("Advertisement");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setPadding(0, 24, 0, 24);
		adLayout.addView(placeholder);
	}

	/**
	 * A real ad service fetches a new ad here; the placeholder stays as it is.
	 */
	public static void refresh() {
	}
}
