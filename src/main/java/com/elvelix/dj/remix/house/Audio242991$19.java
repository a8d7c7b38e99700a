package com.elvelix.dj.remix.house;

import android.widget.Toast;

final class Audio242991$19 implements Runnable {

	final Audio242991 outer;
	
	Audio242991$19(Audio242991 audio242991) {
		outer = audio242991;
	} // end constructor(Audio242991 audio242991)
	
	/**
	 * Touches dialogs and shows a Toast, so it must run on the UI thread.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // end run()
	
} // end inner class
