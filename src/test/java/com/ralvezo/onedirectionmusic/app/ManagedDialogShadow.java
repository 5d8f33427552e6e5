/*
 * Replaces Activity.showDialog for every activity under Robolectric: when a dialog for the id
 * already exists, it runs the real activity's onPrepareDialog on it, then hands off to
 * ShadowActivity's own showDialog.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for Android's managed dialogs, part of the host's work: Android prepares a managed
 * dialog through the activity's onPrepareDialog on every showDialog, while Robolectric's
 * ShadowActivity prepares it only when it creates it. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {

		Dialog dialog = getDialogById(id);

		// Null means this id was never shown, and the super call then creates the dialog and
		// prepares it once, so preparing here as well would run it twice.
		if (dialog != null) {

			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		}

		return super.showDialog(id, args);
	}
}
