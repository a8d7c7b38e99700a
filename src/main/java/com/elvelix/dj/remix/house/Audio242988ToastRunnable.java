package com.elvelix.dj.remix.house;

import android.widget.Toast;

final class Audio242988ToastRunnable implements Runnable {
	
	final Audio242988 outer;
	
	Audio242988ToastRunnable(Audio242988 outer) {
		super();
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before showing the long failure toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
