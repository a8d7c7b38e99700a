package com.elvelix.dj.remix.house;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shows and removes managed dialogs as Android does: Robolectric prepares a managed dialog only
 * when it creates it and leaves a removed dialog on the screen, while Android calls
 * onPrepareDialog each time the dialog is shown and dismisses a dialog that it removes.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog shown = getDialogById(id);
		if (shown != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shown));
		}
		return super.showDialog(id, args);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog shown = getDialogById(id);
		if (shown != null && shown.isShowing()) {
			shown.dismiss();
		}
		super.removeDialog(id);
	}
}
