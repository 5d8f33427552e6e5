/*
 * Abstract base for the app's activities. onCreate sets up ConnectivityUtil, lets the subclass
 * install its layout through the abstract setContentView(), then hides the support action bar when
 * isToolbarEnabled() is false and shows the up arrow when isParentReachable() is true.
 * onPostCreate passes the theme's colorPrimary to the onToolbarSwatchReady hook, which does
 * nothing by default. Subclasses answer the remaining abstract questions, and ActivityHelper reads
 * getParentClassNamesArray to decide whether up navigation has somewhere to go.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, sets up the
 * action bar and hands the toolbar colours to onToolbarSwatchReady once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ConnectivityUtil.init(this);

		// Called before getSupportActionBar, so an action bar that the subclass sets up with its
		// layout is the one configured below.
		setContentView();

		ActionBar actionBar = getSupportActionBar();

		// Null when the theme provides no action bar; then neither the hiding nor the up arrow
		// applies.
		if (actionBar != null) {

			if (!isToolbarEnabled()) {

				actionBar.hide();
			}

			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		// -1 as text colour leaves it to the screen's toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Sets the title on the action bar when there is one and always on the activity itself, so the
	 * window title is set even without an action bar.
	 */
	protected void setToolbarTitle(int titleResId) {

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {

			actionBar.setTitle(titleResId);
		}

		setTitle(titleResId);
	}

	/**
	 * The screen has inflated its own entries. The flag asks for the common ones, which this app
	 * has none of.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {

		// The inflater and the flag are not read; the result is the platform default for the menu,
		// which is true, so the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected void onToolbarSwatchReady(int bgColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	public static class ActivityHelper {

		/**
		 * True when the screen's parent classes name another screen, which the up button then
		 * reaches. The style names the theme family the screen is shown in.
		 */
		public boolean isReachable(Activity activity, String style) {

			if (activity instanceof AndromoActivity) {

				// Any entry other than this screen's own class name counts as reachable. An empty
				// array, or one naming only this class, gives false. The style argument is not
				// read.
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {

					if (!name.equals(activity.getClass().getName())) {

						return true;
					}
				}
			}

			return false;
		}
	}
}
