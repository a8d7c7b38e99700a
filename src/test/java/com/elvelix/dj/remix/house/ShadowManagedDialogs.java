/*
 * Replaces Robolectric's handling of three Activity dialog calls with calls into the framework's
 * own Activity methods through Shadow.directlyOn, so the real managed-dialog bookkeeping runs. All
 * other Activity behaviour stays ShadowActivity's.
 */
package com.elvelix.dj.remix.house;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shows, removes, saves and restores managed dialogs as Android does, by running Android's own
 * code: Robolectric keeps them apart, so it prepares a managed dialog only when it creates it,
 * leaves a removed dialog on the screen and loses them all when the activity is recreated.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	/**
	 * The activity being shadowed, set by Robolectric; directlyOn runs the real method on it.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Android's showDialog creates the dialog on its first show and prepares it on every show.
		return Shadow.directlyOn(activity, Activity.class, "showDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Shadow.directlyOn(activity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Shadow.directlyOn(activity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
	}
}
