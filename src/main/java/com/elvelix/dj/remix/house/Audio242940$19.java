package com.elvelix.dj.remix.house;

import android.widget.Toast;

final class Audio242940$19 implements Runnable {
	private final Audio242940 owner;
	Audio242940$19(Audio242940 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Closes dialog 3, then tells the user the lookup failed.
		owner.removeDialog(3);
		Toast.makeText
			(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
